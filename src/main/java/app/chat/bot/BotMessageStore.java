package app.chat.bot;

import java.util.List;

/**
 * The voice assistant's stored conversation. Each save adds one line of a kind that
 * ChatBotRecyclerViewAdapter draws (see BotMessage).
 */
public interface BotMessageStore
{
	interface MessagesCallback
	{
		void onMessagesLoaded(List messages);
	}

	/**
	 * A plain text line, from the user (isMe) or the assistant.
	 */
	void saveFlag(String text, boolean isMe);

	/**
	 * The assistant's text with the user's score.
	 */
	void saveAttachment(String text, String score);

	/**
	 * The assistant's text with the sub-scores.
	 */
	void saveCards(String text, List subscores);

	/**
	 * The assistant's text with the score trend.
	 */
	void saveSuggestions(String text, List trends);

	/**
	 * The assistant's text with the location ("lat,lon").
	 */
	void saveBotText(String text, String location);

	/**
	 * The assistant's text with the customer care phone number.
	 */
	void saveUserText(String text, String phoneNumber);

	/**
	 * The assistant's text with the leaderboard scores.
	 */
	void saveOptions(String text, List scores);

	/**
	 * Loads the conversation, oldest first, and hands it over on the main thread.
	 */
	void loadMessages(MessagesCallback callback);

	void deleteMessagesBefore(long timeMillis);
}
