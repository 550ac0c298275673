/*
 * Shows the share options for the finished image: a blurred, half-scale copy of the bitmap held in
 * AppStorage fills the background, and six option buttons slide and fade in. Each option button
 * hands the same bitmap to ShareHelper with a callback that hides the progress bar and re-enables
 * the buttons. Leaving through back or the cancel button plays the reverse animation, and the
 * activity finishes only when that animation ends or is cancelled. Results of activities started
 * during sharing are forwarded to ShareHelper. On destroy the bitmap is recycled and AppStorage is
 * asked to clear its stored background.
 */
package io.caltatix.mushroomova.activities;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;

import io.caltatix.mushroomova.AppStorage;
import io.caltatix.mushroomova.R;
import io.caltatix.mushroomova.analytics.GoogleAnalyticsTracker;
import io.caltatix.mushroomova.ui.views.RelativeLayoutFraction;
import io.caltatix.mushroomova.utils.ShareHelper;
import io.caltatix.mushroomova.utils.Utils;

public class ShareActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Image handed to every share target; it is taken from AppStorage in initViews and recycled in
     * onDestroy, so nothing may use it after the activity is destroyed.
     */
    private Bitmap mShareBitmap;
    /**
     * Performs the actual saving and sharing and receives this activity's results through
     * onActivityResult, so the same instance has to live as long as the activity.
     */
    private ShareHelper mShareHelper;

    /**
     * Option buttons whose xFraction property is animated; the show and hide animations and
     * enableButtons call all six directly.
     */
    private RelativeLayoutFraction mBtnSave;
    private RelativeLayoutFraction mBtnMail;
    private RelativeLayoutFraction mBtnFacebook;
    private RelativeLayoutFraction mBtnInstagram;
    private RelativeLayoutFraction mBtnTwitter;
    private RelativeLayoutFraction mBtnVk;
    /**
     * Cancel is a plain View that is left out of enableButtons, so the user can still leave while
     * a share is running; its first layout with a non-zero height also starts the entry animation.
     */
    private View mBtnCancel;
    /**
     * Hidden until a share request starts, then shown until that request's callback arrives.
     */
    private ProgressBar mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share);

        mShareHelper = new ShareHelper(this);

        GoogleAnalyticsTracker.trackScreen(getApplication(), "ShareScreen");

    }

    @Override
    protected void initViews() {
        super.initViews();

        // prepare data
        mShareBitmap = AppStorage.getInstance().getProcedureBgr();
        // Halving both sides leaves a quarter of the pixels to blur, e.g. 1080x1920 becomes
        // 540x960, which is then blurred with 25f into the background image view; filter=false
        // picks nearest-neighbour scaling.
        Utils.setBlurBgr(Bitmap.createScaledBitmap(mShareBitmap, mShareBitmap.getWidth() / 2, mShareBitmap.getHeight() / 2, false),
                findViewById(R.id.iv_blur_bgr), 25f);

        // init views
        mBtnSave = (RelativeLayoutFraction) findViewById(R.id.btn_save);
        // Each button gets its click listener only if the layout defines its id.
        if (mBtnSave != null) {
            mBtnSave.setOnClickListener(this);
        }
        mBtnMail = (RelativeLayoutFraction) findViewById(R.id.btn_mail);
        if (mBtnMail != null) {
            mBtnMail.setOnClickListener(this);
        }
        mBtnFacebook = (RelativeLayoutFraction) findViewById(R.id.btn_facebook);
        if (mBtnFacebook != null) {
            mBtnFacebook.setOnClickListener(this);
        }
        mBtnInstagram = (RelativeLayoutFraction) findViewById(R.id.btn_instagram);
        if (mBtnInstagram != null) {
            mBtnInstagram.setOnClickListener(this);
        }
        mBtnTwitter = (RelativeLayoutFraction) findViewById(R.id.btn_twitter);
        if (mBtnTwitter != null) {
            mBtnTwitter.setOnClickListener(this);
        }
        mBtnVk = (RelativeLayoutFraction) findViewById(R.id.btn_vk);
        if (mBtnVk != null) {
            mBtnVk.setOnClickListener(this);
        }
        mBtnCancel = findViewById(R.id.btn_cancel);
        if (mBtnCancel != null) {
            mBtnCancel.setOnClickListener(this);
        }
        mProgress = (ProgressBar) findViewById(R.id.pb);
        if (mProgress != null) {
            // Starts hidden and becomes visible only while a share request is pending.
            mProgress.setVisibility(View.GONE);
        }

        // Only registers the entry animation; it actually runs after a layout pass has given the
        // cancel button a height.
        animateButtons(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result, whatever its requestCode, is passed on to ShareHelper.
        mShareHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The bitmap is recycled first, then AppStorage is asked to drop its stored background.
        clearBitmap(mShareBitmap);
        AppStorage.getInstance().clearProcedureBgr();
    }

    @Override
    public void onBackPressed() {
        // Back does not finish right away: the hide animation calls finish() when it ends or is
        // cancelled.
        animateButtons(false);
    }

    @Override
    public void onClick(View v) {
        // Each share case follows one pattern: do nothing without a bitmap, show progress and
        // disable the six option buttons so a second request cannot start while one is pending,
        // then undo both in the callback and log an analytics event only on success.
        switch (v.getId()) {
            case R.id.btn_save:
                if (mShareBitmap != null) {
                    mProgress.setVisibility(View.VISIBLE);
                    enableButtons(false);
                    // The true flag goes to ShareHelper unchanged; Save is the only case that also
                    // shows a success toast.
                    mShareHelper.saveImage(mShareBitmap, true, new ShareHelper.ShareResultListener() {
                        @Override
                        public void onShareResult(boolean success) {
                            if (mProgress != null) {
                                mProgress.setVisibility(View.GONE);
                                enableButtons(true);
                                // On failure the buttons and progress bar are restored, but no
                                // toast or event is produced.
                                if (success) {
                                    showToast(getString(R.string.toast_success));
                                    GoogleAnalyticsTracker.trackEvent(getApplication(), "Share", "SaveToAlbum", null);
                                }
                            }
                        }
                    });
                }
                break;
            case R.id.btn_mail:
                if (mShareBitmap != null) {
                    mProgress.setVisibility(View.VISIBLE);
                    enableButtons(false);
                    mShareHelper.shareWithEmail(mShareBitmap, new ShareHelper.ShareResultListener() {
                        @Override
                        public void onShareResult(boolean success) {
                            if (mProgress != null) {
                                mProgress.setVisibility(View.GONE);
                                enableButtons(true);
                                if (success) {
                                    GoogleAnalyticsTracker.trackEvent(getApplication(), "Share", "Email", null);
                                }
                            }
                        }
                    });
                }
                break;
            case R.id.btn_facebook:
                if (mShareBitmap != null) {
                    mProgress.setVisibility(View.VISIBLE);
                    enableButtons(false);
                    mShareHelper.shareWithFacebook(mShareBitmap, new ShareHelper.ShareResultListener() {
                        @Override
                        public void onShareResult(boolean success) {
                            if (mProgress != null) {
                                mProgress.setVisibility(View.GONE);
                                enableButtons(true);
                                if (success) {
                                    GoogleAnalyticsTracker.trackEvent(getApplication(), "Share", "Facebook", null);
                                }
                            }
                        }
                    });
                }
                break;
            case R.id.btn_instagram:
                if (mShareBitmap != null) {
                    mProgress.setVisibility(View.VISIBLE);
                    enableButtons(false);
                    mShareHelper.shareWithInstagram(mShareBitmap, new ShareHelper.ShareResultListener() {
                        @Override
                        public void onShareResult(boolean success) {
                            if (mProgress != null) {
                                mProgress.setVisibility(View.GONE);
                                enableButtons(true);
                                if (success) {
                                    GoogleAnalyticsTracker.trackEvent(getApplication(), "Share", "Instagram", null);
                                }
                            }
                        }
                    });
                }
                break;
            case R.id.btn_twitter:
                if (mShareBitmap != null) {
                    mProgress.setVisibility(View.VISIBLE);
                    enableButtons(false);
                    mShareHelper.shareWithTwitter(mShareBitmap, new ShareHelper.ShareResultListener() {
                        @Override
                        public void onShareResult(boolean success) {
                            if (mProgress != null) {
                                mProgress.setVisibility(View.GONE);
                                enableButtons(true);
                                if (success) {
                                    GoogleAnalyticsTracker.trackEvent(getApplication(), "Share", "Twitter", null);
                                }
                            }
                        }
                    });
                }
                break;
            case R.id.btn_vk:
                if (mShareBitmap != null) {
                    mProgress.setVisibility(View.VISIBLE);
                    enableButtons(false);
                    mShareHelper.shareWithVk(mShareBitmap, new ShareHelper.ShareResultListener() {
                        @Override
                        public void onShareResult(boolean success) {
                            if (mProgress != null) {
                                mProgress.setVisibility(View.GONE);
                                enableButtons(true);
                                if (success) {
                                    GoogleAnalyticsTracker.trackEvent(getApplication(), "Share", "VK", null);
                                }
                            }
                        }
                    });
                }
                break;
            case R.id.btn_cancel:
                // Cancel reuses the back path, so it also plays the exit animation before
                // finishing.
                onBackPressed();
                break;
        }
    }

    /**
     * Builds one AnimatorSet per button, each pairing an xFraction slide with an alpha fade, and
     * plays them together; AnimatorSet.setDuration applies to each child, so every row starts at
     * the same moment but runs for its own time.
     */
    private void animateButtons(boolean show) {
        final AnimatorSet btnSaveAnim = new AnimatorSet();
        final AnimatorSet btnMailAnim = new AnimatorSet();
        final AnimatorSet btnFacebookAnim = new AnimatorSet();
        final AnimatorSet btnInstagramAnim = new AnimatorSet();
        final AnimatorSet btnTwitterAnim = new AnimatorSet();
        final AnimatorSet btnVkAnim = new AnimatorSet();

        if (show) {
            // Only Save and Mail are moved to their start offsets before layout; the other buttons
            // take their start values when their animators start.
            mBtnSave.setXFraction(-1f);
            mBtnMail.setXFraction(1f);
            // Waits for a global layout in which the cancel button has been measured, so the slide
            // starts after the screen has real sizes.
            mBtnCancel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Layout passes with zero height are ignored, and the listener stays
                    // registered until a measured pass arrives.
                    if (mBtnCancel.getHeight() > 0) {
                        // Removed on the first measured pass so the entry animation runs only
                        // once; Utils.hasJellyBean selects which of the two removal methods to
                        // call.
                        if (Utils.hasJellyBean()) {
                            mBtnCancel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            mBtnCancel.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                        // Save and Mail take 600 ms, Facebook and Instagram 400 ms, Twitter and VK
                        // 200 ms, so the shorter rows settle first: Twitter is in place at 200 ms
                        // while Save moves until 600 ms. Save, Facebook and Twitter slide from -1
                        // and Mail, Instagram and VK from +1, all to 0, while fading from 0 to 1
                        // alpha.
                        btnSaveAnim.setDuration(600)
                                .play(ObjectAnimator.ofFloat(mBtnSave, "xFraction", -1f, 0f))
                                .with(ObjectAnimator.ofFloat(mBtnSave, "alpha", 0f, 1f));
                        btnMailAnim.setDuration(600)
                                .play(ObjectAnimator.ofFloat(mBtnMail, "xFraction", 1f, 0f))
                                .with(ObjectAnimator.ofFloat(mBtnMail, "alpha", 0f, 1f));
                        btnFacebookAnim.setDuration(400)
                                .play(ObjectAnimator.ofFloat(mBtnFacebook, "xFraction", -1f, 0f))
                                .with(ObjectAnimator.ofFloat(mBtnFacebook, "alpha", 0f, 1f));
                        btnInstagramAnim.setDuration(400)
                                .play(ObjectAnimator.ofFloat(mBtnInstagram, "xFraction", 1f, 0f))
                                .with(ObjectAnimator.ofFloat(mBtnInstagram, "alpha", 0f, 1f));
                        btnTwitterAnim.setDuration(200)
                                .play(ObjectAnimator.ofFloat(mBtnTwitter, "xFraction", -1f, 0f))
                                .with(ObjectAnimator.ofFloat(mBtnTwitter, "alpha", 0f, 1f));
                        btnVkAnim.setDuration(200)
                                .play(ObjectAnimator.ofFloat(mBtnVk, "xFraction", 1f, 0f))
                                .with(ObjectAnimator.ofFloat(mBtnVk, "alpha", 0f, 1f));
                        AnimatorSet commonSet = new AnimatorSet();
                        // AnimatorSet.setInterpolator hands the decelerate curve to every child
                        // animation, easing each button into place.
                        commonSet.setInterpolator(new DecelerateInterpolator());
                        commonSet.playTogether(btnSaveAnim, btnMailAnim, btnFacebookAnim, btnInstagramAnim, btnTwitterAnim, btnVkAnim);
                        commonSet.start();
                    }
                }
            });

        } else {
            // Exit mirrors the entry at half the durations (300, 200, 100 ms), moving each button
            // from 0 back to its -1 or +1 side and fading alpha from 1 to 0.
            btnSaveAnim.setDuration(300).play(ObjectAnimator.ofFloat(mBtnSave, "xFraction", 0f, -1f))
                    .with(ObjectAnimator.ofFloat(mBtnSave, "alpha", 1f, 0f));
            btnMailAnim.setDuration(300).play(ObjectAnimator.ofFloat(mBtnMail, "xFraction", 0f, 1f))
                    .with(ObjectAnimator.ofFloat(mBtnMail, "alpha", 1f, 0f));
            btnFacebookAnim.setDuration(200).play(ObjectAnimator.ofFloat(mBtnFacebook, "xFraction", 0f, -1f))
                    .with(ObjectAnimator.ofFloat(mBtnFacebook, "alpha", 1f, 0f));
            btnInstagramAnim.setDuration(200).play(ObjectAnimator.ofFloat(mBtnInstagram, "xFraction", 0f, 1f))
                    .with(ObjectAnimator.ofFloat(mBtnInstagram, "alpha", 1f, 0f));
            btnTwitterAnim.setDuration(100).play(ObjectAnimator.ofFloat(mBtnTwitter, "xFraction", 0f, -1f))
                    .with(ObjectAnimator.ofFloat(mBtnTwitter, "alpha", 1f, 0f));
            btnVkAnim.setDuration(100).play(ObjectAnimator.ofFloat(mBtnVk, "xFraction", 0f, 1f))
                    .with(ObjectAnimator.ofFloat(mBtnVk, "alpha", 1f, 0f));
            AnimatorSet commonSet = new AnimatorSet();
            // The accelerate curve makes the buttons speed up as they leave.
            commonSet.setInterpolator(new AccelerateInterpolator());
            commonSet.playTogether(btnSaveAnim, btnMailAnim, btnFacebookAnim, btnInstagramAnim, btnTwitterAnim, btnVkAnim);
            // The activity stays open until the whole set is done, 300 ms for the slowest rows; a
            // cancelled set also finishes, so the screen cannot be left without buttons.
            commonSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    finish();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    finish();
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            commonSet.start();
        }
    }

    /**
     * Cancel and the progress bar are not touched, so leaving stays possible during a pending
     * share.
     */
    private void enableButtons(boolean enabled) {
        mBtnSave.setEnabled(enabled);
        mBtnMail.setEnabled(enabled);
        mBtnFacebook.setEnabled(enabled);
        mBtnInstagram.setEnabled(enabled);
        mBtnTwitter.setEnabled(enabled);
        mBtnVk.setEnabled(enabled);
    }

    /**
     * Skips null or already recycled bitmaps and swallows any exception, so onDestroy always goes
     * on to clear AppStorage.
     */
    private void clearBitmap(Bitmap bmp) {
        try {
            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
            }
        } catch (Exception e) {
            // ignored
        }
    }

}
