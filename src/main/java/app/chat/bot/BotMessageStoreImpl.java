/*
 * Turns each save call into one BotMessage row with a fixed view type and passes it to the shared
 * DatabaseManager. A plain line gets type 1, and the assistant's replies with extra data get types
 * 2 to 7. Lists are stored as Gson JSON text in the row's data item, and strings are stored as
 * they are. Loading uses the manager's asynchronous query and returns on the main thread.
 */
package app.chat.bot;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import database.DataQueryListener;
import database.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the voice assistant's conversation in the app database (BOT_MESSAGES).
 */
public class BotMessageStoreImpl implements BotMessageStore
{
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private void save(String text, boolean isMe, int viewType, String dataItem)
	{
		DatabaseManager.getInstance().save(new BotMessage(text, isMe, viewType, dataItem));
	}

	@Override
	public void saveFlag(String text, boolean isMe)
	{
		save(text, isMe, 1, null);
	}

	@Override
	public void saveAttachment(String text, String score)
	{
		save(text, false, 2, score);
	}

	@Override
	public void saveCards(String text, List subscores)
	{
		save(text, false, 3, new Gson().toJson(subscores));
	}

	@Override
	public void saveSuggestions(String text, List trends)
	{
		save(text, false, 4, new Gson().toJson(trends));
	}

	@Override
	public void saveBotText(String text, String location)
	{
		save(text, false, 5, location);
	}

	@Override
	public void saveUserText(String text, String phoneNumber)
	{
		save(text, false, 6, phoneNumber);
	}

	@Override
	public void saveOptions(String text, List scores)
	{
		save(text, false, 7, new Gson().toJson(scores));
	}

	@Override
	public void loadMessages(final MessagesCallback callback)
	{
		// Rows with the same DATETIME_MILLIS fall back to ID order, so two lines saved in the same
		// millisecond still come back in the order they were saved.
		DatabaseManager.getInstance().query(BotMessage.class, null, "DATETIME_MILLIS ASC, ID ASC", new DataQueryListener()
		{
			@Override
			public void onQueryResult(final ArrayList results)
			{
				// Posting through the main-looper handler runs the callback on the main thread,
				// whichever thread the query listener runs on.
				mainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						callback.onMessagesLoaded(results);
					}
				});
			}
		});
	}

	@Override
	public void deleteMessagesBefore(long timeMillis)
	{
		for (Object message : DatabaseManager.getInstance().query(BotMessage.class, null, null))
		{
			// The comparison is strict, so a message stamped exactly at timeMillis is kept.
			if (((BotMessage) message).getDatetimeMillis() < timeMillis)
			{
				DatabaseManager.getInstance().delete((BotMessage) message);
			}
		}
	}
}
