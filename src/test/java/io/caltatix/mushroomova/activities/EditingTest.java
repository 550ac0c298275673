/*
 * Runs the same editing flows on MainActivityV2 and MainActivityV1 with one back camera and the
 * JpegCamera shadow, so shots yield a real picture. The flows are picking from the gallery, taking
 * a shot, closing edit, and stacking, reordering and removing stickers returned by
 * StickersActivity. assertEditing reads editing mode from which tool bar shows and whether the
 * camera is held. How the camera is held differs between the two screens. preview reads the
 * sticker preview from its image request instead of its pixels.
 */
package io.caltatix.mushroomova.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.support.media.ExifInterface;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import io.caltatix.mushroomova.R;
import io.caltatix.mushroomova.TestHelper;
import io.caltatix.mushroomova.camera.CameraLiveView;
import io.caltatix.mushroomova.models.Sticker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHelper.JpegCamera.class)
public class EditingTest {
    /**
     * Tests that loop over this array run the whole flow on each screen in turn and expect
     * identical results.
     */
    private static final Class<?>[] SCREENS = {MainActivityV2.class, MainActivityV1.class};
    private static final int RED = R.drawable.sticker_red_circle, BLUE = R.drawable.sticker_blue_square;

    @Before
    public void setUp() {
        TestHelper.grantPermissions();
        // One back camera, id 0, for every test.
        TestHelper.cameras(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    // Gallery pick shows the picture upright and closes the camera; close edit reopens it.
    @Test
    public void galleryPickAndCloseEdit() throws Exception {
        File file = File.createTempFile("pick", ".jpg");
        file.deleteOnExit();
        // The picture is 60 wide and 40 high with an EXIF rotate-90 tag. An upright display
        // therefore swaps it to 40 wide and 60 high, as checked below.
        Files.write(file.toPath(), TestHelper.jpeg(60, 40));
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        byte[] jpeg = Files.readAllBytes(file.toPath());
        Uri uri = Uri.parse("content://media/images/1");
        for (Class<?> c : SCREENS) {
            Activity a = start(c);
            ImageView picture = a.findViewById(R.id.iv_last_picture);
            ShadowActivity sa = shadowOf(a);
            a.findViewById(R.id.btn_gallery).performClick();
            Intent pick = sa.getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            assertEquals("image/*", pick.getType());
            // A cancelled pick must be ignored even though it carries a Uri. The result is no
            // picture, still in preview, camera held.
            sa.receiveResult(pick, Activity.RESULT_CANCELED, new Intent().setData(uri));
            assertNull(picture.getDrawable());
            assertEditing(a, false);
            // A ByteArrayInputStream reads through only once, so a fresh one is registered for
            // each screen.
            shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg));
            a.findViewById(R.id.btn_gallery).performClick();
            sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
            Bitmap bmp = ((BitmapDrawable) picture.getDrawable()).getBitmap();
            assertEquals(40, bmp.getWidth());
            assertEquals(60, bmp.getHeight());
            assertEditing(a, true);
            // Closing edit clears the picture, returns to preview and takes the camera back.
            a.findViewById(R.id.btn_close_edit).performClick();
            assertNull(picture.getDrawable());
            assertEditing(a, false);
        }
    }

