/*
 * Robolectric tests for the sharing screen and for two helpers it uses, the blur and the fraction
 * layout. share() mounts external storage, places a 200x100 bitmap in the AppStorage singleton as
 * the picture to share, and builds ShareActivity. Leaving the activity is expected to recycle and
 * clear that bitmap. Actions that finish off the main thread are awaited with await(), which keeps
 * draining the main looper until a condition holds or five seconds pass. next() and assertIdle()
 * build on that to catch the next started activity and to confirm that every button is enabled
 * again and the progress bar is gone.
 */
package io.caltatix.mushroomova.activities;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import io.caltatix.mushroomova.AppStorage;
import io.caltatix.mushroomova.R;
import io.caltatix.mushroomova.TestHelper;
import io.caltatix.mushroomova.ui.views.RelativeLayoutFraction;
import io.caltatix.mushroomova.utils.Constants;
import io.caltatix.mushroomova.utils.Utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    /**
     * One application context serves the package manager shadow, the broadcast list, and the cache
     * and external files directories.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityController<ShareActivity> share() {
        // Saving and the share cache both write to external storage, so it must report as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AppStorage is a singleton, so this bitmap outlives a single call until the activity's
        // destruction clears it; each call stores a fresh one.
        AppStorage.getInstance().setProcedureBgr(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        return Robolectric.buildActivity(ShareActivity.class).setup();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Drains the looper, checks done, then sleeps 10 ms, for at most 5000 ms. On timeout it
        // returns quietly and leaves the caller's next assertion to fail.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean()
                && System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
        }
    }

    private static Intent next(Activity a) throws InterruptedException {
        // peek leaves the intent in the queue; get then removes it, so a later next() waits for a
        // new start.
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    private static void assertIdle(Activity a) {
        // Covers all six action buttons; an action disables them while it runs, as save() checks
        // with btn_vk.
        for (int id : new int[]{R.id.btn_save, R.id.btn_mail, R.id.btn_facebook, R.id.btn_instagram,
                R.id.btn_twitter, R.id.btn_vk}) {
            assertTrue(a.findViewById(id).isEnabled());
        }
        assertEquals(View.GONE, a.findViewById(R.id.pb).getVisibility());
    }

    // The share button hands the drawn picture to ShareActivity.
    @Test
    public void shareFromMainScreen() throws Exception {
        TestHelper.cameras(Camera.CameraInfo.CAMERA_FACING_BACK);
        TestHelper.grantPermissions();
        // The main screen with one back camera and permissions granted, so it can be set up
        // normally.
        MainActivityV2 main = Robolectric.buildActivity(MainActivityV2.class).setup().get();
        File file = new File(app.getCacheDir(), "pick.jpg");
        Files.write(file.toPath(), TestHelper.jpeg(200, 100));
        // The gallery click starts a picker, and receiveResult answers it with the file URI of the
        // 200x100 JPEG written just above.
        main.findViewById(R.id.btn_gallery).performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, main.findViewById(R.id.lt_edit_tools).getVisibility());
        // The share click stores a bitmap in AppStorage and starts ShareActivity; that bitmap's
        // size must match the lt_drawing_cache view.
        main.findViewById(R.id.btn_share).performClick();
        assertEquals(ShareActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        View cache = main.findViewById(R.id.lt_drawing_cache);
        Bitmap shared = AppStorage.getInstance().getProcedureBgr();
        assertEquals(cache.getWidth(), shared.getWidth());
        assertEquals(cache.getHeight(), shared.getHeight());
    }

    // Save writes a time-named JPEG into Pictures, asks the scanner and toasts.
    @Test
    public void save() throws Exception {
        ShareActivity a = share().get();
        a.findViewById(R.id.btn_save).performClick();
        // Checked right after the click, before awaiting: while saving, buttons are disabled and
        // the progress bar is shown.
        assertFalse(a.findViewById(R.id.btn_vk).isEnabled());
        assertEquals(View.VISIBLE, a.findViewById(R.id.pb).getVisibility());
        // The toast is the signal that the save has finished.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertIdle(a);
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, files.length);
        // The name must be eight digits, an underscore, nine digits and .jpg; the file name is
        // passed as the failure message.
        assertTrue(files[0].getName(), files[0].getName().matches("\\d{8}_\\d{9}\\.jpg"));
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(files[0].getPath(), o);
        // The saved JPEG keeps the 200x100 size of the bitmap that share() stored.
        assertEquals(200, o.outWidth);
        assertEquals(100, o.outHeight);
        // The first broadcast must be a media scanner request pointing at the saved file.
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(files[0]), scan.getData());
    }

    /**
     * Checks a send intent: ACTION_SEND, the hashtag text, and a non-empty stream file inside
     * CACHE_DIR of the app's external files directory; then the screen must be idle again.
     */
    private void assertSent(Activity a, Intent send) {
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Constants.HASH_TAG, send.getStringExtra(Intent.EXTRA_TEXT));
        File sent = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(new File(app.getExternalFilesDir(null), Constants.CACHE_DIR), sent.getParentFile());
        assertTrue(sent.length() > 0);
        assertIdle(a);
    }

    // Mail, Instagram, VK and Twitter get the saved file; missing apps open their store page.
    @Test
    public void shareToApps() throws Exception {
        ShareActivity a = share().get();
        a.findViewById(R.id.btn_mail).performClick();
        // Mail starts a chooser, and the actual send intent is read from its EXTRA_INTENT.
        Intent mail = next(a).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Mushroomova", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertSent(a, mail);

        int[] ids = {R.id.btn_instagram, R.id.btn_vk, R.id.btn_twitter, R.id.btn_facebook};
        String[] packages = {Constants.INSTAGRAM_PACKAGE, Constants.VK_PACKAGE, Constants.TWITTER_PACKAGE,
                Constants.FB_PACKAGE};
        for (int i = 0; i < ids.length; i++) {
            a.findViewById(ids[i]).performClick();
            Intent store = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("market://details?id=" + packages[i], store.getDataString());
            assertIdle(a);
        }

        ResolveInfo twitter = new ResolveInfo();
        twitter.activityInfo = new ActivityInfo();
        twitter.activityInfo.packageName = Constants.TWITTER_PACKAGE;
        twitter.activityInfo.name = "com.twitter.Composer";
        shadowOf(app.getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), twitter);
        // Only the first three packages (Instagram, VK, Twitter) are installed; Facebook stays
        // uninstalled.
        for (int i = 0; i < 3; i++) {
            PackageInfo info = new PackageInfo();
            info.packageName = packages[i];
            shadowOf(app.getPackageManager()).installPackage(info);
            a.findViewById(ids[i]).performClick();
            Intent send = next(a);
            // For i 0 and 1 the intent names only a package and has no component; for i 2 it has
            // no package and names the resolved Twitter component.
            assertEquals(i < 2 ? packages[i] : null, send.getPackage());
            assertEquals(i < 2 ? null : new ComponentName(packages[i], "com.twitter.Composer"), send.getComponent());
            assertSent(a, send);
        }
    }

    // Cancel and back slide the buttons out and finish; destroy frees the picture.
    @Test
    public void leave() {
        // Runs once through the cancel button and once through the back key.
        for (boolean cancel : new boolean[]{true, false}) {
            ActivityController<ShareActivity> c = share();
            ShareActivity a = c.get();
            Bitmap bitmap = AppStorage.getInstance().getProcedureBgr();
            if (cancel) {
                a.findViewById(R.id.btn_cancel).performClick();
            } else {
                a.onBackPressed();
            }
            // Finishing waits for the buttons to slide out; idling the main looper by 1000 ms
            // plays that out and leaves the save button at alpha 0.
            assertFalse(a.isFinishing());
            ShadowLooper.idleMainLooper(1000);
            assertTrue(a.isFinishing());
            assertEquals(0f, a.findViewById(R.id.btn_save).getAlpha(), 0f);
            // Only destruction frees the picture: it must be recycled and the AppStorage slot
            // emptied.
            c.pause().stop().destroy();
            assertTrue(bitmap.isRecycled());
            assertNull(AppStorage.getInstance().getProcedureBgr());
        }
    }

    // A turn to landscape keeps the screen with its picture and buttons; leaving still frees it.
    @Test
    public void turn() {
        ActivityController<ShareActivity> c = share();
        Bitmap bitmap = AppStorage.getInstance().getProcedureBgr();
        // The qualifiers switch to landscape, and configurationChange applies the new
        // configuration to the running controller.
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange(app.getResources().getConfiguration());
        ShareActivity a = c.get();
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, a.getResources().getConfiguration().orientation);
        // The blurred background must still be set after the turn.
        assertNotNull(((ImageView) a.findViewById(R.id.iv_blur_bgr)).getDrawable());
        assertIdle(a);
        c.pause().stop().destroy();
        assertTrue(bitmap.isRecycled());
        assertNull(AppStorage.getInstance().getProcedureBgr());
    }

    // A blur mixes colours at an edge and keeps a plain area; xFraction follows the width.
    @Test
    public void blurAndFraction() {
        // A 40x4 image whose columns 0 to 19 are opaque red and 20 to 39 opaque blue.
        int[] px = new int[40 * 4];
        for (int i = 0; i < px.length; i++) {
            px[i] = i % 40 < 20 ? 0xffff0000 : 0xff0000ff;
        }
        ImageView iv = new ImageView(app);
        // With radius 5, pixels far from the border (x 5 and x 34) stay pure, while x 19 at the
        // border must gain both red and blue above 0x40.
        Utils.setBlurBgr(Bitmap.createBitmap(px, 40, 4, Bitmap.Config.ARGB_8888), iv, 5f);
        Bitmap blurred = ((BitmapDrawable) iv.getDrawable()).getBitmap();
        assertEquals(0xffff0000, blurred.getPixel(5, 2));
        assertEquals(0xff0000ff, blurred.getPixel(34, 2));
        int edge = blurred.getPixel(19, 2);
        // Bits 16 to 23 hold red and bits 0 to 7 hold blue.
        assertTrue((edge >> 16 & 0xff) > 0x40 && (edge & 0xff) > 0x40);

        RelativeLayoutFraction view = new RelativeLayoutFraction(app, null);
        // The translation is the fraction times the width. Before layout the width is 0, so -1
        // gives 0. After a 200-wide layout the kept fraction gives -200, and 0.5 gives 100.
        view.setXFraction(-1f);
        assertEquals(0f, view.getTranslationX(), 0f);
        view.layout(0, 0, 200, 50);
        assertEquals(-200f, view.getTranslationX(), 0f);
        view.setXFraction(0.5f);
        assertEquals(100f, view.getTranslationX(), 0f);
    }
}
