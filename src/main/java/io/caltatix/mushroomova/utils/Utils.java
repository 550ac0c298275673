package io.caltatix.mushroomova.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getDisplayHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static String timeFormat(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Starts the system's image picker; the picked image's Uri comes back to the activity's
     * onActivityResult under requestCode.
     */
    public static void choosePicture(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * True when both are null, or both hold the same keys with equal values. Nested bundles are
     * compared the same way.
     */
    public static boolean equalBundles(Bundle one, Bundle two) {
        if (one == null || two == null) {
            return one == two;
        }
        if (!one.keySet().equals(two.keySet())) {
            return false;
        }
        for (String key : one.keySet()) {
            Object valueOne = one.get(key);
            Object valueTwo = two.get(key);
            if (valueOne instanceof Bundle && valueTwo instanceof Bundle) {
                if (!equalBundles((Bundle) valueOne, (Bundle) valueTwo)) {
                    return false;
                }
            } else if (valueOne == null ? valueTwo != null : !valueOne.equals(valueTwo)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shows a blurred copy of the bitmap on the view: as its image when it is an ImageView, else as
     * its background. The blur is a box blur done on the pixels, two passes of the given radius.
     */
    @SuppressWarnings("deprecation")
    public static void setBlurBgr(Bitmap bitmap, View view, float radius) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int r = Math.round(radius);
        pixels = boxBlur(boxBlur(pixels, width, height, r, true), width, height, r, false);
        Bitmap blurred = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);

        if (view instanceof ImageView) {
            ((ImageView) view).setImageBitmap(blurred);
        } else if (view != null) {
            view.setBackgroundDrawable(new BitmapDrawable(view.getResources(), blurred));
        }
    }

    /**
     * Averages each channel over radius pixels on both sides along rows (horizontal) or columns,
     * with a running sum; the window is cut at the edges.
     */
    private static int[] boxBlur(int[] in, int width, int height, int radius, boolean horizontal) {
        int[] out = new int[in.length];
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int step = horizontal ? 1 : width;
        for (int line = 0; line < lines; line++) {
            int start = horizontal ? line * width : line;
            long[] sum = new long[4];
            int count = 0;
            for (int i = 0; i <= radius && i < length; i++) {
                count += addPixel(sum, in[start + i * step], 1);
            }
            for (int i = 0; i < length; i++) {
                out[start + i * step] = (int) (sum[0] / count) << 24 | (int) (sum[1] / count) << 16
                        | (int) (sum[2] / count) << 8 | (int) (sum[3] / count);
                if (i + radius + 1 < length) {
                    count += addPixel(sum, in[start + (i + radius + 1) * step], 1);
                }
                if (i - radius >= 0) {
                    count += addPixel(sum, in[start + (i - radius) * step], -1);
                }
            }
        }
        return out;
    }

    private static int addPixel(long[] sum, int color, int sign) {
        sum[0] += sign * (color >>> 24);
        sum[1] += sign * ((color >> 16) & 0xff);
        sum[2] += sign * ((color >> 8) & 0xff);
        sum[3] += sign * (color & 0xff);
        return sign;
    }
}
