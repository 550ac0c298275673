/*
 * Camera screen: the back or front camera previews inside a container, and the shutter captures a
 * JPEG that is decoded, rotated and shown as a movable picture, or the user picks a gallery image
 * instead. Taking or picking an image swaps the preview toolbar for the edit toolbar, where
 * stickers picked on the sticker screen are stacked over the picture and can be removed
 * last-first. Sharing renders the composed layout to a bitmap, parks it in AppStorage and opens
 * the share screen; closing the edit clears the picture and restarts the preview. The camera is
 * opened on resume after permissions are granted and closed on stop.
 */
package io.caltatix.mushroomova.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;

import io.caltatix.mushroomova.AppStorage;
import io.caltatix.mushroomova.R;
import io.caltatix.mushroomova.models.Sticker;
import io.caltatix.mushroomova.ui.views.CameraPreview;
import io.caltatix.mushroomova.ui.views.CameraShutterButton;
import io.caltatix.mushroomova.ui.views.collageviews.MultiTouchListener;
import io.caltatix.mushroomova.utils.BitmapUtils;

import java.io.IOException;
import java.util.Stack;

public class MainActivityV1 extends BaseActivity implements View.OnClickListener, CameraShutterButton.OnShutterButtonListener {

    /**
     * Pinch-zoom limits for the picture and for each sticker.
     */
    private static final float MIN_SCALE = 0.25f;
    private static final float MAX_SCALE = 4.0f;

    private CameraPreview mPreview;
    private LinearLayout mPreviewContainer;

    private ImageView mIvLastPicture;
    /**
     * Transform of the picture view before any gesture, put back when the picture is cleared.
     */
    private TransformParams mIvLastPictureInitialParams;

    private ImageView mIvLastPictureBgr;

    private Camera mCamera;
    /**
     * Stored as a facing constant but passed straight to Camera.open as the camera index; kept
     * across recreation under "cam_id".
     */
    private int mCurrentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;

    private View mLtToolBarPreview;
    private View mLtToolBarEdit;

    private FrameLayout mLtStickersContainer;
    private View mLtDrawingCache;
    private View mBtnRemoveLastSticker;

    private ImageView mIvLastSticker;

