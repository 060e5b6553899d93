package com.evvivan.smartfleet.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that tells the full size of its content (the scroll ranges), so the page can be
 * zoomed to fit the view.
 */
public class CustomWebView extends WebView {

	public CustomWebView(Context context) {
		super(context);
	}

	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public int getFullHeight() {
		return computeVerticalScrollRange();
	}

	public int getFullWidth() {
		return computeHorizontalScrollRange();
	}
}
