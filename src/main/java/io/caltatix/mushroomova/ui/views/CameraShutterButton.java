/*
 * Button that reports changes of its pressed state and its clicks to one listener, after the base
 * class has handled each.
 */
package io.caltatix.mushroomova.ui.views;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * Shutter button that reports its pressed state (to focus) and its clicks (to shoot).
 */
public class CameraShutterButton extends AppCompatButton {

    public interface OnShutterButtonListener {
        void onShutterButtonFocus(CameraShutterButton b, boolean pressed);

        void onShutterButtonClick(CameraShutterButton b);
    }

    private OnShutterButtonListener mListener;

    public CameraShutterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnShutterButtonListener(OnShutterButtonListener listener) {
        mListener = listener;
    }

    @Override
    public void setPressed(boolean pressed) {
        // Compared before super changes the state, so setting the same state again does not notify
        // the listener a second time.
        boolean changed = pressed != isPressed();
        super.setPressed(pressed);
        if (changed && mListener != null) {
            mListener.onShutterButtonFocus(this, pressed);
        }
    }

    @Override
    public boolean performClick() {
        // The base click handling runs first, and its result is returned unchanged whether or not
        // a listener is set.
        boolean result = super.performClick();
        if (mListener != null) {
            mListener.onShutterButtonClick(this);
        }
        return result;
    }
}
