/*
 * Provides a number field between decrement and increment buttons that keeps its value within a
 * min/max range and reports each accepted value to an optional listener. The constructor inflates
 * the layout, reads colours and limits from XML attributes, and attaches a text watcher. Button
 * clicks and setValue both just write text, and the watcher then clamps the value, notifies the
 * listener and enables or disables the buttons. So every change, typed or clicked, goes through
 * the same path.
 */
package com.evvivan.smartfleet.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.AppUtils;

import filter.MinMaxInputFilter;

/**
 * Limits must be set through setLimitValues, which also rebuilds the input filters and width from
 * maxValue.
 */
public final class HorizontalNumberPicker extends FrameLayout implements View.OnClickListener {
	private ImageView decrementButton;
	private ImageView incrementButton;
	private EditText numberInput;
	private OnValueChangedListener valueChangedListener;

	/**
	 * Also the fallback value for blank or unparsable text.
	 */
	private int minValue;
	private int maxValue;

	public HorizontalNumberPicker(Context context) {
		this(context, null);
	}

	public HorizontalNumberPicker(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HorizontalNumberPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	// create state background for the increment and decrement buttons
	private StateListDrawable createButtonBackground(int btnBgClr) {
		int[] enableState = new int[] { android.R.attr.state_enabled };
		// A negative attribute id matches views whose enabled state is false, so disabled buttons
		// draw gray.
		int[] disableState = new int[] { -android.R.attr.state_enabled };

		ColorDrawable btnBgEnabledDrawable = new ColorDrawable(btnBgClr);
		ColorDrawable btnBgDisDrawable = new ColorDrawable(Color.GRAY);

		StateListDrawable state = new StateListDrawable();
		state.addState(enableState, btnBgEnabledDrawable);
		state.addState(disableState, btnBgDisDrawable);
		return state;
	}

	// inflate view and add on click listeners
	private void init(Context context, AttributeSet attrs, int defStyle) {
		inflate(getContext(), R.layout.num_picker_horizontal, this);
		decrementButton = findViewById(R.id.custom_num_picker_decrement);
		incrementButton = findViewById(R.id.custom_num_picker_increment);
		numberInput = findViewById(R.id.custom_num_picker_number);

		// The indexes read below are positions in R.styleable.HorizontalNumberPicker, so they must
		// follow that array's order.
		TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.HorizontalNumberPicker, 0, 0);
		try {
			int minvalue = typedArray.getInteger(4, 0);
			int maxvalue = typedArray.getInteger(3, Integer.MAX_VALUE);
			// Without an XML colour, buttons use the app's primary colour and the input border
			// matches it.
			int buttonColor = typedArray.getColor(1, ContextCompat.getColor(BaseApplication.getAppContext(), R.color.color_primary));
			int buttonTintColor = typedArray.getColor(2, Color.WHITE);
			int textColor = typedArray.getColor(5, ContextCompat.getColor(BaseApplication.getAppContext(), R.color.text_color_dark));

			// Limits from XML are used as declared. The limits are
			// set before the watcher is attached, so no listener fires here.
			setLimitValues(minvalue, maxvalue);
			setBtnBackGroundColor(buttonColor);
			setBtnTint(buttonTintColor);
			setTextColor(textColor);
		} finally {
			if (typedArray != null) {
				typedArray.recycle();
			}
		}
		decrementButton.setOnClickListener(this);
		incrementButton.setOnClickListener(this);
		numberInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				if (AppUtils.isBlankString(editable.toString())) {
					// Blank text is replaced by minValue, and that setText reruns this watcher,
					// where the in-range branch notifies the listener.
					setValue(minValue);
				} else if (getValue() < minValue) {
					setValue(minValue);
				} else if (getValue() > maxValue) {
					setValue(maxValue);
				} else if (valueChangedListener != null) {
					// Only in-range text notifies here; clamped text notifies through the nested
					// call that setValue triggers.
					valueChangedListener.onValueChanged(getValue());
				}

				// Example with limits 0..10: value 0 disables decrement, 10 disables increment,
				// and 5 enables both.
				if (getValue() <= minValue) {
					decrementButton.setEnabled(false);
					incrementButton.setEnabled(true);
				} else if (getValue() >= maxValue) {
					decrementButton.setEnabled(true);
					incrementButton.setEnabled(false);
				} else {
					decrementButton.setEnabled(true);
					incrementButton.setEnabled(true);
				}
			}
		});
		// Runs after the watcher is attached, so it disables the decrement button at once; the
		// listener is still null here.
		setValue(minValue);
	}

	public int getValue() {
		try {
			// Text that Integer.parseInt rejects, such as an empty field, falls back to minValue.
			return Integer.parseInt(numberInput.getText().toString());
		} catch (NumberFormatException exception) {
			return minValue;
		}

	}

	@Override
	public void onClick(View view) {
		int currentValue = getValue();
		// Keyboard hiding and clearing focus end any typing before the value changes.
		AppNavigator.getInstance().hideKeyboard();
		numberInput.clearFocus();
		if (view.getId() == R.id.custom_num_picker_decrement) {
			// At or below the minimum the value is rewritten as minValue instead of going lower;
			// for example 0 stays 0, while 5 becomes 4.
			if (getValue() <= minValue) {
				setValue(minValue);
			} else {
				currentValue--;
				setValue(currentValue);
			}
		} else if (view.getId() == R.id.custom_num_picker_increment) {
			// Same rule at the top: at or above maxValue the value is rewritten as maxValue.
			if (getValue() >= maxValue) {
				setValue(maxValue);
			} else {
				currentValue++;
				setValue(currentValue);
			}
		}

	}

	// background color for both buttons and border color for the number input
	public void setBtnBackGroundColor(int color) {
		decrementButton.setBackground(createButtonBackground(color));
		incrementButton.setBackground(createButtonBackground(color));

		GradientDrawable textBorderDrawable = new GradientDrawable();
		textBorderDrawable.setColor(Color.TRANSPARENT);
		// The input's border uses the button colour with a stroke as wide as the dp1 dimension.
		textBorderDrawable.setStroke(getResources().getDimensionPixelSize(R.dimen.dp1), color);

		numberInput.setBackground(textBorderDrawable);
	}

	public void setBtnTint(int color) {
		ImageViewCompat.setImageTintList(decrementButton, ColorStateList.valueOf(color));
		ImageViewCompat.setImageTintList(incrementButton, ColorStateList.valueOf(color));
	}

	public void setLimitValues(int minValue, int maxValue) {
		// Equal limits are allowed; only max below min throws, and then neither field changes.
		if (maxValue < minValue) {
			throw new IllegalArgumentException("Max Value can not be less than min value.");
		}
		this.minValue = minValue;
		this.maxValue = maxValue;

		// The digit count of maxValue sets both the field width in ems and the length filter; for
		// example max 250 gives 3, and the default Integer.MAX_VALUE gives 10.
		int maxNumberLen = String.valueOf(maxValue).length();
		numberInput.setEms(maxNumberLen);
		InputFilter minMaxFilter = new MinMaxInputFilter(this.minValue, this.maxValue);
		numberInput.setFilters(new InputFilter[] { minMaxFilter, new InputFilter.LengthFilter(maxNumberLen) });
	}

	public void setOnValueChangedListener(OnValueChangedListener listener) {
		this.valueChangedListener = listener;
	}

	public void setTextColor(int color) {
		numberInput.setTextColor(color);
	}

	public void setValue(int number) {
		// The text watcher handles clamping, listener notification and button states for the new
		// text.
		numberInput.setText(String.valueOf(number));
	}

	// Inner Interface For Value Change Callback
	public interface OnValueChangedListener {
		void onValueChanged(int newValue);
	}
}
