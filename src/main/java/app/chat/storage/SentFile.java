/*
 * Records, for each chat message id, either the path of a file sent from this device or the id of
 * the download fetching it. Each record is one SB_SENT_FILES row keyed by MSG_ID, so a message has
 * at most one row.
 */
package app.chat.storage;

import android.content.ContentValues;
import android.database.Cursor;

import database.DatabaseEntity;

/**
 * The local copy of a chat file message, by message id: the path of the file this device sent, or
 * the DownloadManager id of the download started from the thread.
 */
public class SentFile implements DatabaseEntity
{
	private long msgId;
	private String filePath;
	/**
	 * A Long, so "no download" is distinct from id 0: null is written as SQL NULL.
	 */
	private Long downloadId;

	public SentFile()
	{
	}

	public SentFile(long msgId, String filePath, Long downloadId)
	{
		this.msgId = msgId;
		this.filePath = filePath;
		this.downloadId = downloadId;
	}

	public String getFilePath()
	{
		return filePath;
	}

	public Long getDownloadId()
	{
		return downloadId;
	}

	@Override
	public String getTableName()
	{
		return "SB_SENT_FILES";
	}

	@Override
	public String createTableSql()
	{
		return "CREATE TABLE IF NOT EXISTS " + getTableName() + " (MSG_ID INTEGER NOT NULL PRIMARY KEY, FILE_PATH TEXT, DOWNLOAD_ID INTEGER)";
	}

	@Override
	public String[] getKeyColumns()
	{
		return new String[]{"MSG_ID"};
	}

	@Override
	public Object[] getKeyValues()
	{
		return new Object[]{msgId};
	}

	@Override
	public ContentValues toContentValues()
	{
		ContentValues values = new ContentValues();
		values.put("MSG_ID", msgId);
		values.put("FILE_PATH", filePath);
		values.put("DOWNLOAD_ID", downloadId);
		return values;
	}

	@Override
	public SentFile fromCursor(Cursor cursor)
	{
		int downloadColumn = cursor.getColumnIndexOrThrow("DOWNLOAD_ID");
		return new SentFile(cursor.getLong(cursor.getColumnIndexOrThrow("MSG_ID")),
				cursor.getString(cursor.getColumnIndexOrThrow("FILE_PATH")),
				cursor.isNull(downloadColumn) ? null : cursor.getLong(downloadColumn));
	}
}
