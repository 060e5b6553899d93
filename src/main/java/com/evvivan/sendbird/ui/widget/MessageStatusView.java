package com.evvivan.sendbird.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.evvivan.smartfleet.R;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.GroupChannel;

/**
 * Shows a sent, delivered, read or permission denied icon, or a progress bar while the message is
 * pending; image and progress bar are never visible together.
 */
public class MessageStatusView extends FrameLayout {

	private ImageView statusImage;
	private ProgressBar progressBar;

	// Constructors
	public MessageStatusView(Context context) {
		super(context);
		// init must run in every constructor, since every show method uses statusImage and
		// progressBar.
		init(context);
	}

	public MessageStatusView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MessageStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	/**
	 * Show message delivered
	 */
	private void showDelivered() {
		setProgress(false);
		statusImage.setImageResource(R.drawable.icon_delivered);
	}

	/**
	 * Show message permission denied
	 */
	private void showPermissionDenied() {
		setProgress(false);
		statusImage.setImageResource(R.drawable.ic_permission_denied);
	}

	/**
	 * Show progress
	 */
	private void showProgress() {
		setProgress(true);
	}

	/**
	 * Show message read
	 */
	private void showRead() {
		setProgress(false);
		statusImage.setImageResource(R.drawable.icon_read);
	}

	/**
	 * Show message sent
	 */
	private void showSent() {
		setProgress(false);
		statusImage.setImageResource(R.drawable.icon_sent);
	}

	/**
	 * Initialize all UI elements
	 */
	private void init(Context context) {
		// Inflate view
		View view = LayoutInflater.from(context).inflate(R.layout.sb_view_message_status, this, true);

		// These ids must exist in sb_view_message_status, or the fields stay null and any status
		// update throws.
		statusImage = (ImageView) view.findViewById(R.id.image_message_status);
		progressBar = (ProgressBar) view.findViewById(R.id.progress);
	}

	/**
	 * Display progress view
	 */
	private void setProgress(boolean enabled) {
		// If enabled is true, display progress bar or image
		if(enabled) {
			statusImage.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		}
		else {
			progressBar.setVisibility(View.GONE);
			statusImage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Display message status
	 */
	public void updateStatus(GroupChannel channel, BaseMessage message) {

		BaseMessage.SendingStatus status = message.getSendingStatus();
		switch(status) {
			case SUCCEEDED:
				// Read is tested before delivered, so a message that is both read and delivered
				// shows the read icon.
				int readReceipt = channel.getUnreadMemberCount(message);
				int deliveryReceipt = channel.getUndeliveredMemberCount(message);

				// If read receipt is 0, then message is read
				if(readReceipt == 0) {
					showRead();
				}

				// If delivery receipt is 0, then message is delivered
				else if(deliveryReceipt == 0) {
					showDelivered();
				}

				// If read and delivery receipt is not 0, then message is sent
				// but not delivered nor read
				else {
					showSent();
				}
				break;
			case FAILED:
			// Failed and canceled messages share the permission denied icon.
			case CANCELED:
				showPermissionDenied();
				break;
			// Any other status is still in progress
			default:
				// Any status not listed above, such as a pending send, shows progress.
				showProgress();
				break;
		}
	}
}
