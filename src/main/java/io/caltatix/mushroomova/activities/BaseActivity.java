/*
 * Base activity shared by the screens: it installs a process-wide uncaught exception handler,
 * builds the views once on the first onStart, and tracks whether the screen is paused. It wraps
 * starting, finishing and going back with slide or fade transitions chosen by target class, routes
 * gallery picks and permission results to callbacks registered earlier, and offers toast, error
 * dialog, toolbar and fragment helpers. Subclasses must call setContentView in onCreate, because
 * initViews looks views up as soon as onStart runs.
 */
package io.caltatix.mushroomova.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import io.caltatix.mushroomova.R;
import io.caltatix.mushroomova.utils.CustomExceptionHandler;
import io.caltatix.mushroomova.utils.PermissionsInitializer;
import io.caltatix.mushroomova.utils.Utils;

public class BaseActivity extends AppCompatActivity {

    /**
     * Request code for the gallery picker; its result is handled here in onActivityResult.
     */
    private static final int REQUEST_CODE_TAKE_GALLERY_IMAGE = 0x101;

    /**
     * Request code for picking a sticker; subclasses handle its result, read from the intent under
     * EXTRA_KEY_STICKER.
     */
    protected static final int REQUEST_CODE_TAKE_STICKER = 0x1101;
    public static final String EXTRA_KEY_STICKER = "extra_key_sticker";

    public interface TakeImageListener {
        void onImageTook(Uri imageContent);
    }

    protected Toolbar mToolBar;

    /**
     * Guards initViews so it runs on the first onStart only, not on each return from the
     * background.
     */
    private boolean isInitialized = false;

    /**
     * True from onPause or onStop until the next onResume or onStart.
     */
    private boolean isPaused = false;

    private AlertDialog mErrorDialog;
    private Toast mToast;

    /**
     * Receiver of the next gallery result; replaced on each takeGalleryImage call and not cleared
     * after use.
     */
    private TakeImageListener mTakeImageListener;

    private PermissionsInitializer mPermissionsInitializer = new PermissionsInitializer();

    /**
     * Set once the camera permissions are refused, so that onResume does not ask again and again.
     */
    private boolean isCameraPermissionRefused = false;

