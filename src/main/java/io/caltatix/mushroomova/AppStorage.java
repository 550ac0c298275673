/*
 * Process-wide holder for one Bitmap, which the editing screen fills before opening the share
 * screen, so the composed picture does not travel inside an Intent. getInstance creates the single
 * instance lazily under the class lock.
 */
package io.caltatix.mushroomova;

import android.graphics.Bitmap;

public class AppStorage {

    private static AppStorage mInstance;
    private Bitmap mProcedureBgr;

    private AppStorage() {

    }

    public static synchronized AppStorage getInstance() {
        if (mInstance == null) {
            mInstance = new AppStorage();
        }
        return mInstance;
    }

    public Bitmap getProcedureBgr() {
        return mProcedureBgr;
    }

    public void setProcedureBgr(Bitmap procedureBgr) {
        this.mProcedureBgr = procedureBgr;
    }

    /**
     * Recycles the bitmap unless it is already recycled, then drops the reference; any exception
     * is swallowed.
     */
    public void clearProcedureBgr() {
        try {
            if (mProcedureBgr != null) {
                if (!mProcedureBgr.isRecycled())
                    mProcedureBgr.recycle();
                mProcedureBgr = null;
            }
        } catch (Exception ignored) {}
    }
}
