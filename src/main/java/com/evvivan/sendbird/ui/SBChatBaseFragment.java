package com.evvivan.sendbird.ui;

import app.BaseApplication;

import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;

/**
 * Base of the chat screens that are pushed on the navigator (contact list, group picker, group name,
 * sharing, the thread).
 */
public abstract class SBChatBaseFragment extends FleetBaseFragment
{
	/**
	 * Set while the screen sends a message or file, so a second act waits for the first.
	 */
	private boolean sending = false;

	public abstract String getLogTag();

	protected boolean isSending()
	{
		return sending;
	}

	protected void setSending(boolean sending)
	{
		this.sending = sending;
	}

	protected String getTitle()
	{
		return BaseApplication.getAppContext().getString(R.string.chat_title);
	}

	public boolean isTitleVisible()
	{
		return true;
	}

	@Override
	protected String getScreenTitle()
	{
		return isTitleVisible() ? getTitle() : "";
	}

	@Override
	public void initViews()
	{
	}

	/**
	 * Brings the screen's input in line with what the chat state now allows.
	 */
	public void updateComposerState()
	{
	}
}
