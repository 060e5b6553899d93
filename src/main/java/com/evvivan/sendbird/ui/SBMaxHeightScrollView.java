/*
 * A ScrollView whose height is capped at the value given to setMaximumHeight. Shorter content
 * wraps its height, and taller content scrolls inside the cap.
 */
package com.evvivan.sendbird.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Scroll view with a maximum height.
 */
public class SBMaxHeightScrollView extends ScrollView {
	/**
	 * Maximum height of the view
	 */
	private int maxHeight;

	// Constructors
	public SBMaxHeightScrollView(Context context) {
		super(context);
	}

	public SBMaxHeightScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SBMaxHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent's height spec is discarded; until setMaximumHeight is called, maxHeight is 0,
		// so the view measures at most zero height.
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setMaximumHeight(int maxHeight) {
		this.maxHeight = maxHeight;
	}
}
