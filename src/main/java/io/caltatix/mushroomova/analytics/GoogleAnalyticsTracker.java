/*
 * Sends screen-view and event hits through one Google Analytics tracker held in a static field.
 * Both public methods first call checkTracker, so callers need no setup step. The tracker is built
 * from the global_tracker XML config on the first call. After that it is reused, and the
 * Application passed in is no longer used.
 */
package io.caltatix.mushroomova.analytics;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.caltatix.mushroomova.R;

public class GoogleAnalyticsTracker {

    private static Tracker mTracker;

    /**
     * Synchronized on the class so two threads cannot each build a tracker and overwrite the
     * other's.
     */
    private static synchronized Tracker checkTracker(Application application) {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(application)
                    .newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }

    public static void trackScreen(Application application, String screen){
        checkTracker(application);
        mTracker.setScreenName(screen);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public static void trackEvent(Application application, String category, String action, String label){
        checkTracker(application);
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }

}