    // After a shot the preview stops; close edit resumes it on the same camera.
    @Test
    public void closeEditAfterShotResumesPreview() {
        TestHelper.JpegCamera.sJpeg = TestHelper.jpeg(60, 40);
        Activity a = start(MainActivityV2.class);
        CameraLiveView live = a.findViewById(R.id.camera_preview);
        // Calling every registered surfaceCreated by hand plays the surface appearing, which is
        // what makes the view start its preview.
        for (SurfaceHolder.Callback cb : shadowOf(live).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(live.getHolder());
        }
        // The controller's camera is private, so it is read by reflection to watch its preview
        // state.
        Camera camera = ReflectionHelpers.getField(live.getController(), "mCamera");
        assertTrue(shadowOf(camera).isPreviewing());
        // JpegCamera stops the preview and then delivers sJpeg within the same call, so the
        // picture and edit tools are already set when performClick returns.
        a.findViewById(R.id.btn_shutter).performClick();
        assertNotNull(((ImageView) a.findViewById(R.id.iv_last_picture)).getDrawable());
        assertEquals(View.VISIBLE, a.findViewById(R.id.lt_edit_tools).getVisibility());
        assertFalse(shadowOf(camera).isPreviewing());
        a.findViewById(R.id.btn_close_edit).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.lt_preview_tools).getVisibility());
        // The same Camera object previews again, so closing edit resumes the camera rather than
        // opening a new one.
        assertTrue(shadowOf(camera).isPreviewing());
    }

    // Stickers from StickersActivity stack up, the preview shows the top one, remove pops them.
    @Test
    public void addAndRemoveStickers() {
        for (Class<?> c : SCREENS) {
            Activity a = start(c);
            ViewGroup box = a.findViewById(R.id.lt_stickers_container);
            View remove = a.findViewById(R.id.btn_remove_sticker);
            addSticker(a, RED);
            addSticker(a, BLUE);
            // BLUE was added last, so it is the top sticker and the one the preview shows.
            assertEquals(2, box.getChildCount());
            assertEquals(View.VISIBLE, a.findViewById(R.id.iv_last_sticker).getVisibility());
            assertEquals(BLUE, preview(a));
            remove.performClick();
            assertEquals(1, box.getChildCount());
            // Removal pops the top sticker; the survivor is RED and the preview follows it.
            assertEquals(RED, stickerOf(box.getChildAt(0)));
            assertEquals(RED, preview(a));
            remove.performClick();
            assertEquals(0, box.getChildCount());
            // With no stickers left, the remove button is hidden.
            assertEquals(View.GONE, remove.getVisibility());
        }
    }

    // Touching a lower sticker brings it to the front and into the preview.
    @Test
    public void touchBringsStickerToFront() {
        Activity a = start(MainActivityV2.class);
        ViewGroup box = a.findViewById(R.id.lt_stickers_container);
        addSticker(a, RED);
        addSticker(a, BLUE);
        View lower = box.getChildAt(0);
        // A DOWN on the lower sticker moves it to the last child index, which is drawn on top, and
        // makes it the preview.
        lower.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertSame(lower, box.getChildAt(1));
        assertEquals(RED, preview(a));
        // Remove now takes RED, the sticker brought to the front, leaving BLUE.
        a.findViewById(R.id.btn_remove_sticker).performClick();
        assertEquals(BLUE, stickerOf(box.getChildAt(0)));
        assertEquals(BLUE, preview(a));
    }

    private static Activity start(Class<?> c) {
        // setup takes the screen through create, start, resume and visible.
        return Robolectric.buildActivity(c.asSubclass(Activity.class)).setup().get();
    }

    private static void assertEditing(Activity a, boolean editing) {
        assertEquals(editing ? View.GONE : View.VISIBLE, a.findViewById(R.id.lt_preview_tools).getVisibility());
        assertEquals(editing ? View.VISIBLE : View.GONE, a.findViewById(R.id.lt_edit_tools).getVisibility());
        View v = a.findViewById(R.id.camera_preview);
        // MainActivityV2 shows a CameraLiveView whose controller is null while the camera is
        // closed. MainActivityV1 keeps a Camera in mCamera, which counts as open until released.
        boolean open = v instanceof CameraLiveView ? ((CameraLiveView) v).getController() != null
                : !shadowOf((Camera) ReflectionHelpers.getField(a, "mCamera")).isReleased();
        assertEquals(!editing, open);
    }

    private static void addSticker(Activity a, int res) {
        a.findViewById(R.id.btn_add_sticker).performClick();
        // Plays StickersActivity's answer: an OK result with the Sticker under
        // "extra_key_sticker".
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("extra_key_sticker", new Sticker(res)));
    }

    private static int stickerOf(View v) {
        // The drawable resource the sticker image was created from, compared with RED and BLUE.
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    // Glide cannot load resources under Robolectric, so its request's model tells what the preview shows.
    private static Object preview(Activity a) {
        // The preview's tag is read as an object with a model field. That field holds what was
        // asked to load, compared here with RED and BLUE.
        return ReflectionHelpers.getField(a.findViewById(R.id.iv_last_sticker).getTag(), "model");
    }
}
