/*
 * Robolectric tests that feed synthetic MotionEvents to a MultiTouchListener on a plain View and
 * check the translation, scale and rotation it writes back to that view. Every event goes through
 * touch, which numbers pointers by their position in the argument list. Event order matters: a
 * drag starts with ACTION_DOWN, and a pinch needs ACTION_POINTER_DOWN before its moves.
 */
package io.caltatix.mushroomova.ui.views.collageviews;

import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MultiTouchListenerTest {
    private final View view = new View(RuntimeEnvironment.getApplication());
    private final MultiTouchListener listener = new MultiTouchListener();

    // One finger drags; a drag restarts without a jump after the fingers change; chained listener sees all.
    @Test
    public void dragMovesView() {
        List<Integer> seen = new ArrayList<>();
        // ArrayList.add returns true, so "&& false" records each action and still makes the
        // chained listener return false every time.
        listener.setOnTouchListener((v, e) -> seen.add(e.getActionMasked()) && false);
        assertTrue(touch(MotionEvent.ACTION_DOWN, 10, 10));
        // From (10,10) to (25,5) to (30,20) the total move is 20 across and 10 down, which the
        // next asserts check.
        touch(MotionEvent.ACTION_MOVE, 25, 5);
        touch(MotionEvent.ACTION_MOVE, 30, 20);
        assertEquals(20, view.getTranslationX(), 0.01);
        assertEquals(10, view.getTranslationY(), 0.01);
        touch(MotionEvent.ACTION_POINTER_DOWN, 30, 20, 130, 20);
        touch(MotionEvent.ACTION_POINTER_UP, 30, 20, 130, 20);
        // After the second finger lifts, the first move only sets a new start point, so X stays at
        // 20; the move to 140 then adds 10, giving 30.
        touch(MotionEvent.ACTION_MOVE, 130, 20);
        assertEquals(20, view.getTranslationX(), 0.01);
        touch(MotionEvent.ACTION_MOVE, 140, 20);
        assertEquals(30, view.getTranslationX(), 0.01);
        // Seven events reached the chained listener: down, two moves, pointer down, pointer up and
        // two moves; index 3 is the pointer down.
        assertEquals(7, seen.size());
        assertEquals(MotionEvent.ACTION_POINTER_DOWN, (int) seen.get(3));
    }

    // Two fingers scale within the limits and turn the view; coordinates are view-local, as a view gets them.
    @Test
    public void pinchScalesAndTurnRotates() {
        listener.setMinimumScale(0.5f);
        listener.setMaximumScale(2f);
        touch(MotionEvent.ACTION_DOWN, 0, 0);
        touch(MotionEvent.ACTION_POINTER_DOWN, 0, 0, 100, 0);
        // The span grows from 100 to 150, so the scale becomes 1.5.
        touch(MotionEvent.ACTION_MOVE, 0, 0, 150, 0);
        assertEquals(1.5f, view.getScaleX(), 0.01);
        assertEquals(1.5f, view.getScaleY(), 0.01);
        assertEquals(0, view.getRotation(), 0.01);
        // The second finger turns a quarter turn around the first, which stays at the origin, so
        // the rotation is 90 degrees and the scale is asserted unchanged.
        touch(MotionEvent.ACTION_MOVE, 0, 0, 0, 100);
        assertEquals(90, view.getRotation(), 0.01);
        assertEquals(1.5f, view.getScaleX(), 0.01);
        // A span of 400 would mean a scale of 4, which is clamped to the maximum of 2; the span of
        // 10 below is clamped to the minimum of 0.5.
        touch(MotionEvent.ACTION_MOVE, 0, 0, 400, 0);
        assertEquals(2f, view.getScaleX(), 0.01);
        touch(MotionEvent.ACTION_MOVE, 0, 0, 10, 0);
        assertEquals(0.5f, view.getScaleY(), 0.01);
        assertEquals(0, view.getTranslationX(), 0.01);
    }

    /**
     * Reads xy as x,y pairs and gives pointer i the id i; an odd trailing value is dropped by the
     * integer division.
     */
    private boolean touch(int action, float... xy) {
        int n = xy.length / 2;
        PointerProperties[] props = new PointerProperties[n];
        PointerCoords[] coords = new PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new PointerProperties();
            props[i].id = i;
            coords[i] = new PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        MotionEvent e = MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        return listener.onTouch(view, e);
    }
}
