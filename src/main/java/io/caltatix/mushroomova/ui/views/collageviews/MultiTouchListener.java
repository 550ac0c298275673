package io.caltatix.mushroomova.ui.views.collageviews;

import android.view.MotionEvent;
import android.view.View;

/**
 * Moves a view with one finger, and scales and turns it with two. The view's own translation,
 * scale and rotation hold the result, so any view can take it.
 */
public class MultiTouchListener implements View.OnTouchListener {

    private float mMinimumScale = 0.5f;
    private float mMaximumScale = 10.0f;

    private View.OnTouchListener mOnTouchListener;

    /**
     * Screen position of the dragging finger at the last event. A drag starts again from the next
     * move after the fingers change, because the raw position then belongs to another finger.
     */
    private float mPrevRawX;
    private float mPrevRawY;
    private boolean mIsDragStarted = false;

    /**
     * Distance and angle between two fingers in the parent's space, where the view's own scale and
     * rotation no longer count.
     */
    private float mPrevSpan;
    private float mPrevAngle;

    public void setOnTouchListener(View.OnTouchListener listener) {
        mOnTouchListener = listener;
    }

    public void setMinimumScale(float minimumScale) {
        mMinimumScale = minimumScale;
    }

    public void setMaximumScale(float maximumScale) {
        mMaximumScale = maximumScale;
    }

    public float getMinimumScale() {
        return mMinimumScale;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (mOnTouchListener != null) {
            mOnTouchListener.onTouch(view, event);
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPrevRawX = event.getRawX();
                mPrevRawY = event.getRawY();
                mIsDragStarted = true;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                mPrevSpan = span(event) * view.getScaleX();
                mPrevAngle = angle(event) + view.getRotation();
                mIsDragStarted = false;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // The fingers left are counted afresh on the next move.
                mIsDragStarted = false;
                mPrevSpan = 0;
                break;

            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2) {
                    float span = span(event) * view.getScaleX();
                    float angle = angle(event) + view.getRotation();
                    if (mPrevSpan > 0 && span > 0) {
                        float scale = Math.max(mMinimumScale, Math.min(mMaximumScale, view.getScaleX() * span / mPrevSpan));
                        view.setScaleX(scale);
                        view.setScaleY(scale);
                        view.setRotation(view.getRotation() + angle - mPrevAngle);
                    }
                    mPrevSpan = span;
                    mPrevAngle = angle;
                } else if (mIsDragStarted) {
                    view.setTranslationX(view.getTranslationX() + event.getRawX() - mPrevRawX);
                    view.setTranslationY(view.getTranslationY() + event.getRawY() - mPrevRawY);
                    mPrevRawX = event.getRawX();
                    mPrevRawY = event.getRawY();
                } else {
                    mPrevRawX = event.getRawX();
                    mPrevRawY = event.getRawY();
                    mIsDragStarted = true;
                }
                break;
        }
        return true;
    }

    private static float span(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    private static float angle(MotionEvent event) {
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }
}
