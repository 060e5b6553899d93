/*
 * Handles a tap in the two-item channel options dialog for one GroupChannel. Item 0 opens a leave
 * confirmation and item 1 opens a single-choice dialog of push settings. Each follow-up dialog
 * gets a listener that holds a reference to this object and reads its fragment and channel fields
 * to call back into the fragment.
 */
package com.evvivan.sendbird.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;

import app.BaseApplication;

import com.evvivan.smartfleet.R;
import com.sendbird.android.GroupChannel;

class ChannelOptionsListener implements DialogInterface.OnClickListener
{
	/**
	 * Set once in the constructor and read by LeaveConfirmListener and NotificationChoiceListener
	 * through their shared reference to this listener.
	 */
	final SBChatConversationsFragment fragment;
	final GroupChannel channel;

	ChannelOptionsListener(SBChatConversationsFragment fragment, GroupChannel channel)
	{
		this.fragment = fragment;
		this.channel = channel;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Leaving needs a second confirmation; its title is the leave label, channel.getName() and "?".
		if (which == 0)
		{
			// Leave channel option selected
			new AlertDialog.Builder(fragment.getActivity())
					.setTitle(BaseApplication.getAppContext().getString(R.string.chat_leave_channel) + " " + channel.getName() + "?")
					.setPositiveButton(R.string.chat_leave, new LeaveConfirmListener(this))
					.setNegativeButton(R.string.cancel, null)
					.show();
		}
		else if (which == 1)
		{
			// Notification settings option selected.
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(fragment.getActivity());
			String title = channel.getName() + "\n";
			SpannableStringBuilder ssb = new SpannableStringBuilder(title);
			SpannableString ssTitle = new SpannableString(BaseApplication.getAppContext().getString(R.string.chat_notification_settings));
			// Only the appended label is shrunk, to 60% of normal size, so the title reads as the
			// full-size channel name with a smaller second line beneath it.
			ssTitle.setSpan(new RelativeSizeSpan(0.6f), 0, ssTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			alertBuilder.setTitle(ssb.append(ssTitle));
			alertBuilder.setCancelable(true);
			// Preselects index 1 when getMyPushTriggerOption() is OFF, otherwise 0. Item order must match
			// NotificationChoiceListener's cases.
			alertBuilder.setSingleChoiceItems(new String[]{
							BaseApplication.getAppContext().getString(R.string.chat_notification_all), BaseApplication.getAppContext().getString(R.string.chat_notification_off)},
					channel.getMyPushTriggerOption() == GroupChannel.PushTriggerOption.OFF ? 1 : 0, new NotificationChoiceListener(this));
			alertBuilder.show();
		}
	}
}
