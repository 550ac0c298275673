/*
 * Runs a camera screen that shows a captured or gallery photo, lets the user pan, zoom and rotate
 * it and stack stickers on top, then renders the composed layout to a bitmap for sharing. onResume
 * asks for camera permission and opens the preview, and onPause closes it. A shutter click asks
 * the preview's controller for a picture; mPictureCallback decodes and rotates the JPEG, then
 * posts the display update to the UI thread. Sticker data lives in mStickers, whose order is kept
 * equal to the child order of mLtStickersContainer, so a stack index is also a child index. The
 * chosen camera is saved and restored under the "cam_id" key.
 */
package io.caltatix.mushroomova.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import io.caltatix.mushroomova.AppStorage;
import io.caltatix.mushroomova.R;
import io.caltatix.mushroomova.analytics.GoogleAnalyticsTracker;
import io.caltatix.mushroomova.camera.CameraLiveView;
import io.caltatix.mushroomova.camera.controller.CameraInfo;
import io.caltatix.mushroomova.camera.controller.PictureProcessingCallback;
import io.caltatix.mushroomova.models.Sticker;
import io.caltatix.mushroomova.ui.views.CameraShutterButton;
import io.caltatix.mushroomova.ui.views.collageviews.MultiTouchListener;
import io.caltatix.mushroomova.utils.BitmapUtils;
import io.caltatix.mushroomova.utils.Utils;

import java.util.Collection;
import java.util.Stack;

