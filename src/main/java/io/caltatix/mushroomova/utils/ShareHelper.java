/*
 * Shares a bitmap by email, Instagram, Twitter, VK or Facebook, or just saves it, and reports the
 * outcome as a boolean to a ShareResultListener. Apart from Facebook, each path stamps the hash
 * tag onto a copy of the image and writes it as a JPEG through DiskCacheManager on a background
 * thread. Back on the UI thread it then sends an ACTION_SEND intent carrying the file's Uri.
 * Facebook uses the SDK share dialog instead; its result arrives through the callback registered
 * in the constructor, which reads the listener held in mFbShareResultListener. For that to happen,
 * the host activity must pass its onActivityResult calls on. When Instagram, Twitter, VK or
 * Facebook is missing, its store page is opened and false is reported at once.
 */
package io.caltatix.mushroomova.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import io.caltatix.mushroomova.MushroomovaApplication;
import io.caltatix.mushroomova.R;

import java.util.Date;
import java.util.List;

public class ShareHelper {

    /**
     * Color in #AARRGGBB form: the leading 60 is the alpha, so the watermark text is drawn partly
     * see-through over the photo.
     */
    private int mWaterMarkColor = Color.parseColor("#60e8e8e8");
    private Activity mActivity;
    /**
     * Receives the Facebook dialog's activity result from onActivityResult and routes it to the
     * callback registered in the constructor.
     */
    private CallbackManager mFbCallbackManager;
    private ShareDialog mFbShareDialog;
    /**
     * Set by shareWithFacebook and read later by the Facebook callback. A later shareWithFacebook
     * call replaces it, so only the latest listener hears a result.
     */
    private ShareResultListener mFbShareResultListener;

