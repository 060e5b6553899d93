/*
 * Runs when the leave confirmation's positive button is pressed and asks the fragment to leave the
 * channel held by the options listener.
 */
package com.evvivan.sendbird.ui;

import android.content.DialogInterface;

class LeaveConfirmListener implements DialogInterface.OnClickListener
{
	final ChannelOptionsListener optionsListener;

	LeaveConfirmListener(ChannelOptionsListener optionsListener)
	{
		this.optionsListener = optionsListener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		optionsListener.fragment.leaveChannel(optionsListener.channel);
	}
}