    /**
     * Shared by every toolbar back button; it goes through onBackPressed so the back transition
     * runs too.
     */
    protected View.OnClickListener mToolBarBtnOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_toolbar_back:
                    onBackPressed();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the default uncaught exception handler for the whole process each time any
        // screen is created.
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
    }

    @Override
    protected void onStart() {
        super.onStart();
        isPaused = false;
        // initViews runs here rather than in onCreate, after the subclass has set its content
        // view.
        if (!isInitialized) {
            isInitialized = true;
            initViews();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        isPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }

    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
        // Stays false if the normal dispatch throws; the exception is dropped and the keyboard
        // check still runs.
        boolean ret = false;

        // Focus is read before dispatch: the keyboard check applies only if an EditText had focus
        // when the touch arrived.
        View view = getCurrentFocus();

        try {
            ret = super.dispatchTouchEvent(ev);
        } catch (Exception ignored) {
        }

        // Hides the keyboard when a finger lifts outside the focused view's bounds. The raw screen
        // point is moved into the parent's coordinates: with the view at screen x 100, left 20 and
        // a raw x of 150, x = 150 + 20 - 100 = 70, which is compared with left and right.
        if (view instanceof EditText) {
            View w = getCurrentFocus();
            int scrcoords[] = new int[2];
            if (w != null) {
                w.getLocationOnScreen(scrcoords);
                float x = ev.getRawX() + w.getLeft() - scrcoords[0];
                float y = ev.getRawY() + w.getTop() - scrcoords[1];
                if (ev.getAction() == MotionEvent.ACTION_UP && (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w.getBottom())) {
                    Utils.hideKeyboard(this);
                }
            }
        }

        return ret;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_TAKE_GALLERY_IMAGE:
                // Forwarded only when the picker succeeded and returned a content Uri; cancelled
                // picks reach no one.
                if (resultCode == RESULT_OK && mTakeImageListener != null && data != null && data.getData() != null) {
                    mTakeImageListener.onImageTook(data.getData());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // overridePendingTransition takes effect only when called right after starting or
        // finishing, hence this order.
        startActivityAnimation(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
        super.startActivityForResult(intent, requestCode, options);
        startActivityAnimation(intent);
    }

    @Override
    public void finish() {
        super.finish();
        finishAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Runs the reverse of the transition used to open this screen, after the default back
        // handling.
        super.onBackPressed();
        onBackAnimation();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The initializer matches the request code to the callback given in requestPermissions.
        mPermissionsInitializer.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Asks for the camera and for saving into Pictures, and runs onGranted once both are granted.
     */
    protected void requestCameraPermissions(final Runnable onGranted) {
        // Once the user refuses, later calls ask nothing and onGranted never runs for the rest of
        // this activity's life.
        if (!isCameraPermissionRefused) {
            mPermissionsInitializer.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new PermissionsInitializer.RequestPermissionsCallback() {
                        @Override
                        public void onRequestPermissionsResult(boolean permissionGranted) {
                            // The flag is written on every answer, so a later grant would clear
                            // it.
                            isCameraPermissionRefused = !permissionGranted;
                            if (permissionGranted) {
                                onGranted.run();
                            }
                        }
                    });
        }
    }

    /**
     * Called once from the first onStart; subclasses override it to bind their views and should
     * call this first to set up the toolbar.
     */
    protected void initViews() {
        setupToolBarIfNeed(0);
    }

    /**
     * Uses the toolbar with id toolbar if the layout has one. A positive layout id replaces the
     * toolbar's children with that inflated layout; 0 keeps them. The back button and title are
     * then looked up inside the toolbar, so both are optional.
     */
    protected void setupToolBarIfNeed(int toolBarLayoutId) {
        mToolBar = (Toolbar) findViewById(R.id.toolbar);
        if (mToolBar != null) {
            setSupportActionBar(mToolBar);
            if (toolBarLayoutId > 0) {
                View toolBarVew = LayoutInflater.from(this).inflate(toolBarLayoutId, null);
                if (toolBarVew != null) {
                    mToolBar.removeAllViews();
                    mToolBar.addView(toolBarVew);
                }
            }

            View btn = mToolBar.findViewById(R.id.btn_toolbar_back);
            if (btn != null) {
                btn.setOnClickListener(mToolBarBtnOnClickListener);
            }

            TextView title = (TextView) mToolBar.findViewById(R.id.tv_toolbar_title);
            if (title != null) {
                title.setText(getTitle());
            }
        }
    }

    /**
     * Only StickersActivity (slides in from the right) and ShareActivity (fades in over a held
     * screen) get custom transitions; any other target keeps the system default.
     */
    private void startActivityAnimation(Intent intent) {
        if (intent != null && intent.getComponent() != null && intent.getComponent().getClassName() != null) {
            String targetClassName = intent.getComponent().getClassName();
            if (targetClassName.equals(StickersActivity.class.getName())) {
                overridePendingTransition(R.anim.push_from_right_to_left, R.anim.push_from_left_to_out_left);
            } else if (targetClassName.equals(ShareActivity.class.getName())) {
                overridePendingTransition(R.anim.fade_in, R.anim.hold);
            }
        }
    }

    /**
     * Mirrors startActivityAnimation: the sticker screen slides back out to the right, the share
     * screen fades out.
     */
    private void onBackAnimation() {
        if (this instanceof StickersActivity) {
            overridePendingTransition(R.anim.push_from_out_left_to_left, R.anim.push_from_left_to_right);
        } else if (this instanceof ShareActivity) {
            overridePendingTransition(R.anim.hold, R.anim.fade_out);
        }
    }

    /**
     * Same pairs as onBackAnimation, so closing with finish looks like closing with back.
     */
    private void finishAnimation() {
        if (this instanceof StickersActivity) {
            overridePendingTransition(R.anim.push_from_out_left_to_left, R.anim.push_from_left_to_right);
        } else if (this instanceof ShareActivity) {
            overridePendingTransition(R.anim.hold, R.anim.fade_out);
        }
    }

    public void setToolBarTitle(String title) {
        if (mToolBar != null) {
            final TextView tvTitle = (TextView) mToolBar.findViewById(R.id.tv_toolbar_title);
            if (tvTitle != null) {
                // Posting runs the update on the UI thread after pending work, so callers need not
                // be on that thread; null is shown as an empty title.
                tvTitle.post(new Runnable() {
                    @Override
                    public void run() {
                        tvTitle.setText(title == null ? "" : title);
                    }
                });
            }
        }
    }

    public void showToast(String message) {
        // Cancelling the previous toast makes rapid messages replace each other instead of
        // queuing.
        if (mToast != null) {
            mToast.cancel();
        }

        mToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        mToast.show();
    }

    public void showErrorDialog(String message) {
        // At most one error dialog is visible: an open one is dismissed before the new one is
        // built.
        if (mErrorDialog != null && mErrorDialog.isShowing()) {
            mErrorDialog.dismiss();
        }
        // Not cancelable, so only the close button dismisses it.
        mErrorDialog = new AlertDialog.Builder(this, R.style.AlertDialogStyle)
                .setCancelable(false)
                .setMessage(message)
                .setNeutralButton(R.string.dlg_btn_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mErrorDialog.dismiss();
                    }
                })
                .create();
        // Showing a dialog on a finishing activity can fail, so it is built but not shown then.
        if (!isFinishing()) {
            mErrorDialog.show();
        }
    }

    /**
     * The listener is stored first; the picked image arrives later through onActivityResult.
     */
    public void takeGalleryImage(TakeImageListener takeImageListener) {
        mTakeImageListener = takeImageListener;
        Utils.choosePicture(this, REQUEST_CODE_TAKE_GALLERY_IMAGE);
    }

    public void switchToFragment(Fragment f, int containerId) {
        // Defaults: replace the container's content, no back stack, default open transition.
        switchToFragment(f, containerId, false, true, true, -1, -1);
    }

    public void switchToFragment(Fragment f, int containerId, boolean addToBackStack, boolean replaceOld) {
        switchToFragment(f, containerId, addToBackStack, replaceOld, true, -1, -1);
    }

    public void switchToFragment(Fragment f, int containerId, boolean addToBackStack, boolean replaceOld, boolean useAnimation, int idEnterAnim, int idExitAnim) {
        if (f != null) {
            // Fragments are tagged with their simple class name, so this finds any fragment of the
            // same class, whatever its container.
            Fragment oldFrag = getSupportFragmentManager().findFragmentByTag(f.getClass().getSimpleName());
            // Same class already added with equal arguments: no transaction, its onPause and
            // onResume are called directly to refresh it.
            if (oldFrag != null && oldFrag.isAdded() && Utils.equalBundles(oldFrag.getArguments(), f.getArguments())) {
                oldFrag.onPause();
                oldFrag.onResume();
            } else {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                if (replaceOld)
                    ft.replace(containerId, f, f.getClass().getSimpleName());
                else
                    ft.add(containerId, f, f.getClass().getSimpleName());

                if (addToBackStack)
                    ft.addToBackStack(null);
                if (useAnimation) {
                    if (idEnterAnim != -1 && idExitAnim != -1) {
                        if (addToBackStack) {
                            // With a back stack, the same animations are also used when the entry
                            // is popped.
                            ft.setCustomAnimations(idEnterAnim, idExitAnim, idEnterAnim, idExitAnim);
                        } else {
                            ft.setCustomAnimations(idEnterAnim, idExitAnim);
                        }
                    } else {
                        // With -1 for either animation id, the standard open transition is used
                        // instead.
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    }
                }
                // Allowing state loss lets the switch go through after the state is saved, where
                // commit would throw; the change may then be lost on restore.
                ft.commitAllowingStateLoss();
            }
        }
    }

    public void removeFragment(int containerId) {
        // Removes whatever fragment sits in the container now; with none, nothing happens.
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(containerId);
        if (currentFragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .remove(currentFragment)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                    .commitAllowingStateLoss();
        }
    }

    public boolean isPaused() {
        return isPaused;
    }

    @Nullable
    public Toolbar getToolBar() {
        return mToolBar;
    }
}
