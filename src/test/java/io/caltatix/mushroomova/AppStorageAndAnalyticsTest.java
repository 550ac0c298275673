/*
 * Checks two app-wide services. The shared AppStorage picture must be recycled and dropped when
 * cleared. GoogleAnalyticsTracker screen and event hits must reach delivery, which is judged only
 * from the library's own verbose log lines.
 */
package io.caltatix.mushroomova;

import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import io.caltatix.mushroomova.analytics.GoogleAnalyticsTracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStorageAndAnalyticsTest {

    @Test // the shared picture is recycled when cleared
    public void clearRecycles() {
        // The bitmap is new and never recycled before, so isRecycled can only turn true through
        // clearProcedureBgr.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        AppStorage.getInstance().setProcedureBgr(bitmap);
        AppStorage.getInstance().clearProcedureBgr();
        assertTrue(bitmap.isRecycled());
        assertNull(AppStorage.getInstance().getProcedureBgr());
    }

    // Google Analytics checks the permissions once, at its start: its own sandbox starts it here.
    @Test // with the manifest's permissions granted, screen and event hits go on to delivery
    @Config(instrumentedPackages = "com.google.android.gms.analytics")
    public void screenAndEventSent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants every permission the manifest requests, read back from the package info, so the
        // list stays in step with the manifest.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        // Without verbose logging for this tag, the hit parameters and delivery lines never reach
        // ShadowLog.
        ShadowLog.setLoggable("GAv4", Log.VERBOSE);
        GoogleAnalyticsTracker.trackScreen(app, "Scr");
        GoogleAnalyticsTracker.trackEvent(app, "Cat", "Act", "Lab");
        String hits = "";
        // Delivery happens off this thread, so the log is polled. There are at most 100 polls 50
        // ms apart, about five seconds, and polling stops once an event hit and a delivery line
        // are both present.
        for (int i = 0; i < 100 && !(hits.contains("t=event") && hits.contains("Delivering hit")); i++) {
            Thread.sleep(50);
            hits = ShadowLog.getLogsForTag("GAv4").toString();
        }
        // Either phrase fails the test even when a delivery line also appears.
        assertFalse(hits.contains("Missing required") || hits.contains("delivery not possible"));
        assertTrue(hits.contains("Delivering hit"));
        // cd holds the screen name and t the hit type; ec, ea and el hold the event's category,
        // action and label.
        assertTrue(hits.contains("cd=Scr") && hits.contains("t=screenview"));
        assertTrue(hits.contains("ea=Act, ec=Cat, el=Lab"));
    }
}
