package io.caltatix.mushroomova.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

    /**
     * Decodes JPEG bytes, sampled down by powers of two until the image fits maxWidth x maxHeight.
     * Null for null, empty or undecodable data.
     */
    @Nullable
    public static Bitmap getBitmap(byte[] jpeg, int maxWidth, int maxHeight) {
        if (jpeg == null || jpeg.length == 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sampleSize = 1;
        while (options.outWidth / sampleSize > maxWidth || options.outHeight / sampleSize > maxHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
    }

    /**
     * Decodes JPEG bytes, bounded by the display's size when fitToDisplay, else whole.
     */
    @Nullable
    public static Bitmap getBitmap(Context context, byte[] jpeg, boolean fitToDisplay) {
        return fitToDisplay
                ? getBitmap(jpeg, Utils.getDisplayWidth(context), Utils.getDisplayHeight(context))
                : getBitmap(jpeg, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    /**
     * Reads an image through the ContentResolver, decodes it as getBitmap(Context, byte[], boolean)
     * does and turns it upright by its EXIF orientation. Null when it cannot be read.
     */
    @Nullable
    public static Bitmap getBitmapRotate(Context context, Uri uri, boolean fitToDisplay) {
        byte[] bytes;
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            in.close();
            bytes = out.toByteArray();
        } catch (IOException | SecurityException e) {
            return null;
        }

        int degrees = 0;
        try {
            degrees = new ExifInterface(new ByteArrayInputStream(bytes)).getRotationDegrees();
        } catch (IOException ignored) {
        }
        return rotate(getBitmap(context, bytes, fitToDisplay), degrees, false);
    }

    /**
     * A copy turned by degrees and, with mirror, flipped left to right after turning (the front
     * camera's still then matches its mirrored preview). Null gives null; 0 degrees without mirror
     * gives the input itself.
     */
    @Nullable
    public static Bitmap rotate(Bitmap bitmap, int degrees, boolean mirror) {
        if (bitmap == null || (degrees % 360 == 0 && !mirror)) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        if (mirror) {
            matrix.postScale(-1, 1);
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
