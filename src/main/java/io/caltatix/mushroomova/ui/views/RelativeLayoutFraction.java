package io.caltatix.mushroomova.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout with an "xFraction" property: its horizontal offset as a fraction of its width,
 * so ObjectAnimator can slide it in and out by whole widths.
 */
public class RelativeLayoutFraction extends RelativeLayout {

    private float mXFraction = 0f;

    public RelativeLayoutFraction(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getXFraction() {
        return mXFraction;
    }

    public void setXFraction(float xFraction) {
        mXFraction = xFraction;
        setTranslationX(mXFraction * getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A fraction set before the first layout is applied once the width is known.
        setTranslationX(mXFraction * w);
    }
}
