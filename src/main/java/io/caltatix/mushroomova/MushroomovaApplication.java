/*
 * Application subclass that stores the running instance in a static field on creation, starts
 * crash reporting (reports are announced by a toast, and the force-close dialog is not kept open
 * afterwards), and caches one font from assets for every screen.
 */
package io.caltatix.mushroomova;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formUri = "http://www.bugsense.com/api/acra?api_key=YOUR_API_KEY",
        resToastText = R.string.toast_crash_report,
        forceCloseDialogAfterToast = false,
        mode = ReportingInteractionMode.TOAST)
public class MushroomovaApplication extends Application {

    private static Typeface NEUCHA_TYPEFACE;
    private static MushroomovaApplication mInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before ACRA.init so getInstance already returns this instance if reporting runs
        // during startup.
        mInstance = this;
        // The following line triggers the initialization of ACRA
        ACRA.init(this);
    }

    /**
     * The running application, for code that has no context of its own (CustomExceptionHandler).
     */
    public static MushroomovaApplication getInstance() {
        return mInstance;
    }

    public static Typeface getNeuchaTypeface(Context context) {
        // The font file is read only on the first call; later calls return the cached Typeface and
        // ignore the given context.
        if (NEUCHA_TYPEFACE == null) {
            NEUCHA_TYPEFACE = Typeface.createFromAsset(context.getAssets(), "fonts/neucha.otf");
        }
        return NEUCHA_TYPEFACE;
    }
}