public class MainActivityV2 extends BaseActivity implements View.OnClickListener,
        CameraShutterButton.OnShutterButtonListener {

    /**
     * Scale limits given to every MultiTouchListener made here, for both the photo and the
     * stickers; new stickers start at three times the minimum, 0.75.
     */
    private static final float MAX_SCALE = 4f;
    private static final float MIN_SCALE = 0.25f;

    private ImageView mIvLastPictureBgr;
    private ImageView mIvLastPicture;
    private ImageView mIvLastSticker;

    private View mBtnRemoveLastSticker;

    private View mLtToolBarPreview;
    private View mLtToolBarEdit;
    private FrameLayout mLtStickersContainer;

    private View mLtDrawingCache;

    private CameraLiveView mPreview;

    private CameraInfo mCurrentCameraInfo;
    /**
     * Index i matches child i of mLtStickersContainer; the top entry is the sticker added or
     * touched last, and it is the one shown in mIvLastSticker.
     */
    private Stack<Sticker> mStickers = new Stack<Sticker>();
    private View mProgress;
    /**
     * Transform of mIvLastPicture taken the first time a picture is shown, then reapplied to each
     * later picture so a new photo does not inherit the last one's pan, zoom or rotation.
     */
    private TransformParams mIvLastPictureInitialParams;

    private PictureProcessingCallback mPictureCallback = new PictureProcessingCallback() {

        @Override
        public void onShutterTriggered() {
            // Posted to the UI thread so the progress view is changed there whatever thread the
            // controller calls back on.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgress.setVisibility(View.VISIBLE);
                }
            });
        }

        @Override
        public void onRawPictureTaken(byte[] rawData) {

        }

        @Override
        public void onPictureTaken(byte[] jpegData) {
            final Bitmap bitmap;
            if (mPreview != null && mCurrentCameraInfo != null) {
                // Twice the screen size is passed as the decode target, for example 2160 by 3840
                // on a 1080 by 1920 display.
                int displayWidth = Utils.getDisplayWidth(MainActivityV2.this) * 2;
                int displayHeight = Utils.getDisplayHeight(MainActivityV2.this) * 2;
                Bitmap temp = BitmapUtils.getBitmap(jpegData, displayWidth, displayHeight);

                // The front-facing flag goes to the rotate helper together with the controller's
                // photo rotation.
                int rotation = mPreview.getController().getResultPhotoRotation();
                bitmap = BitmapUtils.rotate(temp, rotation, mCurrentCameraInfo.isFrontFacingCamera());
            } else {
                // With no preview or camera info the bitmap stays null, and the UI step below then
                // only hides the progress view.
                bitmap = null;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (bitmap != null) {
                        updatePicture(bitmap, true);
                        showPreviewToolBar(false);
                        GoogleAnalyticsTracker.trackEvent(getApplication(), "MakePhoto", null, null);
                    }
                    // Hidden on both paths, so a failed decode does not leave the spinner showing.
                    mProgress.setVisibility(View.GONE);
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Same key that onSaveInstanceState writes; onRestoreInstanceState reads it again
            // later.
            mCurrentCameraInfo = savedInstanceState.getParcelable("cam_id");
        }
        setContentView(R.layout.activity_main_v2);

        GoogleAnalyticsTracker.trackScreen(getApplication(), "MainScreen");
    }

    @Override
    protected void initViews() {
        super.initViews();
        mPreview = (CameraLiveView) findViewById(R.id.camera_preview);

        CameraShutterButton btnShutterButton = (CameraShutterButton) findViewById(R.id.btn_shutter);
        if (btnShutterButton != null) {
            btnShutterButton.setOnShutterButtonListener(this);
        }

        mIvLastPicture = (ImageView) findViewById(R.id.iv_last_picture);
        mIvLastPictureBgr = (ImageView) findViewById(R.id.iv_last_picture_bgr);
        mIvLastSticker = (ImageView) findViewById(R.id.iv_last_sticker);
        mLtStickersContainer = (FrameLayout) findViewById(R.id.lt_stickers_container);
        mLtDrawingCache = findViewById(R.id.lt_drawing_cache);

        mProgress = findViewById(R.id.pb);
        if (mProgress != null) {
            mProgress.setVisibility(View.GONE);
        }

        mLtToolBarPreview = findViewById(R.id.lt_preview_tools);
        if (mLtToolBarPreview != null) {
            mLtToolBarPreview.setVisibility(View.VISIBLE);
        }

        mLtToolBarEdit = findViewById(R.id.lt_edit_tools);
        if (mLtToolBarEdit != null) {
            mLtToolBarEdit.setVisibility(View.GONE);
        }

        View btnGallery = findViewById(R.id.btn_gallery);
        if (btnGallery != null) {
            btnGallery.setOnClickListener(this);
        }

        View btnChangeCamera = findViewById(R.id.btn_switch_cam);
        if (btnChangeCamera != null) {
            btnChangeCamera.setOnClickListener(this);
            // Switching is only offered when the preview reports more than one camera.
            int availableCamsCount = mPreview.getAvailableCameras().size();
            btnChangeCamera.setEnabled(availableCamsCount > 1);
        }

        View btnCloseEdit = findViewById(R.id.btn_close_edit);
        if (btnCloseEdit != null) {
            btnCloseEdit.setOnClickListener(this);
        }

        View btnShare = findViewById(R.id.btn_share);
        if (btnShare != null) {
            btnShare.setOnClickListener(this);
        }

        mBtnRemoveLastSticker = findViewById(R.id.btn_remove_sticker);
        if (mBtnRemoveLastSticker != null) {
            mBtnRemoveLastSticker.setOnClickListener(this);
        }

        View btnAddSticker = findViewById(R.id.btn_add_sticker);
        if (btnAddSticker != null) {
            btnAddSticker.setOnClickListener(this);
        }

        // No stickers exist yet, so this hides the remove button and the thumbnail.
        updateStickersToolBar();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("cam_id", mCurrentCameraInfo);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        mCurrentCameraInfo = savedInstanceState.getParcelable("cam_id");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera is opened only from the permission callback, never straight from onResume.
        requestCameraPermissions(new Runnable() {
            @Override
            public void run() {
                openCamera();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        closeCamera();
    }

    @Override
    public void onShutterButtonFocus(CameraShutterButton b, boolean pressed) {

    }

    @Override
    public void onShutterButtonClick(CameraShutterButton b) {
        // Any exception from takePicture is caught and ignored, so the screen stays as it was.
        try {
            if (mPreview.getController() != null) {
                mPreview.getController().takePicture(mPictureCallback);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_gallery:
                // A gallery photo is shown fit-center rather than cropped, and the camera is
                // closed because the live preview is hidden behind it; updatePicture reopens it
                // when the edit is closed.
                takeGalleryImage(new TakeImageListener() {
                    @Override
                    public void onImageTook(Uri uri) {
                        updatePicture(BitmapUtils.getBitmapRotate(MainActivityV2.this, uri, true), false);
                        showPreviewToolBar(false);
                        closeCamera();
                    }
                });
                GoogleAnalyticsTracker.trackEvent(getApplication(), "ShowLibrary", null, null);
                break;

            case R.id.btn_switch_cam:
                // Picks the camera after the current one in the preview's list, wrapping to the
                // first, then restarts the preview on it.
                mCurrentCameraInfo = getNextAvailableCamera(mCurrentCameraInfo, mPreview);
                closeCamera();
                openCamera();
                GoogleAnalyticsTracker.trackEvent(getApplication(), "FlipCamera", null, null);
                break;

            case R.id.btn_close_edit:
                // Clearing the picture also reopens or resumes the camera inside updatePicture;
                // stickers already placed stay in the container.
                updatePicture(null, false);
                showPreviewToolBar(true);
                GoogleAnalyticsTracker.trackEvent(getApplication(), "CancelPhoto", null, null);
                break;

            case R.id.btn_share:
                // Renders the whole composed layout into the view's drawing cache.
                mLtDrawingCache.setDrawingCacheEnabled(true);
                mLtDrawingCache.buildDrawingCache(true);
                Bitmap bmpOriginal = mLtDrawingCache.getDrawingCache(true);

                Bitmap bmpToShare = null;

                if (bmpOriginal != null) {
                    // Same-size copy taken before the cache bitmap is recycled and the cache
                    // destroyed, so the bitmap handed on stays usable; if capture returns null
                    // nothing is shared.
                    bmpToShare = Bitmap.createScaledBitmap(bmpOriginal, bmpOriginal.getWidth(), bmpOriginal.getHeight(), false);
                    bmpOriginal.recycle();
                }
                mLtDrawingCache.destroyDrawingCache();
                mLtDrawingCache.setDrawingCacheEnabled(false);

                if (bmpToShare != null) {
                    // The bitmap is passed through the AppStorage singleton rather than the
                    // Intent.
                    AppStorage.getInstance().setProcedureBgr(bmpToShare);
                    startActivity(new Intent(this, ShareActivity.class));
                }
                break;

            case R.id.btn_remove_sticker:
                removeLastSticker();
                updateStickersToolBar();
                GoogleAnalyticsTracker.trackEvent(getApplication(), "RemoveSticker", null, null);
                break;

            case R.id.btn_add_sticker:
                Intent intent = new Intent(this, StickersActivity.class);
                startActivityForResult(intent, REQUEST_CODE_TAKE_STICKER);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_TAKE_STICKER:
                // A sticker is added only on RESULT_OK with extras present; a cancelled pick
                // changes nothing.
                if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                    Sticker sticker = data.getParcelableExtra(EXTRA_KEY_STICKER);
                    addSticker(sticker);
                    updateStickersToolBar();
                }
                break;
        }
    }

    /**
     * With no current camera, returns the first one that is not front-facing. Otherwise it returns
     * the entry after the current one in iteration order. If neither is found, it falls back to
     * the first camera, and it returns null only when there are no cameras. Example with [back,
     * front] and current back: index 0 matches, so curCamIndex is 0 but 0 > 0 fails; index 1
     * passes and front is returned. With current front, nothing follows it, so back is returned.
     */
    @Nullable
    private CameraInfo getNextAvailableCamera(@Nullable CameraInfo currentCameraInfo, @NonNull CameraLiveView liveView) {
        CameraInfo nextCamInfo = null;
        Collection<CameraInfo> cameras = liveView.getAvailableCameras();
        if (cameras.size() > 0) {
            int index = 0;
            int curCamIndex = -1;
            for (CameraInfo info : cameras) {
                // The match is recorded before the index check in the same pass, so the current
                // camera itself is never picked, only a later one.
                if (info.equals(currentCameraInfo)) {
                    curCamIndex = index;
                }

                if (currentCameraInfo == null) {
                    if (!info.isFrontFacingCamera()) {
                        nextCamInfo = info;
                        break;
                    }
                } else {
                    if (curCamIndex != -1) {
                        if (index > curCamIndex) {
                            nextCamInfo = info;
                            break;
                        }
                    }
                }
                index++;
            }
            if (nextCamInfo == null) {
                nextCamInfo = cameras.iterator().next();
            }
        }
        return nextCamInfo;
    }

    private void openCamera() {
        // On first open, or after a restore with no saved camera, defaults to a rear camera where
        // one exists.
        if (mCurrentCameraInfo == null) {
            mCurrentCameraInfo = getNextAvailableCamera(null, mPreview);
        }
        mPreview.startCamera(mCurrentCameraInfo);
    }

    private void closeCamera() {
        if (mPreview != null) {
            mPreview.stopCamera();
            mPreview.destroyDrawingCache();
        }
    }

    /**
     * With a bitmap, resets the view's transform, picks crop for camera shots and fit for gallery
     * images, and attaches a fresh pan/zoom listener. With null, hides the photo and its
     * background, detaches touch handling and brings the live preview back: it reopens the camera
     * if there is no controller, as after the gallery path closed it, and otherwise resumes the
     * display.
     */
    private void updatePicture(@Nullable Bitmap bmp, boolean isFromCamera) {
        if (bmp != null) {
            if (mIvLastPictureInitialParams == null) {
                mIvLastPictureInitialParams = new TransformParams(mIvLastPicture);
            } else {
                mIvLastPictureInitialParams.applyToView(mIvLastPicture);
            }
            mIvLastPicture.setScaleType(isFromCamera ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
            mIvLastPicture.setImageBitmap(bmp);
            mIvLastPictureBgr.setVisibility(View.VISIBLE);
            MultiTouchListener touchListener = new MultiTouchListener();
            touchListener.setMinimumScale(MIN_SCALE);
            touchListener.setMaximumScale(MAX_SCALE);
            mIvLastPicture.setOnTouchListener(touchListener);
        } else {
            mIvLastPictureBgr.setVisibility(View.GONE);
            mIvLastPicture.setImageResource(0);
            mIvLastPicture.setOnTouchListener(null);
            if (mPreview.getController() == null) {
                openCamera();
            } else {
                mPreview.resumeDisplay();
            }
        }
    }

    /**
     * Exactly one of the two toolbars is visible after each call: preview tools when true, edit
     * tools when false.
     */
    private void showPreviewToolBar(boolean isShow) {
        mLtToolBarPreview.setVisibility(isShow ? View.VISIBLE : View.GONE);
        mLtToolBarEdit.setVisibility(isShow ? View.GONE : View.VISIBLE);
    }

    private void updateStickersToolBar() {
        if (mStickers.size() > 0) {
            mBtnRemoveLastSticker.setVisibility(View.VISIBLE);
            mIvLastSticker.setVisibility(View.VISIBLE);
            // The thumbnail always shows the top of the stack, the sticker that the remove button
            // would delete.
            Glide.with(this)
                    .load(mStickers.peek().getImageResId())
                    .into(mIvLastSticker);
        } else {
            mBtnRemoveLastSticker.setVisibility(View.GONE);
            mIvLastSticker.setVisibility(View.GONE);
            mIvLastSticker.setImageResource(0);
        }
    }

    /**
     * One instance is shared by all sticker views, so a single pointer id is tracked across them.
     * The first ACTION_DOWN raises the touched sticker, and the id is cleared on up or cancel. It
     * returns false in every case, never marking the event as consumed.
     */
    private View.OnTouchListener mStickerViewsTouchListener = new View.OnTouchListener() {
        int mActivePointerId = MotionEvent.INVALID_POINTER_ID;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (mActivePointerId == MotionEvent.INVALID_POINTER_ID) {
                        mActivePointerId = event.getPointerId(0);
                        bringToFront(v);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    mActivePointerId = MotionEvent.INVALID_POINTER_ID;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    mActivePointerId = MotionEvent.INVALID_POINTER_ID;
                    break;
            }
            return false;
        }

    };

    /**
     * A null sticker is ignored. The view is centered at wrap-content size and starts at scale
     * 0.25 times 3, which is 0.75. Pushing first and then inserting at size minus one places the
     * view at the same index as its stack entry, which bringToFront and removeLastSticker rely on.
     */
    private void addSticker(Sticker sticker) {
        if (sticker != null) {
            ImageView stickerView = new ImageView(this);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            stickerView.setLayoutParams(lp);
            stickerView.setImageResource(sticker.getImageResId());
            final MultiTouchListener touchListener = new MultiTouchListener();
            touchListener.setOnTouchListener(mStickerViewsTouchListener);
            touchListener.setMinimumScale(MIN_SCALE);
            touchListener.setMaximumScale(MAX_SCALE);
            stickerView.setOnTouchListener(touchListener);
            stickerView.setScaleX(touchListener.getMinimumScale() * 3);
            stickerView.setScaleY(touchListener.getMinimumScale() * 3);
            mStickers.push(sticker);
            mLtStickersContainer.addView(stickerView, mStickers.size() - 1);
        }
    }

    /**
     * Does nothing when empty; otherwise removes the last child and pops its matching entry,
     * keeping the two orders aligned.
     */
    private void removeLastSticker() {
        if (mStickers.size() > 0) {
            mLtStickersContainer.removeViewAt(mStickers.size() - 1);
            mStickers.pop();
        }
    }

    /**
     * Moves a sticker to the top of both the stack and the container, unless it is already the
     * last child. Example: with A, B, C, touching A at index 0 gives stack B, C, A and children B,
     * C, A, and the thumbnail switches to A.
     */
    private void bringToFront(View stickerView) {
        if (stickerView.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) stickerView.getParent();
            View topView = parent.getChildAt(parent.getChildCount() - 1);
            if (topView != stickerView) {
                final int curStickerIndex = parent.indexOfChild(stickerView);
                Sticker curSticker = mStickers.remove(curStickerIndex);
                mStickers.push(curSticker);
                parent.removeViewAt(curStickerIndex);
                parent.addView(stickerView);
                updateStickersToolBar();
            }
        }
    }

    /**
     * Snapshot of a view's translation, scale and rotation, used to restore the photo view's
     * starting transform.
     */
    private class TransformParams {
        public float translationX;
        public float translationY;
        public float scaleX;
        public float scaleY;
        public float rotation;

        public TransformParams(@NonNull View view) {
            translationX = view.getTranslationX();
            translationY = view.getTranslationY();
            scaleX = view.getScaleX();
            scaleY = view.getScaleY();
            rotation = view.getRotation();
        }

        public void applyToView(@NonNull View view) {
            view.setScaleX(scaleX);
            view.setScaleY(scaleY);
            view.setTranslationX(translationX);
            view.setTranslationY(translationY);
            view.setRotation(rotation);
        }
    }

}
