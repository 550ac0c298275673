package io.caltatix.mushroomova.ui.views;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.support.annotation.NonNull;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import io.caltatix.mushroomova.camera.controller.Camera1Controller;

import java.io.IOException;

/**
 * Preview surface for an android.hardware.Camera that the owner opens and hands over with
 * setCamera. stop() releases that camera.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private Camera mCamera;
    private Camera.CameraInfo mCameraInfo;
    private int mDisplayOrientation;
    private boolean mIsStopped = true;
    private boolean mIsSurfaceCreated;

    private final Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
        }
    };

    /**
     * Sizes this preview to the largest size with the camera preview's aspect ratio that fits the
     * container.
     */
    private final View.OnLayoutChangeListener mOnLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (mCamera == null) {
                return;
            }
            Camera.Size previewSize = mCamera.getParameters().getPreviewSize();
            boolean isRotated = mDisplayOrientation == 90 || mDisplayOrientation == 270;
            Point size = getFittedSize(right - left, bottom - top,
                    isRotated ? previewSize.height : previewSize.width,
                    isRotated ? previewSize.width : previewSize.height);
            ViewGroup.LayoutParams lp = getLayoutParams();
            // Only update on change, as setting the params lays the container out again
            if (lp.width != size.x || lp.height != size.y) {
                lp.width = size.x;
                lp.height = size.y;
                setLayoutParams(lp);
            }
        }
    };

    public CameraPreview(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    /**
     * Largest size with the aspect ratio previewWidth:previewHeight that fits in the container.
     */
    @NonNull
    public static Point getFittedSize(int containerWidth, int containerHeight, int previewWidth, int previewHeight) {
        if ((long) containerWidth * previewHeight > (long) containerHeight * previewWidth) {
            // container is wider than the preview: fill its height
            return new Point((int) ((long) containerHeight * previewWidth / previewHeight), containerHeight);
        }
        return new Point(containerWidth, (int) ((long) containerWidth * previewHeight / previewWidth));
    }

    public boolean isStopped() {
        return mIsStopped;
    }

    @NonNull
    public View.OnLayoutChangeListener getOnLayoutChangeListener() {
        return mOnLayoutChangeListener;
    }

    public void setCamera(@NonNull Camera camera, int cameraId) {
        mCamera = camera;
        mCameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, mCameraInfo);
        mDisplayOrientation = Camera1Controller.getDisplayOrientation(getContext(), mCameraInfo);
        mCamera.setDisplayOrientation(mDisplayOrientation);
    }

    /**
     * Shows the preview now if the surface exists, else once it is created. Also restarts the
     * preview after a shot.
     */
    public void start() {
        if (mCamera == null) {
            return;
        }
        mIsStopped = false;
        if (mIsSurfaceCreated) {
            startPreview();
        }
    }

    /**
     * Stops the preview and releases the camera.
     */
    public void stop() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        mIsStopped = true;
    }

    public void requestAutoFocus() {
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.autoFocus(mAutoFocusCallback);
        } catch (RuntimeException ignored) {
            // autofocus may fail, e.g. when the preview is not running
        }
    }

    public int getResultPhotoRotation() {
        return Camera1Controller.getPhotoRotation(getContext(), mCameraInfo);
    }

    public boolean isFrontCamera() {
        return mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(getHolder());
            mCamera.startPreview();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mIsSurfaceCreated = true;
        if (!mIsStopped) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mIsSurfaceCreated = false;
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

}
