/*
 * Robolectric tests for the main screen's camera handling, run with TestHelper.JpegCamera as the
 * camera shadow so that a shot delivers whatever JPEG bytes a test puts in its sJpeg field. Each
 * test starts from two registered cameras, back then front. start() grants permissions and then
 * builds and sets up the activity. The helpers reach the CameraController through the
 * CameraLiveView with id camera_preview and read its private Camera by reflection, so tests can
 * follow which device is held through ShadowCamera's released flags and last opened id.
 */
package io.caltatix.mushroomova.activities;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.View;
import android.widget.ImageView;
import io.caltatix.mushroomova.R;
import io.caltatix.mushroomova.TestHelper;
import io.caltatix.mushroomova.camera.CameraLiveView;
import io.caltatix.mushroomova.camera.controller.CameraController;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import static android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
import static android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHelper.JpegCamera.class)
public class MainActivityV2CameraTest {

    @Before
    public void setUp() {
        // Camera info is held in static shadow state, so it is cleared before each test; otherwise
        // cameras registered earlier, such as the single camera set in switchCyclesCameras, would
        // carry over.
        ShadowCamera.clearCameraInfo();
        // The tests below expect id 0 to open first and a switch to move to id 1.
        TestHelper.cameras(CAMERA_FACING_BACK, CAMERA_FACING_FRONT);
    }

    private static ActivityController<MainActivityV2> start() {
        // Granted before setup() so the activity can open the camera while it is created;
        // deniedPermissionLeavesCameraClosed skips this step on purpose.
        TestHelper.grantPermissions();
        return Robolectric.buildActivity(MainActivityV2.class).setup();
    }

    private static CameraController controller(Activity a) {
        // getController() can return null when no camera was opened, as the denied-permission test
        // asserts.
        return ((CameraLiveView) a.findViewById(R.id.camera_preview)).getController();
    }

    private static Camera camera(Activity a) {
        // The field is private, so reflection reads it; tests compare the returned object by
        // identity to see which instance was released or reopened.
        return ReflectionHelpers.getField(controller(a), "mCamera");
    }

    // A shot shows the picture turned by the controller's rotation.
    @Test
    public void shotShowsTurnedPicture() {
        // The fake picture is 200 wide and 100 high; with the reported rotation of 90 the shown
        // bitmap must come out 100x200, with width and height swapped.
        TestHelper.JpegCamera.sJpeg = TestHelper.jpeg(200, 100);
        MainActivityV2 a = start().get();
        assertEquals(90, controller(a).getResultPhotoRotation());
        a.findViewById(R.id.btn_shutter).performClick();
        // The shot's result reaches the views through the main looper, so it is drained before the
        // views are read.
        ShadowLooper.idleMainLooper();
        Bitmap bmp = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.iv_last_picture)).getDrawable()).getBitmap();
        assertEquals("100x200", bmp.getWidth() + "x" + bmp.getHeight());
        assertEquals(View.VISIBLE, a.findViewById(R.id.lt_edit_tools).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.lt_preview_tools).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.pb).getVisibility());
    }

    // Switch cycles back, front, back; disabled with one camera.
    @Test
    public void switchCyclesCameras() {
        MainActivityV2 a = start().get();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        View btn = a.findViewById(R.id.btn_switch_cam);
        assertTrue(btn.isEnabled());
        // Two clicks: the first moves from camera 0 to 1, the second back to 0, and each must
        // release the previous Camera before the next one is open.
        for (int id : new int[]{1, 0}) {
            Camera old = camera(a);
            btn.performClick();
            assertTrue(shadowOf(old).isReleased());
            assertEquals(id, ShadowCamera.getLastOpenedCameraId());
            assertFalse(shadowOf(camera(a)).isReleased());
        }
        // Re-registers only the back camera; a freshly started activity must then show the switch
        // button disabled.
        ShadowCamera.clearCameraInfo();
        TestHelper.cameras(CAMERA_FACING_BACK);
        assertFalse(start().get().findViewById(R.id.btn_switch_cam).isEnabled());
    }

    // The chosen camera survives recreate().
    @Test
    public void chosenCameraSurvivesRecreate() {
        ActivityController<MainActivityV2> c = start();
        c.get().findViewById(R.id.btn_switch_cam).performClick();
        Camera front = camera(c.get());
        // recreate() destroys and rebuilds the activity; the new instance must reopen id 1 rather
        // than the default id 0.
        c.recreate();
        assertTrue(shadowOf(front).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertFalse(shadowOf(camera(c.get())).isReleased());
    }

    // A denied permission leaves the camera closed.
    @Test
    public void deniedPermissionLeavesCameraClosed() {
        // Built without grantPermissions, so setup() leaves a pending permission request for the
        // test to answer.
        MainActivityV2 a = Robolectric.buildActivity(MainActivityV2.class).setup().get();
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        int denied = PackageManager.PERMISSION_DENIED;
        // The result array carries one value per entry, and every entry is denied.
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{denied, denied});
        assertNull(controller(a));
    }
}
