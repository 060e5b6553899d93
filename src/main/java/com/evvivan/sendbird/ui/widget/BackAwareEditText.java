package com.evvivan.sendbird.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * BackAwareEditText handles back button press. <br>
 */
public class BackAwareEditText extends AppCompatEditText {

	/**
	 * onBackPressedListener
	 * Notifies UI when back button is pressed
	 */
	private OnBackPressedListener backPressedListener;

	// Constructors
	public BackAwareEditText(Context context) {
		super(context);
	}

	public BackAwareEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BackAwareEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Captures key events before the input method handles them
	 */
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// If the user releases the back button, notify the
		// OnBackPressedListener.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			// Checked on release only, so one press notifies once rather than on both down and up.
			if(backPressedListener != null) {
				backPressedListener.onBackPressed(this);
			}
		}

		// The listener cannot consume the event; it is always passed on afterwards.
		return super.onKeyPreIme(keyCode, event);
	}

	/**
	 * Notifies UI when back button is pressed
	 */
	public void setBackPressedListener(OnBackPressedListener listener) {
		backPressedListener = listener;
	}

	public interface OnBackPressedListener {
		void onBackPressed(BackAwareEditText editText);
	}
}
