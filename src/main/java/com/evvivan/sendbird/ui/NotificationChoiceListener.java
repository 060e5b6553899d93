/*
 * Maps the checked row of the notification dialog to a push trigger option for the fragment: row 0
 * gives ALL and row 1 gives OFF.
 */
package com.evvivan.sendbird.ui;

import android.content.DialogInterface;

import com.sendbird.android.GroupChannel;

class NotificationChoiceListener implements DialogInterface.OnClickListener
{
	final ChannelOptionsListener optionsListener;

	NotificationChoiceListener(ChannelOptionsListener optionsListener)
	{
		this.optionsListener = optionsListener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Dismissing first means a single tap both closes the dialog and applies the choice.
		dialog.dismiss();
		switch (which)
		{
			case 0:
				optionsListener.fragment.changeNotificationSetting(optionsListener.channel, GroupChannel.PushTriggerOption.ALL);
				return;
			case 1:
				optionsListener.fragment.changeNotificationSetting(optionsListener.channel, GroupChannel.PushTriggerOption.OFF);
		}
	}
}