    /**
     * Same order as the first children of mLtStickersContainer: sticker i is the view at index i,
     * so the top of the stack is the view at size - 1.
     */
    private Stack<Sticker> mStickers = new Stack<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restored here as well as in onRestoreInstanceState, because onResume can open the
            // camera before the latter runs.
            mCurrentCameraId = savedInstanceState.getInt("cam_id");
        }
        // Must come before onStart, where the base class calls initViews.
        setContentView(R.layout.activity_main_v1);
    }

    @Override
    protected void initViews() {
        super.initViews();

        mPreviewContainer = (LinearLayout) findViewById(R.id.camera_preview);

        CameraShutterButton btnShutter = (CameraShutterButton) findViewById(R.id.btn_shutter);
        btnShutter.setOnShutterButtonListener(this);

        // Created once but attached to the container only when openCamera succeeds.
        mPreview = new CameraPreview(this);
        mPreview.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mIvLastPicture = (ImageView) findViewById(R.id.iv_last_picture);
        // Captured before the user has touched the picture, so it holds the layout's own
        // transform.
        mIvLastPictureInitialParams = new TransformParams(mIvLastPicture);
        mIvLastPictureBgr = (ImageView) findViewById(R.id.iv_last_picture_bgr);

        mIvLastSticker = (ImageView) findViewById(R.id.iv_last_sticker);

        mLtStickersContainer = (FrameLayout) findViewById(R.id.lt_stickers_container);
        mLtDrawingCache = findViewById(R.id.lt_drawing_cache);

        mLtToolBarPreview = findViewById(R.id.lt_preview_tools);
        mLtToolBarPreview.setVisibility(View.VISIBLE);
        mLtToolBarEdit = findViewById(R.id.lt_edit_tools);
        mLtToolBarEdit.setVisibility(View.GONE);

        View btn;

        btn = findViewById(R.id.btn_gallery);
        btn.setOnClickListener(this);

        btn = findViewById(R.id.btn_switch_cam);
        btn.setOnClickListener(this);
        // Switching only makes sense with at least two cameras.
        btn.setEnabled(Camera.getNumberOfCameras() > 1);

        btn = findViewById(R.id.btn_close_edit);
        btn.setOnClickListener(this);

        btn = findViewById(R.id.btn_share);
        btn.setOnClickListener(this);

        mBtnRemoveLastSticker = findViewById(R.id.btn_remove_sticker);
        mBtnRemoveLastSticker.setOnClickListener(this);
        btn = findViewById(R.id.btn_add_sticker);
        btn.setOnClickListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("cam_id", mCurrentCameraId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mCurrentCameraId = savedInstanceState.getInt("cam_id");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opens the camera only when the preview is stopped, and only after both permissions are
        // granted.
        if (mPreview.isStopped()) {
            requestCameraPermissions(new Runnable() {
                @Override
                public void run() {
                    openCamera();
                }
            });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releases the camera whenever the screen is hidden; onResume reopens it.
        closeCamera();
    }

    @Override
    public void onShutterButtonFocus(CameraShutterButton b, boolean pressed) {
        // Half-pressing the shutter asks the preview to autofocus.
        requestCameraFocus();
    }

    @Override
    public void onShutterButtonClick(CameraShutterButton b) {
        // get an image from the camera
        try {
            if (mCamera != null) {
                // Only the JPEG callback does work; with no open camera, or if takePicture throws,
                // nothing changes.
                mCamera.takePicture(mShutterCallback, mRawCallback, mJpegCallback);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_gallery:
                takeGalleryImage(new TakeImageListener() {
                    @Override
                    public void onImageTook(Uri imageContent) {
                        // Gallery images fill the parent rather than the preview size, and the
                        // camera is closed while editing.
                        updatePicture(BitmapUtils.getBitmapRotate(MainActivityV1.this, imageContent, true), false);
                        showPreviewToolBar(false);
                        closeCamera();
                    }
                });
                break;
            case R.id.btn_switch_cam:
                // Toggles between back and front, then reopens with the new id.
                mCurrentCameraId = mCurrentCameraId == Camera.CameraInfo.CAMERA_FACING_BACK ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
                closeCamera();
                openCamera();
                break;
            case R.id.btn_close_edit:
                // Passing null also reopens the camera if it was stopped, for example after a
                // gallery pick.
                updatePicture(null, false);
                showPreviewToolBar(true);
                resetCamera();
                break;
            case R.id.btn_share:
                // The layout holding picture and stickers is rendered into its drawing cache; a
                // bitmap is made from it at the same size before the cache is recycled and
                // destroyed.
                mLtDrawingCache.setDrawingCacheEnabled(true);
                mLtDrawingCache.buildDrawingCache(true);
                Bitmap drawingCache = mLtDrawingCache.getDrawingCache(true);
                Bitmap bmpToShare = null;
                if (drawingCache != null) {
                    bmpToShare = Bitmap.createScaledBitmap(drawingCache, drawingCache.getWidth(), drawingCache.getHeight(), false);
                    drawingCache.recycle();
                }
                mLtDrawingCache.destroyDrawingCache();
                mLtDrawingCache.setDrawingCacheEnabled(false);

                if (bmpToShare != null) {
                    // Handed over through AppStorage rather than the Intent; the share screen
                    // reads it from there.
                    AppStorage.getInstance().setProcedureBgr(bmpToShare);
                    startActivity(new Intent(this, ShareActivity.class));
                }

                break;
            case R.id.btn_remove_sticker:
                removeLastSticker();
                updateStickersToolBar();
                break;
            case R.id.btn_add_sticker:
                startActivityForResult(new Intent(this, StickersActivity.class), BaseActivity.REQUEST_CODE_TAKE_STICKER);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case BaseActivity.REQUEST_CODE_TAKE_STICKER:
                if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                    // The chosen sticker comes back as a Parcelable under EXTRA_KEY_STICKER; a
                    // missing one is ignored by addSticker.
                    addSticker((Sticker) data.getParcelableExtra(BaseActivity.EXTRA_KEY_STICKER));
                    updateStickersToolBar();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles the callbacks for jpeg images.
     */
    private Camera.PictureCallback mJpegCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // The decoded shot is rotated by the preview's result rotation, with the front-camera
            // flag passed along.
            Bitmap lastPicture = BitmapUtils.rotate(
                    BitmapUtils.getBitmap(MainActivityV1.this, data, true),
                    mPreview.getResultPhotoRotation(),
                    mPreview.isFrontCamera());
            // fromCamera sizes the picture view to the preview so the shot lines up with what was
            // on screen.
            updatePicture(lastPicture, true);
            showPreviewToolBar(false);
        }
    };

    /**
     * Handles the callbacks for raw images.
     */
    private Camera.PictureCallback mRawCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
        }
    };

    /**
     * Handles the shutter callbacks.
     */
    private Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
        }
    };

    private void openCamera() {
        int numCams = Camera.getNumberOfCameras();
        try {
            if (numCams > 0) {
                mCamera = Camera.open(mCurrentCameraId);
                // A null camera is turned into an exception so the catch below skips attaching the
                // preview.
                if (mCamera == null) {
                    throw new IOException();
                }
                mPreviewContainer.removeAllViews();
                mPreviewContainer.addView(mPreview);
                // The preview is put back into the container before the camera is handed to it and
                // started.
                mPreviewContainer.addOnLayoutChangeListener(mPreview.getOnLayoutChangeListener());

                mPreview.setCamera(mCamera, mCurrentCameraId);
                mPreview.start();
            }
        } catch (Exception e) {
        }
    }

    private void closeCamera() {
        if (mPreview != null) {
            // Stops the preview and detaches it; the camera object itself is left to the preview.
            mPreview.stop();
            mPreview.destroyDrawingCache();
            mPreviewContainer.removeAllViews();
        }
    }

    /**
     * Restarts the preview without opening the camera again.
     */
    private void resetCamera() {
        if (mPreview != null) {
            mPreview.start();
        }
    }

    private void requestCameraFocus() {
        if (mPreview != null) {
            mPreview.requestAutoFocus();
        }
    }

    /**
     * A non-null bitmap is shown with a fresh pinch, drag and rotate listener and its backdrop
     * visible. Null hides the backdrop, clears the image, restores the initial transform and
     * reopens the camera if it is stopped.
     */
    private void updatePicture(Bitmap bmp, boolean fromCamera) {
        // Size the picture view to the camera preview for camera shots, otherwise fill the parent
        ViewGroup.LayoutParams lp = mIvLastPicture.getLayoutParams();
        // Preview size for camera shots so the shot lines up with the preview; MATCH_PARENT for
        // gallery images and when clearing.
        lp.width = fromCamera ? mPreview.getMeasuredWidth() : ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = fromCamera ? mPreview.getMeasuredHeight() : ViewGroup.LayoutParams.MATCH_PARENT;
        mIvLastPicture.setLayoutParams(lp);

        if (bmp != null) {
            mIvLastPicture.setImageBitmap(bmp);
            mIvLastPictureBgr.setVisibility(View.VISIBLE);
            MultiTouchListener touchListener = new MultiTouchListener();
            touchListener.setMinimumScale(MIN_SCALE);
            touchListener.setMaximumScale(MAX_SCALE);
            mIvLastPicture.setOnTouchListener(touchListener);
        } else {
            mIvLastPictureBgr.setVisibility(View.GONE);
            mIvLastPicture.setImageResource(0);
            mIvLastPictureInitialParams.applyToView(mIvLastPicture);

            if (mPreview.isStopped()) {
                openCamera();
            }
        }
    }

    private void showPreviewToolBar(boolean show) {
        // The two toolbars are exclusive: exactly one of preview or edit tools is visible.
        mLtToolBarPreview.setVisibility(show ? View.VISIBLE : View.GONE);
        mLtToolBarEdit.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private void updateStickersToolBar() {
        // Shows the top sticker as a thumbnail next to the remove button; with no stickers both
        // are hidden.
        if (mStickers.size() > 0) {
            mBtnRemoveLastSticker.setVisibility(View.VISIBLE);
            Glide.with(this)
                    .load(mStickers.peek().getImageResId())
                    .into(mIvLastSticker);
        } else {
            mBtnRemoveLastSticker.setVisibility(View.GONE);
            mIvLastSticker.setImageResource(0);
        }
    }

    private void addSticker(Sticker sticker) {
        if (sticker != null) {
            ImageView stickerView = new ImageView(this);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            // Padding widens the touch area around the sticker image.
            int padding = getResources().getDimensionPixelSize(R.dimen.margin_xxlarge);
            stickerView.setPadding(padding, padding, padding, padding);
            stickerView.setLayoutParams(lp);
            stickerView.setImageResource(sticker.getImageResId());

            MultiTouchListener touchListener = new MultiTouchListener();
            touchListener.setMinimumScale(MIN_SCALE);
            touchListener.setMaximumScale(MAX_SCALE);
            stickerView.setOnTouchListener(touchListener);

            // Stickers start at three times the minimum scale: 0.25 * 3 = 0.75.
            stickerView.setScaleX(touchListener.getMinimumScale() * 3.0f);
            stickerView.setScaleY(touchListener.getMinimumScale() * 3.0f);

            mStickers.push(sticker);
            // Inserted at the stack's last index so stickers keep their order and stay ahead of
            // any other children of the container.
            mLtStickersContainer.addView(stickerView, mStickers.size() - 1);
        }
    }

    private void removeLastSticker() {
        if (mStickers.size() > 0) {
            // The view at size - 1 is the top sticker's, so the view and the stack stay in step.
            mLtStickersContainer.removeViewAt(mStickers.size() - 1);
            mStickers.pop();
        }
    }

    /**
     * Snapshot of a view's translation, scale and rotation that can be written back onto a view
     * later.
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
