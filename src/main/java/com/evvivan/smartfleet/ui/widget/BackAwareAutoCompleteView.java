/*
 * Tells an optional listener when the Back key is released while this auto-complete field gets the
 * key before the input method. The event is then always passed to the superclass, so listening
 * never consumes the key.
 */
package com.evvivan.smartfleet.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class BackAwareAutoCompleteView extends TextInputAutoCompleteTextView {

    private OnBackPressedListener backPressedListener;

    public interface OnBackPressedListener {
        void onBackPressed(BackAwareAutoCompleteView view);
    }

    public BackAwareAutoCompleteView(Context context) {
        super(context);
    }

    public BackAwareAutoCompleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BackAwareAutoCompleteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        // Only the ACTION_UP half of the key press triggers the listener, so one Back press calls
        // it once rather than twice.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (backPressedListener != null) {
                backPressedListener.onBackPressed(this);
            }
        }

        return super.onKeyPreIme(keyCode, event);
    }


    /**
     * Only one listener is kept. Passing null stops the notifications.
     */
    public void setBackPressedListener(OnBackPressedListener backPressedListener) {
        this.backPressedListener = backPressedListener;
    }

}
