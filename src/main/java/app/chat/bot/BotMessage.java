/*
 * Maps a chat line to and from the BOT_MESSAGES table through the DatabaseEntity methods.
 * createTableSql defines the columns, toContentValues fills them for writes, and fromCursor builds
 * a new object from a query row.
 */
package app.chat.bot;

import android.content.ContentValues;
import android.database.Cursor;

import database.DatabaseEntity;

/**
 * One line of the voice assistant's conversation: who said it (isMe "true"/"false"), the text, when,
 * the row kind that ChatBotRecyclerViewAdapter draws (1 text, 2 score, 3 score details, 4 score
 * trends, 5 location, 6 contact us, 7 leaderboard) and that kind's data (a number, JSON or text).
 */
public class BotMessage implements DatabaseEntity
{
	/**
	 * The only key column, filled by SQLite's AUTOINCREMENT. It is left out of toContentValues so
	 * the database assigns it, and a newly built message keeps 0 here until it is read back.
	 */
	private long id;
	private String message;
	private String isMe;
	private long datetimeMillis;
	private int viewType;
	private String dataItem;

	public BotMessage()
	{
	}

	public BotMessage(String message, boolean isMe, int viewType, String dataItem)
	{
		this.message = message;
		// Stored as the text "true" or "false" to match the IS_ME TEXT column.
		this.isMe = String.valueOf(isMe);
		// Creation time of the object, not the time it is saved.
		this.datetimeMillis = System.currentTimeMillis();
		this.viewType = viewType;
		this.dataItem = dataItem;
	}

	public String getMessage()
	{
		return message;
	}

	public String getIsMe()
	{
		return isMe;
	}

	public long getDatetimeMillis()
	{
		return datetimeMillis;
	}

	public int getViewType()
	{
		return viewType;
	}

	public String getDataItem()
	{
		return dataItem;
	}

	@Override
	public String getTableName()
	{
		return "BOT_MESSAGES";
	}

	@Override
	public String createTableSql()
	{
		return "CREATE TABLE IF NOT EXISTS " + getTableName() + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, MESSAGE TEXT, IS_ME TEXT, "
				+ "DATETIME_MILLIS INTEGER, VIEW_TYPE INTEGER, DATA_ITEM TEXT)";
	}

	@Override
	public String[] getKeyColumns()
	{
		return new String[]{"ID"};
	}

	@Override
	public Object[] getKeyValues()
	{
		return new Object[]{id};
	}

	@Override
	public ContentValues toContentValues()
	{
		ContentValues values = new ContentValues();
		values.put("MESSAGE", message);
		values.put("IS_ME", isMe);
		values.put("DATETIME_MILLIS", datetimeMillis);
		values.put("VIEW_TYPE", viewType);
		values.put("DATA_ITEM", dataItem);
		return values;
	}

	@Override
	public BotMessage fromCursor(Cursor cursor)
	{
		// Returns a new object and leaves this one untouched, so any instance, even an empty one,
		// can act as the reader. The cursor must already be on a row, and a missing column makes
		// getColumnIndexOrThrow throw IllegalArgumentException.
		BotMessage botMessage = new BotMessage();
		botMessage.id = cursor.getLong(cursor.getColumnIndexOrThrow("ID"));
		botMessage.message = cursor.getString(cursor.getColumnIndexOrThrow("MESSAGE"));
		botMessage.isMe = cursor.getString(cursor.getColumnIndexOrThrow("IS_ME"));
		botMessage.datetimeMillis = cursor.getLong(cursor.getColumnIndexOrThrow("DATETIME_MILLIS"));
		botMessage.viewType = cursor.getInt(cursor.getColumnIndexOrThrow("VIEW_TYPE"));
		botMessage.dataItem = cursor.getString(cursor.getColumnIndexOrThrow("DATA_ITEM"));
		return botMessage;
	}
}
