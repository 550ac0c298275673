/*
 * Covers MainActivityV1's own camera handling with a back camera at id 0 and a front camera at id
 * 1. The areas are opening on resume and releasing on stop, autofocus on press, the turned shot,
 * switching, gallery pick and close edit, and preview sizing. Each test starts from a freshly
 * set-up activity. Its Camera lives in the private field mCamera, which gets a new object whenever
 * the camera reopens. That is why tests re-read it through camera() after each action instead of
 * keeping one reference.
 */
package io.caltatix.mushroomova.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import io.caltatix.mushroomova.R;
import io.caltatix.mushroomova.TestHelper;
import io.caltatix.mushroomova.ui.views.CameraPreview;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import java.io.ByteArrayInputStream;

import static android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
import static android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHelper.JpegCamera.class)
public class MainActivityV1Test {

    private ActivityController<MainActivityV1> controller;
    private MainActivityV1 a;

    @Before
    public void setUp() {
        ShadowCamera.clearCameraInfo();
        TestHelper.cameras(CAMERA_FACING_BACK, CAMERA_FACING_FRONT);
        TestHelper.grantPermissions();
        // The controller is kept so a test can drive pause and stop later.
        controller = Robolectric.buildActivity(MainActivityV1.class).setup();
        a = controller.get();
    }

    private static Camera camera(Activity a) {
        return ReflectionHelpers.getField(a, "mCamera");
    }

    private static void assertEditShows(Activity a, int width, int height) {
        Bitmap bmp = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.iv_last_picture)).getDrawable()).getBitmap();
        // Width and height are compared as one string so a failure shows both.
        assertEquals(width + "x" + height, bmp.getWidth() + "x" + bmp.getHeight());
        assertEquals(View.VISIBLE, a.findViewById(R.id.lt_edit_tools).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.lt_preview_tools).getVisibility());
    }

    // Resume opens and shows the back camera; stop releases it.
    @Test
    public void resumeOpensAndStopReleasesCamera() {
        // The back camera, id 0, is the one opened on resume.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        ViewGroup container = a.findViewById(R.id.camera_preview);
        CameraPreview preview = (CameraPreview) container.getChildAt(0);
        Camera camera = camera(a);
        // The camera is open but does not preview until its surface exists.
        assertFalse(shadowOf(camera).isPreviewing());
        for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(preview.getHolder());
        }
        assertTrue(shadowOf(camera).isPreviewing());
        // Stop releases the camera and takes the preview view out of its container.
        controller.pause().stop();
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(0, container.getChildCount());
    }

    // Pressing the shutter focuses; a shot shows the turned picture in edit mode.
    @Test
    public void shotShowsPictureInEditMode() {
        // Pressing the shutter, before any click, is what asks the camera to autofocus.
        a.findViewById(R.id.btn_shutter).setPressed(true);
        assertTrue(shadowOf(camera(a)).hasRequestedAutoFocus());
        // A 200x100 shot is shown as 100x200, a quarter turn that matches the 90-degree
        // orientation TestHelper.cameras gives every camera.
        TestHelper.JpegCamera.sJpeg = TestHelper.jpeg(200, 100);
        a.findViewById(R.id.btn_shutter).performClick();
        assertEditShows(a, 100, 200);
    }

    // Switch swaps back and front, releasing the old camera.
    @Test
    public void switchSwapsBackAndFront() {
        // The screen starts on id 0, so the first click must open 1 and the second must open 0
        // again.
        for (int id : new int[]{1, 0}) {
            Camera old = camera(a);
            a.findViewById(R.id.btn_switch_cam).performClick();
            assertTrue(shadowOf(old).isReleased());
            assertEquals(id, ShadowCamera.getLastOpenedCameraId());
            assertFalse(shadowOf(camera(a)).isReleased());
        }
    }

    // With one camera there is nothing to switch to.
    @Test
    public void singleCameraCannotSwitch() {
        // setUp already built a two-camera activity, so a second activity is built after the list
        // shrinks to one.
        ShadowCamera.clearCameraInfo();
        TestHelper.cameras(CAMERA_FACING_BACK);
        assertFalse(Robolectric.buildActivity(MainActivityV1.class).setup().get().findViewById(R.id.btn_switch_cam).isEnabled());
    }

    // Closing the edit of a gallery picture reopens the camera.
    @Test
    public void closingGalleryEditReopensCamera() {
        Uri uri = Uri.parse("content://media/external/images/media/1");
        // This JPEG has no EXIF rotation, so it is shown unturned at 120x80.
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(TestHelper.jpeg(120, 80)));
        Camera old = camera(a);
        a.findViewById(R.id.btn_gallery).performClick();
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        assertEditShows(a, 120, 80);
        // Picking from the gallery releases the live camera while editing.
        assertTrue(shadowOf(old).isReleased());
        a.findViewById(R.id.btn_close_edit).performClick();
        assertFalse(shadowOf(camera(a)).isReleased());
        // Closing edit puts exactly one new preview view back in the container.
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.camera_preview)).getChildCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.lt_preview_tools).getVisibility());
    }

    // The preview takes the largest size of the camera's ratio (480:640 turned) that fits its container.
    @Test
    public void previewFitsContainer() {
        CameraPreview preview = (CameraPreview) ((ViewGroup) a.findViewById(R.id.camera_preview)).getChildAt(0);
        // The camera's 480:640 is 3:4 when upright. A 1000x500 box is limited by its height: 500
        // high gives 500*3/4 = 375 wide. A 500x1000 box is limited by its width: 500 wide gives
        // 500*4/3 = 666.67, cut to 666.
        preview.getOnLayoutChangeListener().onLayoutChange(preview, 0, 0, 1000, 500, 0, 0, 0, 0);
        assertEquals("375x500", preview.getLayoutParams().width + "x" + preview.getLayoutParams().height);
        preview.getOnLayoutChangeListener().onLayoutChange(preview, 0, 0, 500, 1000, 0, 0, 0, 0);
        assertEquals("500x666", preview.getLayoutParams().width + "x" + preview.getLayoutParams().height);
    }
}
