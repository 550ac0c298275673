/*
 * Exercises BaseActivity's shared helpers on a bare BaseActivity whose content is replaced by one
 * FrameLayout with a fixed id. The tests cover fragment switching and removal in that container,
 * error dialogs and toasts that displace earlier ones, the toolbar title, and hiding the keyboard
 * on a tap outside the focused field. Counting fragments log their pauses and resumes, which lets
 * a test tell a fragment that was kept from one that was replaced.
 */
package io.caltatix.mushroomova.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.caltatix.mushroomova.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /**
     * Id of the hand-made container; fragments are both placed and looked up by it.
     */
    private static final int ID = 0x7f0a9999;

    public static class Counting extends Fragment {
        /**
         * Grows by "p" on each pause and "r" on each resume, in call order.
         */
        String log = "";

        @Override
        public void onPause() {
            super.onPause();
            log += "p";
        }

        @Override
        public void onResume() {
            super.onResume();
            log += "r";
        }
    }

    private static BaseActivity activity() {
        // setup runs the activity to resumed first; only then is the content swapped for the bare
        // container.
        BaseActivity a = Robolectric.buildActivity(BaseActivity.class).setup().get();
        FrameLayout root = new FrameLayout(a);
        root.setId(ID);
        a.setContentView(root);
        return a;
    }

    /**
     * Fragments made with the same arg carry equal argument bundles, which is what the switch test
     * varies.
     */
    private static Counting fragment(String arg) {
        Counting f = new Counting();
        Bundle args = new Bundle();
        args.putString("k", arg);
        f.setArguments(args);
        return f;
    }

    @Test // fragment switching
    public void switchesFragments() {
        BaseActivity a = activity();
        FragmentManager fm = a.getSupportFragmentManager();
        Counting first = fragment("a");
        a.switchToFragment(first, ID);
        idleMainLooper();
        // The log is snapshotted after the first switch. A second fragment with equal args then
        // must only pause and resume the first, adding exactly "pr", and must not replace it.
        String log = first.log;
        a.switchToFragment(fragment("a"), ID);
        idleMainLooper();
        assertEquals(log + "pr", first.log);
        Counting other = fragment("b");
        // Different args ("b") do replace the fragment in the container.
        a.switchToFragment(other, ID);
        idleMainLooper();
        assertSame(other, fm.findFragmentById(ID));
        a.removeFragment(ID);
        idleMainLooper();
        assertNull(fm.findFragmentById(ID));
    }

    @Test // one error dialog at a time; a new toast cancels the old
    public void errorDialogAndToast() {
        BaseActivity a = activity();
        a.showErrorDialog("one");
        // getLatestDialog returns the dialog shown most recently, here the one for "one".
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        a.showErrorDialog("two");
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        // Showing a second error closes the first, so only one is ever on screen.
        assertFalse(first.isShowing());
        second.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Dismissal is posted, so the main looper is idled before the check.
        idleMainLooper();
        assertFalse(second.isShowing());
        a.showToast("x");
        ShadowToast toast = shadowOf(ShadowToast.getLatestToast());
        a.showToast("y");
        // The first toast is cancelled as soon as the second is shown.
        assertTrue(toast.isCancelled());
    }

    @Test // toolbar title
    public void toolbarTitle() {
        // StickersActivity is used because its layout has tv_toolbar_title, which the bare
        // container lacks.
        StickersActivity a = Robolectric.buildActivity(StickersActivity.class).setup().get();
        a.setToolBarTitle("Title");
        idleMainLooper();
        assertEquals("Title", ((TextView) a.findViewById(R.id.tv_toolbar_title)).getText().toString());
    }

    @Test // keyboard hidden by a tap outside the focused field
    public void tapOutsideHidesKeyboard() {
        BaseActivity a = activity();
        // The field is 100 by 50 at the container's top-left. The tap at (10,10) falls inside it
        // and the tap at (200,200) outside.
        EditText edit = new EditText(a);
        ((FrameLayout) a.findViewById(ID)).addView(edit, new FrameLayout.LayoutParams(100, 50));
        // Idling lets layout give the field its bounds before taps are hit-tested.
        idleMainLooper();
        shadowOf(a).setCurrentFocus(edit);
        InputMethodManager imm = a.getSystemService(InputMethodManager.class);
        imm.showSoftInput(edit, 0);
        tap(a, 10, 10);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        tap(a, 200, 200);
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    private static void tap(BaseActivity a, float x, float y) {
        // A tap is a DOWN followed by an UP at the same point, 10 ms apart.
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }
}
