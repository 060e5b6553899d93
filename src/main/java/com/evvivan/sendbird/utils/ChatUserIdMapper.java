package com.evvivan.sendbird.utils;

import app.chat.storage.EvvivanChatUser;

import java.util.function.Function;

/**
 * Maps a chat user row to its user id (SendBirdContactsProvider's id list for the user query).
 */
public class ChatUserIdMapper implements Function<EvvivanChatUser, String>
{
	@Override
	public String apply(EvvivanChatUser chatUser)
	{
		return chatUser.userId;
	}
}
