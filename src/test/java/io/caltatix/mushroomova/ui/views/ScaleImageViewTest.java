/*
 * Tests of ScaleImageView that read single entries of its image matrix through the Matrix index
 * constants, to within 1e-4.
 */
package io.caltatix.mushroomova.ui.views;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static android.graphics.Matrix.*;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ScaleImageViewTest {

    private static void check(float expected, ScaleImageView v, int index) {
        float[] values = new float[9];
        v.getImageMatrix().getValues(values);
        assertEquals(expected, values[index], 1e-4);
    }

    @Test // fit on layout, drag, zoom limits
    public void fitDragZoom() {
        ScaleImageView v = new ScaleImageView(RuntimeEnvironment.getApplication());
        v.setImageBitmap(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888));
        v.layout(0, 0, 200, 200);
        // A 400x100 image in a 200x200 frame fits at scale 0.5, becoming 200x50, and is centred
        // vertically at (200 - 50) / 2 = 75.
        check(0.5f, v, MSCALE_X);
        check(75, v, MTRANS_Y);
        v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
        v.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 80, 70, 0));
        // The drag moves by 30 in x from an untranslated start.
        check(30, v, MTRANS_X);
        v.layout(0, 0, 300, 300);
        // 95 is 75 plus the drag's 20 in y, so laying out at a larger size keeps the dragged
        // matrix instead of fitting again.
        check(95, v, MTRANS_Y);
        // Zooming to 0.5 leaves the scale at 0.5, while 4 and then 1.5 both leave it at
        // getMaxScale().
        v.zoomTo(0.5f, 150, 150);
        check(0.5f, v, MSCALE_X);
        v.zoomTo(4, 150, 150);
        check(v.getMaxScale(), v, MSCALE_X);
        v.zoomTo(1.5f, 150, 150);
        check(v.getMaxScale(), v, MSCALE_X);
    }

    @Test // a frame away from the parent's corner fits and centres by its own size
    public void offsetFrame() {
        ScaleImageView v = new ScaleImageView(RuntimeEnvironment.getApplication());
        v.setImageBitmap(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888));
        // The frame starts at x 100 but is 200 wide, so the fit uses the frame's own size: scale
        // 0.5.
        v.layout(100, 0, 300, 200);
        check(0.5f, v, MSCALE_X);
        v.setupFitCenterParams();
        check(0.5f, v, MSCALE_X);
        v.setImageBitmap(Bitmap.createBitmap(100, 400, Bitmap.Config.ARGB_8888));
        v.layout(100, 0, 300, 200);
        // A 100x400 image fits at 0.5 to 50x200 and centres at (200 - 50) / 2 = 75 in x, both
        // after layout and after an explicit setupFitCenterParams().
        check(75, v, MTRANS_X);
        v.setupFitCenterParams();
        check(75, v, MTRANS_X);
        // Even with fit-centre for the default scale switched off, a new layout keeps the scale at
        // 0.5.
        v.setFitCenterForDefaultScale(false);
        v.layout(0, 100, 200, 300);
        check(0.5f, v, MSCALE_X);
    }
}
