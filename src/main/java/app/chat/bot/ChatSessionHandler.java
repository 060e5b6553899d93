package app.chat.bot;

import android.os.Handler;

/**
 * The voice assistant's conversation service as ChatbotPresenter drives it: replies go to the bound
 * handler (what=1, obj the text to speak, data "suggestions").
 */
public interface ChatSessionHandler
{
	void bindHandler(Handler responseHandler);

	boolean isReady();

	/**
	 * Sends text to the assistant (null: only opens the session); skipUserInput marks text that came
	 * from a suggestion chip.
	 */
	void setSessionFlag(String text, boolean skipUserInput);

	void resetState();

	void cleanup();
}
