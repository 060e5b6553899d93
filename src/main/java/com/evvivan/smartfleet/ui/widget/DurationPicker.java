/*
 * Builds a duration chooser from up to three NumberPicker columns, each described by an optional
 * PickerColumn that gives its range, label and starting value. DurationPickerBuilder collects the
 * columns, label mode and title and passes them to the full constructor. That constructor stores
 * them before calling setupViews, which reads them, so the fields must be assigned first.
 * setupViews inflates the layout, sets up or hides each column, turns off typing into the pickers
 * through reflection, and wires the apply button. Picked values reach the caller only through the
 * DurationApplyListener given to setApplyDurationListener, when the apply button is clicked.
 */
package com.evvivan.smartfleet.ui.widget;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.AppUtils;

import app.BaseApplication;

import java.lang.reflect.Field;

/**
 * Shared duration picker.
 */
public class DurationPicker extends FrameLayout {

	private String title;
	/**
	 * When true the label row above the pickers is shown; when false each labelled column shows
	 * its label after the number inside the picker instead.
	 */
	private boolean showLabels; // If false show label in placeholder
	private CustomNumberPicker firstPicker, secondPicker, thirdPicker;
	private TextView titleView;

	private DurationApplyListener applyListener;

	private PickerColumn firstColumn, secondColumn, thirdColumn;

	/**
	 * With no columns every picker and label is hidden, the label row is gone because showLabels
	 * is false, and the default title string is shown.
	 */
	public DurationPicker(Context context) {
		super(context);
		setupViews();
	}

	public DurationPicker(Context context, PickerColumn firstColumn, PickerColumn secondColumn, PickerColumn thirdColumn, boolean showLabels, String title) {
		super(context);
		this.firstColumn = firstColumn;
		this.secondColumn = secondColumn;
		this.thirdColumn = thirdColumn;
		this.showLabels = showLabels;
		this.title = title;

		setupViews();
	}

