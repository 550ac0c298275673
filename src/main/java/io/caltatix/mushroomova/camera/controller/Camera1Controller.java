/*
 * Opens an android.hardware.Camera by id in the constructor and drives it through the
 * CameraController calls. startPreview sets the display orientation and surface, and mIsPreviewing
 * records whether the preview runs so that isReady can report it. Picture and live-frame data go
 * to the caller's callbacks, while processed frames and the result of the threaded close are
 * posted to the main thread through mMainHandler. The static rotation helpers turn the display
 * rotation and the camera's sensor orientation into preview and photo angles. Every method except
 * isReady and the two close methods expects the camera to be open.
 */
package io.caltatix.mushroomova.camera.controller;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

/**
 * CameraController over the android.hardware.Camera API. The camera is opened in the constructor.
 */
public class Camera1Controller implements CameraController {

    /**
     * Reported by close(CameraDelayedOperationResult) when releasing the camera fails.
     */
    public static final int ERROR_CODE_CLOSE_FAILED = 1;

    private final Context mContext;
    /**
     * Facing and sensor orientation of the opened camera, read once in the constructor and used by
     * both rotation helpers.
     */
    private final Camera.CameraInfo mCameraInfo;
    /**
     * Bound to the main looper, so anything posted from preview-frame or worker threads runs on
     * the UI thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private Camera mCamera;
    /**
     * True from startPreview until stopPreview, takePicture or close.
     */
    private boolean mIsPreviewing;

    /**
     * The autofocus outcome is not used; the callback exists because Camera.autoFocus takes one.
     */
    private final Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
        }
    };

    public Camera1Controller(@NonNull Context context, @NonNull CameraInfo cameraInfo) {
        mContext = context;
        mCameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraInfo.getCameraId(), mCameraInfo);
        // Camera.open throws a RuntimeException when the camera cannot be opened; CameraLiveView
        // catches it.
        mCamera = Camera.open(cameraInfo.getCameraId());
    }

    @Override
    public boolean isReady() {
        return mCamera != null && mIsPreviewing;
    }

    @Override
    public void takePicture(final PictureProcessingCallback pictureProcessingCallback) {
        // The three callbacks are forwarded in order: shutter, raw data, then the processed
        // picture.
        mCamera.takePicture(
                new Camera.ShutterCallback() {
                    @Override
                    public void onShutter() {
                        pictureProcessingCallback.onShutterTriggered();
                    }
                },
                new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        pictureProcessingCallback.onRawPictureTaken(data);
                    }
                },
                new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        pictureProcessingCallback.onPictureTaken(data);
                    }
                });
        // Taking a picture stops the preview
        mIsPreviewing = false;
    }

    @Override
    public void requestLiveData(final LiveDataProcessingCallback liveDataProcessingCallback) {
        // A null callback unregisters frame delivery.
        if (liveDataProcessingCallback == null) {
            mCamera.setPreviewCallback(null);
            return;
        }
        mCamera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                // The preview size is read from the current parameters on each frame, so width and
                // height describe this frame's data.
                Camera.Size size = camera.getParameters().getPreviewSize();
                // Processing runs inside the preview callback; only its result is handed to the
                // main thread.
                final Object result = liveDataProcessingCallback.onProcessCameraFrame(data, size.width, size.height);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        liveDataProcessingCallback.onReceiveProcessedCameraFrame(result);
                    }
                });
            }
        });
    }

    @Override
    public void startPreview(SurfaceView surface) throws IOException {
        // The orientation is computed from the display rotation at this moment, so restarting the
        // preview after a rotation uses the new angle.
        mCamera.setDisplayOrientation(getDisplayOrientation(mContext, mCameraInfo));
        mCamera.setPreviewDisplay(surface.getHolder());
        mCamera.startPreview();
        mIsPreviewing = true;
    }

    @Override
    public void stopPreview() {
        mCamera.stopPreview();
        mIsPreviewing = false;
    }

    @Override
    public void requestFocus() {
        try {
            mCamera.autoFocus(mAutoFocusCallback);
        } catch (RuntimeException ignored) {
            // autofocus may fail, e.g. when the preview is not running
        }
    }

    @Override
    public void close() {
        // The null check makes a repeated close a no-op.
        if (mCamera != null) {
            release(mCamera);
            mCamera = null;
            mIsPreviewing = false;
        }
    }

    @Override
    public void close(final CameraDelayedOperationResult closeResult) {
        // The field is cleared before the worker thread starts, so isReady turns false at once and
        // no later call here reaches the camera being released.
        final Camera camera = mCamera;
        mCamera = null;
        mIsPreviewing = false;
        // The release runs off the calling thread; success or failure is posted to the main
        // handler, and closeResult gets exactly one of the two calls.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (camera != null) {
                        release(camera);
                    }
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            closeResult.onOperationCompleted(Camera1Controller.this);
                        }
                    });
                } catch (final RuntimeException e) {
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            closeResult.onOperationFailed(e, ERROR_CODE_CLOSE_FAILED);
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void switchAutoFocus(boolean isEnabled) {
        // Continuous-picture focus when enabled, plain auto when not; an unsupported mode leaves
        // the parameters unchanged.
        String mode = isEnabled ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : Camera.Parameters.FOCUS_MODE_AUTO;
        Camera.Parameters params = mCamera.getParameters();
        if (params.getSupportedFocusModes().contains(mode)) {
            params.setFocusMode(mode);
            mCamera.setParameters(params);
        }
    }

    @Override
    public void switchFlashlight(boolean isEnabled) {
        String mode = isEnabled ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        Camera.Parameters params = mCamera.getParameters();
        // getSupportedFlashModes can be null when the camera has no flash, hence the check.
        List<String> modes = params.getSupportedFlashModes();
        if (modes != null && modes.contains(mode)) {
            params.setFlashMode(mode);
            mCamera.setParameters(params);
        }
    }

    @Override
    public int getResultPhotoRotation() {
        return getPhotoRotation(mContext, mCameraInfo);
    }

    /**
     * Stops the preview and detaches the frame callback before the release.
     */
    private static void release(@NonNull Camera camera) {
        camera.stopPreview();
        camera.setPreviewCallback(null);
        camera.release();
    }

    /**
     * Rotation in degrees to apply to a photo taken with the given camera at the current display
     * rotation. The front camera is compensated for mirroring.
     */
    public static int getPhotoRotation(@NonNull Context context, @NonNull Camera.CameraInfo info) {
        // Example: a back camera with orientation 90 gives 90 at display rotation 0 and (90 - 90 +
        // 360) % 360 = 0 at 90; a front camera with 270 at 90 gives (270 + 90) % 360 = 0.
        int degrees = getDisplayRotationDegrees(context);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (info.orientation + degrees) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * Value for Camera.setDisplayOrientation so the preview matches the current display rotation.
     */
    public static int getDisplayOrientation(@NonNull Context context, @NonNull Camera.CameraInfo info) {
        // Example: a front camera with orientation 270 at display rotation 0 gives (360 - 270) %
        // 360 = 90.
        int degrees = getDisplayRotationDegrees(context);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // compensate the mirror
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    private static int getDisplayRotationDegrees(@NonNull Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Maps the Surface rotation constants to degrees; ROTATION_0 falls to the default, 0.
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

}
