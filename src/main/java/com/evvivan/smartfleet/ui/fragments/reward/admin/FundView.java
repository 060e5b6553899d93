/*
 * Compound view showing a label plus an amount area that is in one of three states: progress
 * spinner, value text or tappable error text. init inflates the layout, caches the child views and
 * starts in the progress state. showErrorState, showProgressState and setValue each make one of
 * the value, spinner and error visible and hide the other two, while the label is never hidden.
 * Taps on the error text are passed to whatever listener was last set through
 * setOnErrorClickListener.
 */
package com.evvivan.smartfleet.ui.fragments.reward.admin;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.evvivan.framework.util.FontLoader;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.FontFamily;

/**
 * Custom UI component to display data fetched for admin managed fund.
 */
public class FundView extends RelativeLayout {
	private TextView labelView;
	private TextView valueView;
	private ProgressBar progressBar;
	private AppCompatTextView errorView;
	/**
	 * Read when a click happens, not when the view is built, so it can be set or replaced at any
	 * time; while null, error taps do nothing.
	 */
	private OnClickListener errorClickListener;

	public FundView(Context context) {
		super(context);
		init();
	}

	public FundView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FundView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Shared by all three constructors, so the view is set up the same way whether built in code
	 * or inflated from XML.
	 */
	private void init() {
		inflate(getContext(), R.layout.reward_fund_status_view, this);

		labelView = (TextView) findViewById(R.id.fund_view_label);
		valueView = (TextView) findViewById(R.id.fund_view_value);
		progressBar = (ProgressBar) findViewById(R.id.fund_view_progress_bar);
		errorView = (AppCompatTextView) findViewById(R.id.fund_view_error);
		// One fixed wrapper listener on the error view forwards to errorClickListener and passes
		// the error view as the click source.
		errorView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (errorClickListener != null) {
					errorClickListener.onClick(errorView);
				}
			}
		});

		// Starts with the spinner until a caller supplies a value or reports an error.
		showProgressState();
	}

	public void showErrorState() {
		valueView.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		errorView.setVisibility(View.VISIBLE);
	}

	public void showProgressState() {
		valueView.setVisibility(View.GONE);
		errorView.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
	}


	public void setErrorColor(int errorColor) {
		errorView.setTextColor(errorColor);
	}

	public void setErrorIcon(int errorIcon) {
		// The icon resource goes above the text; 0 on the other sides means no drawable there, and
		// passing 0 removes the top icon too.
		errorView.setCompoundDrawablesWithIntrinsicBounds(0, errorIcon, 0, 0);
	}

	public void setErrorIconColor(int errorIconColor) {
		final ColorStateList tintList = ColorStateList.valueOf(errorIconColor);
		// One colour tints every compound drawable of the error text, whatever its state.
		errorView.setCompoundDrawableTintList(tintList);
	}

	public void setLabel(int labelStringResId) {
		setLabel(getResources().getString(labelStringResId));
	}

	public void setLabel(String labelStr) {
		labelView.setText(labelStr);
	}

	public void setLabelColor(int labelColor) {
		labelView.setTextColor(labelColor);
	}

	public void setLabelFont(FontFamily fontFamily) {
		labelView.setTypeface(FontLoader.getTypeface(fontFamily.getName()));
	}

	public void setLabelTextSize(int fontSizeId) {
		// fontSizeId is a dimension resource, turned into whole pixels and applied in pixel units
		// so it is not scaled a second time.
		labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(fontSizeId));
	}

	public void setOnErrorClickListener(OnClickListener errorClickListener) {
		this.errorClickListener = errorClickListener;
	}

	/**
	 * Setting a value also leaves the progress or error state, so no separate state call is
	 * needed.
	 */
	public void setValue(String valueStr) {
		valueView.setText(valueStr);
		valueView.setVisibility(View.VISIBLE);

		errorView.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
	}

	public void setValueColor(int valueColor) {
		valueView.setTextColor(valueColor);
	}

	public void setValueFont(FontFamily fontFamily) {
		valueView.setTypeface(FontLoader.getTypeface(fontFamily.getName()));
	}

	public void setValueTextSize(int unit, float size) {
		// Unlike setLabelTextSize, this takes the unit and size directly, e.g. COMPLEX_UNIT_SP and
		// 20.
		valueView.setTextSize(unit, size);
	}
}
