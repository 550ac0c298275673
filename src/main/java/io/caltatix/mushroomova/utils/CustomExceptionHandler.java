package io.caltatix.mushroomova.utils;

import android.content.Context;

import io.caltatix.mushroomova.MushroomovaApplication;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * Writes the stack trace of an uncaught exception into a text file in the app's cache folder, then
 * hands the exception on to the handler that was the default before any CustomExceptionHandler was
 * set, so that one crash is written and passed on once however many screens set one.
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler mDefaultHandler;

    public CustomExceptionHandler() {
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (mDefaultHandler instanceof CustomExceptionHandler) {
            mDefaultHandler = ((CustomExceptionHandler) mDefaultHandler).mDefaultHandler;
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Context context = MushroomovaApplication.getInstance();
        if (context != null) {
            StringWriter trace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(trace));
            String filename = String.format("crash_%s.txt", Utils.timeFormat(new Date().getTime(), "yyyyMMdd_HHmmssSSS"));
            new DiskCacheManager(context).stringToFile(filename, trace.toString());
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, throwable);
        }
    }
}
