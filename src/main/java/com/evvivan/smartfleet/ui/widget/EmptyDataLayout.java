/*
 * Runs a vertical placeholder panel with an image, an optional title, a message, an action button
 * and a progress indicator, switching between empty, loading and error states. setup must run
 * first and only once, because it inflates the layout and finds every child view the other methods
 * use. The showingError flag ties the states together: error methods set it, setLoading clears it,
 * and while it is set setMessage and an unforced restoreEmptyState leave the error on screen. The
 * empty state is rebuilt from the icon, title and message stored by setup and the setEmptyData
 * methods.
 */
package com.evvivan.smartfleet.ui.widget;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.AppUtils;

public class EmptyDataLayout extends LinearLayout {

	private TextView titleView;
	private TextView messageView;
	private ImageView imageView;
	private TextView actionButton;
	private View progressView;
	private Animation rotateAnimation;

	private String emptyMessage;
	private String emptyTitle;
	/**
	 * Makes setup run once; later setup calls are ignored, including their icon and message.
	 */
	private boolean isSetUp = false;
	private int emptyIcon;
	private boolean showingError = false;
	/**
	 * Image used by showErrorWithTitle; 0 means none was set and the built-in error icon is used.
	 */
	private int errorImageRes;
	private String errorMsg = null;

	public EmptyDataLayout(Context context) {
		this(context, null);
	}

