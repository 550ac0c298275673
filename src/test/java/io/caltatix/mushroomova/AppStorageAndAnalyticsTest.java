package io.caltatix.mushroomova;

import android.app.Application;
import android.graphics.Bitmap;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import io.caltatix.mushroomova.analytics.GoogleAnalyticsTracker;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AppStorageAndAnalyticsTest {

    @Test // the shared picture is recycled when cleared
    public void clearRecycles() {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        AppStorage.getInstance().setProcedureBgr(bitmap);
        AppStorage.getInstance().clearProcedureBgr();
        assertTrue(bitmap.isRecycled());
        assertNull(AppStorage.getInstance().getProcedureBgr());
    }

    @Test // screen and event hits sent (dry run logs them)
    public void screenAndEventSent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GoogleAnalytics.getInstance(app).setDryRun(true);
        GoogleAnalyticsTracker.trackScreen(app, "Scr");
        GoogleAnalyticsTracker.trackEvent(app, "Cat", "Act", "Lab");
        String hits = "";
        for (int i = 0; i < 100 && !hits.contains("t=event"); i++) {
            Thread.sleep(50);
            hits = ShadowLog.getLogsForTag("GAv4").toString();
        }
        assertTrue(hits.contains("cd=Scr") && hits.contains("t=screenview"));
        assertTrue(hits.contains("ea=Act, ec=Cat, el=Lab"));
    }
}