    /**
     * The SDK is initialised here and the dialog is bound to this activity, so every Facebook
     * share from this helper opens over that activity.
     */
    public ShareHelper(Activity activity) {
        this.mActivity = activity;

        // Initialize the Facebook SDK before executing any other operations,
        // especially, if you're using Facebook UI elements.
        FacebookSdk.sdkInitialize(activity.getApplicationContext());
        mFbCallbackManager = CallbackManager.Factory.create();
        mFbShareDialog = new ShareDialog(activity);
        // Cancel and error both map to false and success to true. Nothing is reported if no
        // Facebook share has set a listener yet.
        mFbShareDialog.registerCallback(mFbCallbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onCancel() {
                if (mFbShareResultListener != null) {
                    mFbShareResultListener.onShareResult(false);
                }
            }

            @Override
            public void onError(FacebookException error) {
                if (mFbShareResultListener != null) {
                    mFbShareResultListener.onShareResult(false);
                }
            }

            @Override
            public void onSuccess(Sharer.Result result) {
                if (mFbShareResultListener != null) {
                    mFbShareResultListener.onShareResult(true);
                }
            }
        });
    }

    /**
     * Does the disk work off the UI thread, then posts the Uri back with runOnUiThread so the
     * listener can start activities. The Uri is null when the bitmap is null, external storage is
     * unavailable or the write fails, since DiskCacheManager returns null in those cases.
     */
    private void saveImage(Bitmap image, boolean includeToGallery, ImageSaveListener listener) {
        new Thread(() -> {
            // create DiskCacheManager with directory type based on the image needs to saved into
            DiskCacheManager diskCacheManager = includeToGallery
                    ? new DiskCacheManager(mActivity, Environment.DIRECTORY_PICTURES)
                    : new DiskCacheManager(mActivity);

            // The name is the current time passed through Utils.timeFormat with a pattern that
            // reaches milliseconds, plus a .jpg suffix.
            String filename = String.format("%s.jpg",
                    Utils.timeFormat(new Date().getTime(), "yyyyMMdd_HHmmssSSS"));
            Bitmap imageWithText = drawWatterMark(image, Constants.HASH_TAG);
            // Passing true requests a media scan whichever directory was chosen. Without
            // includeToGallery, the file goes into the cache subfolder of the app's external files
            // folder.
            Uri imageCacheUrl = diskCacheManager.saveBitmap(imageWithText, filename, true);
            mActivity.runOnUiThread(() -> {
                listener.onImageSaved(imageCacheUrl);
            });
        }).start();
    }

    /**
     * Returns the input unchanged when it is null or the watermark is empty. Otherwise it draws
     * the text in the bottom-right corner of a copy, leaving the caller's bitmap untouched.
     */
    private Bitmap drawWatterMark(Bitmap original, String watermark) {

        Bitmap result = original;

        if (original != null && !TextUtils.isEmpty(watermark)) {

            Paint textPaint = new Paint();
            textPaint.setAntiAlias(true);
            textPaint.setColor(mWaterMarkColor);
            textPaint.setTypeface(MushroomovaApplication.getNeuchaTypeface(mActivity));
            textPaint.setTextSize(mActivity.getResources().getDimensionPixelSize(R.dimen.text_small));

            int marginInPxs = mActivity.getResources().getDimensionPixelSize(R.dimen.margin_small);

            Rect textBounds = new Rect();
            textPaint.getTextBounds(watermark, 0, watermark.length(), textBounds);

            // Canvas needs a mutable bitmap, so the text goes onto a mutable ARGB_8888 copy.
            result = original.copy(Bitmap.Config.ARGB_8888, true);

            // Right-aligns the text. For example, with a 1000 px wide image, 200 px of text and a
            // 16 px margin, x = 1000 - 200 - 16 = 784.
            float x = (result.getWidth() - textBounds.width() - marginInPxs);
            // drawText takes y as the baseline, and textBounds.bottom is how far the glyphs reach
            // below it. With height 800, bottom 5 and margin 16, y = 779, so the lowest pixel
            // lands at 784, 16 px above the edge.
            float y = (result.getHeight() - textBounds.bottom - marginInPxs);

            Canvas canvas = new Canvas(result);
            canvas.drawText(watermark, x, y, textPaint);

        }
        return result;
    }

    /**
     * Saves without sharing and reports whether a Uri came back. The lambda's explicit Uri
     * parameter matches only ImageSaveListener, so this call reaches the private overload instead
     * of calling itself.
     */
    public void saveImage(Bitmap image, boolean inGallery, ShareResultListener listener) {
        saveImage(image, inGallery, (Uri uri) -> {
            if (listener != null) {
                listener.onShareResult(uri != null);
            }
        });
    }

    /**
     * Sends through the system chooser rather than a fixed app, so success only means the chooser
     * opened. The file goes to the app folder, not the gallery.
     */
    public void shareWithEmail(Bitmap image, ShareResultListener listener) {
        saveImage(image, false, (Uri uri) -> {
            if (uri != null) {
                Intent email = new Intent(Intent.ACTION_SEND);
                email.setType("image/*");
                email.putExtra(Intent.EXTRA_SUBJECT, mActivity.getString(R.string.app_name));
                email.putExtra(Intent.EXTRA_TEXT, Constants.HASH_TAG);
                email.putExtra(Intent.EXTRA_STREAM, uri);
                try {
                    mActivity.startActivity(Intent.createChooser(email,
                            mActivity.getString(R.string.dlg_title_share_via)));
                } catch (ActivityNotFoundException e) {
                    // With no app able to take the intent, clearing uri turns the report below
                    // into false.
                    uri = null;
                }
            }

            if (listener != null) {
                listener.onShareResult(uri != null);
            }

        });
    }


    /**
     * setPackage limits the send to Instagram. If Instagram is not installed, the store page opens
     * and false is reported without anything being saved.
     */
    public void shareWithInstagram(Bitmap image, ShareResultListener listener) {
        if (Utils.isAppInstalled(mActivity, Constants.INSTAGRAM_PACKAGE)) {
            saveImage(image, false, (Uri uri) -> {
                if (uri != null) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, Constants.HASH_TAG);
                    shareIntent.setPackage(Constants.INSTAGRAM_PACKAGE);
                    mActivity.startActivity(shareIntent);
                }
                if (listener != null) {
                    listener.onShareResult(uri != null);
                }
            });
        } else {
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse("market://details?id=" + Constants.INSTAGRAM_PACKAGE)));
            if (listener != null) {
                listener.onShareResult(false);
            }
        }
    }


    /**
     * Instead of naming a package, asks the package manager for every activity that accepts an
     * image send. It then pins the intent with setClassName to the first one whose package name
     * begins with the Twitter package, so a package extending that name also matches.
     */
    public void shareWithTwitter(Bitmap image, ShareResultListener listener) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        boolean twitterInstalled = false;

        List<ResolveInfo> resolvedInfoList =
                mActivity.getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resolvedInfoList) {
            if (resolveInfo.activityInfo.packageName.startsWith(Constants.TWITTER_PACKAGE)) {
                shareIntent.setClassName(
                        resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                twitterInstalled = true;
                break;
            }
        }

        if (twitterInstalled) {
            // The intent built above is captured by the save callback, which adds the stream and
            // text only once the file has been written.
            saveImage(image, false, (Uri uri) -> {
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent.putExtra(Intent.EXTRA_TEXT, Constants.HASH_TAG);
                mActivity.startActivity(shareIntent);
                if (listener != null) {
                    listener.onShareResult(uri != null);
                }
            });
        } else {
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse("market://details?id=" + Constants.TWITTER_PACKAGE)));
            if (listener != null) {
                listener.onShareResult(false);
            }
        }
    }

    /**
     * Must be called from the host activity's onActivityResult; without it the Facebook callback
     * never fires and the listener stays silent.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mFbCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Hands the raw bitmap to the Facebook dialog, so no watermark is drawn and nothing is written
     * to disk. The result arrives later through the constructor's callback, not from this method.
     */
    public void shareWithFacebook(Bitmap image, ShareResultListener listener) {
        if (Utils.isAppInstalled(mActivity, Constants.FB_PACKAGE)) {
            mFbShareResultListener = listener;
            SharePhoto photo = new SharePhoto.Builder()
                    .setBitmap(image)
                    .setCaption(Constants.HASH_TAG)
                    .build();
            SharePhotoContent content = new SharePhotoContent.Builder()
                    .addPhoto(photo)
                    .build();
            mFbShareDialog.show(content);
        } else {
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse("market://details?id=" + Constants.FB_PACKAGE)));
            if (listener != null) {
                listener.onShareResult(false);
            }
        }
    }

    /**
     * Same flow as Instagram, with the send limited to the VK package and the store fallback
     * pointing at VK.
     */
    public void shareWithVk(Bitmap image, ShareResultListener listener) {
        if (Utils.isAppInstalled(mActivity, Constants.VK_PACKAGE)) {
            saveImage(image, false, (Uri uri) -> {
                if (uri != null) {
                    Intent vkIntent = new Intent(Intent.ACTION_SEND);
                    vkIntent.setType("image/*");
                    vkIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    vkIntent.putExtra(Intent.EXTRA_TEXT, Constants.HASH_TAG);
                    vkIntent.setPackage(Constants.VK_PACKAGE);
                    mActivity.startActivity(vkIntent);
                }
                if (listener != null) {
                    listener.onShareResult(uri != null);
                }
            });
        } else {
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse("market://details?id=" + Constants.VK_PACKAGE)));
            if (listener != null) {
                listener.onShareResult(false);
            }
        }
    }

    /**
     * Gets true once the image has been handed on to the target or saved. False covers a missing
     * app, a failed save, no app for the email chooser, or a cancelled or failed Facebook share.
     */
    public interface ShareResultListener {
        void onShareResult(boolean success);
    }

    /**
     * Internal hand-off from the background save to the share methods; uri is null when saving
     * failed.
     */
    private interface ImageSaveListener {
        void onImageSaved(Uri uri);
    }
}