	public EmptyDataLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public EmptyDataLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setOrientation(LinearLayout.VERTICAL);
	}

	public void setErrorImage(int resID) {
		setErrorImage(resID, false);
	}

	/**
	 * True stretches the image to the parent's width and false wraps it to its content. The
	 * resource is also kept for later showErrorWithTitle calls, while showErrorFromMessage always
	 * uses the built-in error icon.
	 */
	public void setErrorImage(int resID, boolean doNotSetWidth) {

		LinearLayout.LayoutParams params = (LayoutParams) imageView.getLayoutParams();

		if (doNotSetWidth) {
			params.width = LayoutParams.MATCH_PARENT;
		} else {
			params.width = LayoutParams.WRAP_CONTENT;
		}

		imageView.setLayoutParams(params);

		imageView.setImageResource(resID);

		errorImageRes = resID;
	}

	public void resetEmptyState() {
		restoreEmptyState(false);
	}

	public void restoreEmptyState(boolean force) {
		// Without force an error stays on screen. A forced call restores the empty view but leaves
		// showingError set, so setMessage stays ignored until setLoading runs.
		if (showingError && !force) {
			return; // nothing to do.
		}

		errorMsg = null;

		// The action button's visibility is not touched here, so it stays as the last state left
		// it.
		imageView.setImageResource(emptyIcon);
		imageView.setVisibility(VISIBLE);

		progressView.setVisibility(GONE);

		if (!AppUtils.isBlankString(emptyTitle)) {
			titleView.setText(emptyTitle);
			titleView.setVisibility(VISIBLE);
		} else {
			titleView.setText(null);
			titleView.setVisibility(GONE);
		}

		// Stops the arrow rotation started by setLoading and resets it for the next start.
		if (rotateAnimation != null) {
			rotateAnimation.cancel();
			rotateAnimation.reset();
		}

		// Uses the message stored by setup or setEmptyDataMsg, so text set by setMessage is
		// replaced.
		messageView.setText(emptyMessage);
	}

	public void showLoading(int resID) {
		setLoading(resID);
	}

	public void showLoading(int resID, boolean animate) {
		setLoading(resID, animate);
	}

	public void hideLoading() {
		resetEmptyState();
	}

	public void setLoading(int resID) {
		setLoading(resID, true);
	}

	/**
	 * With animate false only the message can change and the image, button and title stay as they
	 * are; showingError is cleared either way.
	 */
	public void setLoading(int resID, boolean animate) {
		showingError = false;
		if (animate) {
			imageView.setVisibility(GONE);

			progressView.setVisibility(VISIBLE);

			actionButton.setVisibility(GONE);
			titleView.setVisibility(GONE);

			// A ProgressBar animates itself; any other indicator has its arrow child rotated by an
			// animation loaded once and then reused.
			if (!(progressView instanceof ProgressBar)) {
				if (rotateAnimation == null) {
					rotateAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.popup_progress_rotate_animation);
				}

				progressView.findViewById(R.id.progress_indicator_arrow).startAnimation(rotateAnimation);
			}
		}

		// A resource ID of 0 or less keeps the current message.
		if (resID > 0) {
			messageView.setText(resID);
		}
	}

	public void setMessage(int message) {
		if (showingError) {
			return;
		}

		// Changes only the shown text; the stored empty message is kept, and the next restore puts
		// it back.
		messageView.setText(message);
	}

	public void setMessage(String message) {
		if (showingError) {
			return;
		}

		messageView.setText(message);
	}

	public void setEmptyDataMsg(int message) {
		setEmptyDataMsg(getContext().getString(message));
	}

	public void setEmptyDataMsg(String message) {
		// Only stores the text; it appears on the next restore, not now.
		emptyMessage = message;
	}

	public void setEmptyDataTitle(int title) {
		setEmptyDataTitle(getContext().getString(title));
	}

	public void setEmptyDataTitle(String title) {
		// Only stores the title; it is shown on the next restore when not blank.
		emptyTitle = title;
	}

	public void setActionButton(String text, int color, int backgroundResID, OnClickListener listener) {
		if (backgroundResID != 0) {
			actionButton.setBackgroundResource(backgroundResID);
		}

		actionButton.setTextColor(color);
		actionButton.setText(text);
		actionButton.setOnClickListener(listener);
		actionButton.setVisibility(VISIBLE);
	}

	public void setActionButtonStyled(int titleID, int textColorID, int backgroundResID, OnClickListener listener) {
		setActionButton(getContext().getString(titleID), getContext().getColor(textColorID), backgroundResID, listener);
	}

	public void setActionButtonDefault(int titleID, OnClickListener listener) {
		setActionButton(getContext().getString(titleID), getContext().getColor(R.color.white), 0, listener);
	}

	/**
	 * Unlike setActionButton this leaves the button's visibility, color and background unchanged.
	 */
	public void setActionButtonSimple(String text, OnClickListener listener) {
		actionButton.setText(text);
		actionButton.setOnClickListener(listener);
	}

	public void showErrorFromMessage(Message msg) {
		// A null message is ignored and the current state is kept.
		if (msg == null) {
			return;
		}

		showingError = true;

		errorMsg = AppUtils.getErrorFromMessage(msg);

		// A blank extracted error falls back to the generic unexpected-error string.
		if (AppUtils.isBlankString(errorMsg)) {
			errorMsg = getResources().getString(R.string.unexpected_error_msg);
		}

		imageView.setImageResource(R.drawable.nodata_ic_err);
		imageView.setVisibility(VISIBLE);
		progressView.setVisibility(GONE);
		titleView.setText(null);
		titleView.setVisibility(GONE);
		messageView.setText(errorMsg);
	}

	public void showErrorRes(int titleID, int messageID) {
		showErrorWithTitle(getContext().getString(titleID), getContext().getString(messageID));
	}

	public void showErrorText(String message) {
		showErrorWithTitle(null, message);
	}

	public void showErrorWithTitle(String title, String message) {
		showingError = true;

		errorMsg = message;

		if (AppUtils.isBlankString(errorMsg)) {
			errorMsg = getResources().getString(R.string.unexpected_error_msg);
		}

		if (errorImageRes > 0) {
			imageView.setImageResource(errorImageRes);
		} else {
			imageView.setImageResource(R.drawable.nodata_ic_err);
		}

		imageView.setVisibility(VISIBLE);
		progressView.setVisibility(GONE);

		if (!AppUtils.isBlankString(title)) {
			titleView.setText(title);
			titleView.setVisibility(VISIBLE);
		} else {
			titleView.setText(null);
			titleView.setVisibility(GONE);
		}

		messageView.setText(errorMsg);
	}

	/**
	 * The null check lets this run before setup; the other methods dereference views that only
	 * setup finds.
	 */
	public void setTextColor(int color) {
		if (messageView != null) {
			messageView.setTextColor(color);
		}
	}

	/**
	 * Called from subsequent view that uses this view, so that the data view can be setup properly.
	 *
	 * @param emptyImageID - the empty image icon
	 * @param emptyMsgID   - the empty message string id, ie, 'no fuel history' etc.
	 */
	public void setup(int emptyImageID, int emptyMsgID) {
		setup(emptyImageID, null, getResources().getString(emptyMsgID), false);
	}

	public void setup(int emptyImageID, int emptyMsgID, boolean useGeneric) {
		setup(emptyImageID, null, getResources().getString(emptyMsgID), useGeneric);
	}

	public void setup(int emptyImageID, int titleID, int emptyMsgID) {
		setup(emptyImageID, getResources().getString(titleID), getResources().getString(emptyMsgID), false);
	}

	public void setup(int emptyImageID, String emptyMsg) {
		setup(emptyImageID, null, emptyMsg, false);
	}

	public void setup(int emptyImageID, String titleID, String emptyMsg, boolean useGeneric) {

		if (isSetUp) {
			return;
		}

		errorMsg = null;

		emptyIcon = emptyImageID;
		emptyMessage = emptyMsg;

		inflate(getContext(), R.layout.layout_empty_view, this);

		// Only one of the two progress indicators is used; the other is hidden for the life of the
		// view.
		if (useGeneric) {
			progressView = findViewById(R.id.generic_progress_indicator);
			findViewById(R.id.evvivan_progress_indicator).setVisibility(GONE);
		} else {
			progressView = findViewById(R.id.evvivan_progress_indicator);
			findViewById(R.id.generic_progress_indicator).setVisibility(GONE);
		}

		progressView.setVisibility(GONE);
		imageView = findViewById(R.id.empty_layout_image_indicator);
		imageView.setImageResource(emptyImageID);

		titleView = findViewById(R.id.empty_layout_title);
		emptyTitle = titleID;

		messageView = findViewById(R.id.empty_layout_message);
		messageView.setText(emptyMsg);

		actionButton = findViewById(R.id.empty_layout_action_btn);

		isSetUp = true;
	}

	/**
	 * Holds the last error text; setup and any restoreEmptyState call that gets past the error
	 * check clear it, but setLoading does not.
	 */
	public String getErrorMsg() {
		return errorMsg;
	}
}