	private void setupViews() {
		View.inflate(getContext(), R.layout.duration_picker, this);

		final View labelContainer = findViewById(R.id.label_container);
		final TextView firstLabel = (TextView) findViewById(R.id.first_number_picker_label);
		final TextView secondLabel = (TextView) findViewById(R.id.second_number_picker_label);
		final TextView thirdLabel = (TextView) findViewById(R.id.third_number_picker_label);
		titleView = (TextView) findViewById(R.id.duration_picker_title);

		firstPicker = (CustomNumberPicker) findViewById(R.id.first_number_picker);
		secondPicker = (CustomNumberPicker) findViewById(R.id.second_number_picker);
		thirdPicker = (CustomNumberPicker) findViewById(R.id.third_number_picker);

		labelContainer.setVisibility(showLabels ? View.VISIBLE : View.GONE);

		if (!AppUtils.isBlankString(title)) {
			titleView.setText(title);
		} else {
			titleView.setText(R.string.sc_cloud_select_duration);
		}

		if (firstColumn != null) {
			// Missing bounds default to 0 and 59; for example a column with min null, max 23 and
			// value 5 gives a range of 0 to 23 showing 5. The range is set before the value
			// because NumberPicker adjusts a value against its current bounds.
			firstPicker.setMinValue(firstColumn.min == null ? 0 : firstColumn.min);
			firstPicker.setMaxValue(firstColumn.max == null ? 59 : firstColumn.max);
			if (!AppUtils.isBlankString(firstColumn.label)) {
				if (showLabels) {
					firstLabel.setText(firstColumn.label);
				} else {
					// Without the label row the lower-cased label follows every number, so a label
					// of Hours shows 5 as "5 hours"; the formatter reads the column field each
					// time it formats.
					firstPicker.setFormatter(new NumberPicker.Formatter() {
						@Override
						public String format(int value) {
							return value + " " + firstColumn.label.toLowerCase();
						}
					});
				}
			}
			// A null value skips setValue, so the picker keeps the position it has after the range
			// is set.
			if (firstColumn.value != null) {
				firstPicker.setValue(firstColumn.value);
			}
		} else {
			// A null column hides both the picker and its label; the other columns are set up
			// independently.
			firstPicker.setVisibility(View.GONE);
			firstLabel.setVisibility(View.GONE);
		}

		// Same steps as the first column, with the same 0 and 59 defaults.
		if (secondColumn != null) {
			secondPicker.setMinValue(secondColumn.min == null ? 0 : secondColumn.min);
			secondPicker.setMaxValue(secondColumn.max == null ? 59 : secondColumn.max);
			if (!AppUtils.isBlankString(secondColumn.label)) {
				if (showLabels) {
					secondLabel.setText(secondColumn.label);
				} else {
					secondPicker.setFormatter(new NumberPicker.Formatter() {
						@Override
						public String format(int value) {
							return value + " " + secondColumn.label.toLowerCase();
						}
					});
				}
			}
			if (secondColumn.value != null) {
				secondPicker.setValue(secondColumn.value);
			}
		} else {
			secondPicker.setVisibility(View.GONE);
			secondLabel.setVisibility(View.GONE);
		}

		// Same steps as the first column, with the same 0 and 59 defaults.
		if (thirdColumn != null) {
			thirdPicker.setMinValue(thirdColumn.min == null ? 0 : thirdColumn.min);
			thirdPicker.setMaxValue(thirdColumn.max == null ? 59 : thirdColumn.max);
			if (!AppUtils.isBlankString(thirdColumn.label)) {
				if (showLabels) {
					thirdLabel.setText(thirdColumn.label);
				} else {
					thirdPicker.setFormatter(new NumberPicker.Formatter() {
						@Override
						public String format(int value) {
							return value + " " + thirdColumn.label.toLowerCase();
						}
					});
				}
			}
			if (thirdColumn.value != null) {
				thirdPicker.setValue(thirdColumn.value);
			}
		} else {
			thirdPicker.setVisibility(View.GONE);
			thirdLabel.setVisibility(View.GONE);
		}

		// This is to disable manual input from the spinner.

		try {
			// Looks up NumberPicker's private mInputText field once and uses it on all three
			// pickers to make the centre text non-editable: TYPE_NULL stops the soft keyboard and
			// the empty filter array clears any input filters.
			Field f = NumberPicker.class.getDeclaredField("mInputText");
			f.setAccessible(true);

			EditText inputText = (EditText) f.get(firstPicker);
			if (inputText != null) {
				inputText.setInputType(InputType.TYPE_NULL);
				inputText.setTextIsSelectable(true);
				inputText.setTextIsSelectable(false);
				inputText.setFilters(new InputFilter[0]);
			}

			inputText = (EditText) f.get(secondPicker);
			if (inputText != null) {
				inputText.setInputType(InputType.TYPE_NULL);
				inputText.setTextIsSelectable(true);
				inputText.setTextIsSelectable(false);
				inputText.setFilters(new InputFilter[0]);
			}

			inputText = (EditText) f.get(thirdPicker);
			if (inputText != null) {
				inputText.setInputType(InputType.TYPE_NULL);
				inputText.setTextIsSelectable(true);
				inputText.setTextIsSelectable(false);
				inputText.setFilters(new InputFilter[0]);
			}

			// Resets the accessibility flag on the shared Field object after all three pickers are
			// handled.
			f.setAccessible(false);
		} catch (NoSuchFieldException | IllegalAccessException e) {
			FileLogger.debug("DurationPicker", "expected exception " + e);
		} catch (Exception e) {
			FileLogger.debug("DurationPicker", "unexpected exception " + e);
		}

		findViewById(R.id.duration_picker_apply_btn).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicks do nothing until a listener is set. Pickers hidden because their column
				// was null still report their current value, so a value is null only when its
				// picker view was not found.
				if (applyListener != null) {
					Integer firstValue = null;
					Integer secondValue = null;
					Integer thirdValue = null;
					if (firstPicker != null) {
						firstValue = firstPicker.getValue();
					}
					if (secondPicker != null) {
						secondValue = secondPicker.getValue();
					}
					if (thirdPicker != null) {
						thirdValue = thirdPicker.getValue();
					}
					applyListener.onApply(firstValue, secondValue, thirdValue);
				}
			}
		});
	}

	public void setApplyDurationListener(DurationApplyListener applyListener) {
		this.applyListener = applyListener;
	}

	/**
	 * Nullable range and starting value for one picker column; a null min or max falls back to 0
	 * or 59 in setupViews.
	 */
	public static class PickerColumn {

		String label;
		Integer min;
		Integer max;
		Integer value;

		public PickerColumn(int labelID, Integer min, Integer max, Integer value) {
			// A label ID of -1 means no label; any other ID is resolved at once from the
			// application context, not the picker's context.
			if (labelID != -1) {
				label = BaseApplication.getAppContext().getString(labelID);
			}
			this.min = min;
			this.max = max;
			this.value = value;
		}
	}

	public interface DurationApplyListener {

		void onApply(Integer firstValue, Integer secondValue, Integer thirdValue);
	}

	/**
	 * Duration picker builder class
	 *
	 */
	public static class DurationPickerBuilder {

		/**
		 * Labels go inside the pickers unless setShowLabels(true) is called.
		 */
		private boolean showLabels = false; // If false show label in placeholder
		private PickerColumn firstColumn, secondColumn, thirdColumn;
		private final Context context;
		private String title;

		public DurationPickerBuilder(Context context) {
			this.context = context;
		}

		/**
		 * Each call makes a new DurationPicker from the builder's current settings; unset columns
		 * stay null and are hidden.
		 */
		public DurationPicker build() {
			return new DurationPicker(context, firstColumn, secondColumn, thirdColumn, showLabels, title);
		}

		public DurationPickerBuilder setFirstColumn(PickerColumn firstColumn) {
			this.firstColumn = firstColumn;
			return this;
		}

		public DurationPickerBuilder setSecondColumn(PickerColumn secondColumn) {
			this.secondColumn = secondColumn;
			return this;
		}

		public DurationPickerBuilder setShowLabels(boolean showLabels) {
			this.showLabels = showLabels;
			return this;
		}

		public DurationPickerBuilder setThirdColumn(PickerColumn thirdColumn) {
			this.thirdColumn = thirdColumn;
			return this;
		}

		/**
		 * Resolves the string at once from the application context; whichever setTitle call runs
		 * last sets the title.
		 */
		public DurationPickerBuilder setTitle(int titleID) {
			this.title = BaseApplication.getAppContext().getString(titleID);
			return this;
		}

		public DurationPickerBuilder setTitle(String title) {
			this.title = title;
			return this;
		}
	}
}
