/*
 * Keeps at most one CameraController and starts its preview only once the controller exists and
 * the surface has been created, so startCamera and surfaceCreated each start it when they come
 * second. surfaceDestroyed stops the preview but keeps the controller, so the next surfaceCreated
 * or a resumeDisplay call can show it again. getAvailableCameras lists the device's cameras as the
 * CameraInfo values that startCamera takes.
 */
package io.caltatix.mushroomova.camera;

import android.content.Context;
import android.hardware.Camera;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import io.caltatix.mushroomova.camera.controller.Camera1Controller;
import io.caltatix.mushroomova.camera.controller.CameraController;
import io.caltatix.mushroomova.camera.controller.CameraInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Surface showing the live preview of the started camera.
 */
public class CameraLiveView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Null when no camera is open, including after stopCamera and after a failed open in
     * startCamera.
     */
    private CameraController mController;
    /**
     * Set and cleared only by the surface callbacks; it gates startPreview, because the preview
     * needs the surface holder to exist.
     */
    private boolean mIsSurfaceCreated;

    public CameraLiveView(Context context) {
        this(context, null);
    }

    public CameraLiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    /**
     * Cameras of the device in id order.
     */
    @NonNull
    public List<CameraInfo> getAvailableCameras() {
        int count = Camera.getNumberOfCameras();
        List<CameraInfo> cameras = new ArrayList<>(count);
        // One Camera.CameraInfo is reused for every id; only its int facing is copied into each
        // new CameraInfo, so the reuse carries nothing over between entries.
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < count; id++) {
            Camera.getCameraInfo(id, info);
            cameras.add(new CameraInfo(id, info.facing));
        }
        return cameras;
    }

    @Nullable
    public CameraController getController() {
        return mController;
    }

    /**
     * Opens the camera and shows its preview once the surface exists. An open failure leaves no
     * controller.
     */
    public void startCamera(@Nullable CameraInfo cameraInfo) {
        if (cameraInfo == null) {
            return;
        }
        // Closes any previous controller first, so only one camera is held at a time.
        stopCamera();
        try {
            // Camera1Controller opens the camera in its constructor; if that throws, the
            // assignment never happens and mController stays null from stopCamera.
            mController = new Camera1Controller(getContext(), cameraInfo);
        } catch (RuntimeException e) {
            return;
        }
        if (mIsSurfaceCreated) {
            startPreview();
        }
    }

    public void stopCamera() {
        if (mController != null) {
            mController.close();
            mController = null;
        }
    }

    /**
     * Starts the preview again, e.g. after taking a picture stopped it.
     */
    public void resumeDisplay() {
        // isReady is false after takePicture, which stops the preview, so this restarts it; while
        // the preview runs, nothing happens.
        if (mController != null && mIsSurfaceCreated && !mController.isReady()) {
            startPreview();
        }
    }

    private void startPreview() {
        // An IOException from setting the preview display is dropped, which leaves the preview not
        // shown.
        try {
            mController.startPreview(this);
        } catch (IOException ignored) {
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mIsSurfaceCreated = true;
        if (mController != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the flag makes a later startCamera wait for the next surfaceCreated before
        // previewing.
        mIsSurfaceCreated = false;
        if (mController != null) {
            mController.stopPreview();
        }
    }

}
