/*
 * Robolectric tests for Camera1Controller, run against shadow cameras that setUp rebuilds before
 * each test. Each test builds a controller, reaches its private camera through reflection and
 * drives that camera's shadow. The tests check that live preview frames reach both callbacks, that
 * flash and focus modes follow the supported lists, that a delayed close completes, and how
 * preview and photo rotation depend on display rotation and camera facing.
 */
package io.caltatix.mushroomova.camera.controller;

import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;
import io.caltatix.mushroomova.TestHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
import static android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Camera1ControllerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ShadowCamera.clearCameraInfo();
        // Camera 0 faces back and camera 1 faces front, each with sensor orientation 90.
        TestHelper.cameras(CAMERA_FACING_BACK, CAMERA_FACING_FRONT);
    }

    private Camera1Controller back() {
        return new Camera1Controller(app, new CameraInfo(0, CAMERA_FACING_BACK));
    }

    private static Camera camera(Camera1Controller c) {
        // The tests drive the camera's shadow, so they need the controller's own Camera object
        // from its private field.
        return ReflectionHelpers.getField(c, "mCamera");
    }

    // Live frames reach both callbacks, the second on the main thread.
    @Test
    public void liveFramesReachBothCallbacks() {
        Camera1Controller c = back();
        List<Object> got = new ArrayList<>();
        c.requestLiveData(new LiveDataProcessingCallback() {
            @Override
            public Object onProcessCameraFrame(byte[] bytes, int width, int height) {
                got.add(bytes);
                return width + "x" + height;
            }

            @Override
            public void onReceiveProcessedCameraFrame(Object result) {
                got.add(result);
                got.add(Looper.myLooper() == Looper.getMainLooper());
            }
        });
        byte[] frame = {1, 2, 3};
        shadowOf(camera(c)).invokePreviewCallback(frame);
        // Only the processing callback has run so far; the second callback waits on the main
        // looper until it is idled.
        assertEquals(1, got.size());
        ShadowLooper.idleMainLooper();
        // The processed result is built from the width and height handed to the first callback,
        // "640x480" here, and the last entry shows that the second callback ran on the main
        // thread.
        assertEquals(Arrays.asList(frame, "640x480", true), got);
        c.requestLiveData(null);
        shadowOf(camera(c)).invokePreviewCallback(frame);
        ShadowLooper.idleMainLooper();
        // Once the callback is set to null, a later frame adds nothing, so the list keeps its
        // three entries.
        assertEquals(3, got.size());
    }

    // Flash and focus modes are set only when supported.
    @Test
    public void flashAndFocusFollowSupportedModes() {
        Camera1Controller c = back();
        // The modes are read back from this same Parameters object, so the controller's changes
        // must show up in it.
        Camera.Parameters p = camera(c).getParameters();
        p.set("flash-mode-values", "off,torch");
        p.set("focus-mode-values", "auto,continuous-picture");
        c.switchFlashlight(true);
        c.switchAutoFocus(true);
        assertEquals("torch continuous-picture", p.getFlashMode() + " " + p.getFocusMode());
        c.switchFlashlight(false);
        c.switchAutoFocus(false);
        assertEquals("off auto", p.getFlashMode() + " " + p.getFocusMode());
        p.set("flash-mode-values", "off");
        p.set("focus-mode-values", "auto");
        // With only "off" and "auto" supported, asking for torch and continuous focus leaves both
        // modes unchanged, and so does a missing flash list.
        c.switchFlashlight(true);
        c.switchAutoFocus(true);
        p.remove("flash-mode-values");
        c.switchFlashlight(true);
        assertEquals("off auto", p.getFlashMode() + " " + p.getFocusMode());
    }

    // The delayed close releases the camera and reports completion.
    @Test
    public void delayedCloseReportsCompletion() throws InterruptedException {
        Camera1Controller c = back();
        Camera camera = camera(c);
        List<Object> got = new ArrayList<>();
        c.close(new CameraDelayedOperationResult() {
            @Override
            public void onOperationCompleted(CameraController controller) {
                got.add(controller);
            }

            @Override
            public void onOperationFailed(Throwable error, int errorCode) {
                got.add(error);
            }
        });
        // The loop waits up to 500 rounds of 10 ms (about five seconds), idling the main looper
        // each round so a posted result can run, and stops at the first result.
        for (int i = 0; i < 500 && got.isEmpty(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // Exactly one completion, carrying the controller itself, and no failure.
        assertEquals(Arrays.asList(c), got);
        assertTrue(shadowOf(camera).isReleased());
    }

    // Preview and photo rotation per display rotation and facing.
    @Test
    public void rotationFollowsDisplayAndFacing() throws Exception {
        // Row r is display rotation r; it holds the back camera's preview orientation and photo
        // rotation, then the front camera's, so r=0, id=1 reads indices 2 and 3 and expects 270
        // and 90.
        int[][] expected = {{90, 90, 270, 90}, {0, 0, 180, 180}, {270, 270, 90, 270}, {180, 180, 0, 0}};
        for (int r = 0; r < 4; r++) {
            shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(r);
            for (int id = 0; id < 2; id++) {
                // ShadowCamera.setDisplayOrientation overwrites the orientation
                TestHelper.cameras(CAMERA_FACING_BACK, CAMERA_FACING_FRONT);
                // The id also serves as the facing, since CAMERA_FACING_BACK is 0 and
                // CAMERA_FACING_FRONT is 1.
                Camera1Controller c = new Camera1Controller(app, new CameraInfo(id, id));
                c.startPreview(new SurfaceView(app));
                assertArrayEquals(new int[]{expected[r][2 * id], expected[r][2 * id + 1]},
                        new int[]{shadowOf(camera(c)).getDisplayOrientation(), c.getResultPhotoRotation()});
                // Closing before the next round frees the camera, so the next controller starts
                // from new camera info.
                c.close();
            }
        }
    }
}
