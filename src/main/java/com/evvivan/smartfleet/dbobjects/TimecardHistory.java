/*
 * Records one time-card event as a timestamp and an event type, stored in a two-column SQLite
 * table keyed by the timestamp.
 */
package com.evvivan.smartfleet.dbobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.SerializedName;

import database.DatabaseEntity;

public class TimecardHistory implements DatabaseEntity
{
	@SerializedName("eventTime")
	public long eventTime;

	@SerializedName("eventType")
	public int eventType;


	public TimecardHistory()
	{

	}

	/**
	 * Builds an event ready for toContentValues; the no-argument constructor is the one fromCursor
	 * uses.
	 */
	public TimecardHistory(long eventTime, int eventType)
	{
		this.eventTime = eventTime;
		this.eventType = eventType;
	}


	@Override
	public ContentValues toContentValues()
	{
		ContentValues cv = new ContentValues();
		cv.put("TIMESTAMP", eventTime);
		cv.put("EVENT_TYPE", eventType);
		return cv;
	}

	@Override
	public String getCreateTableSql()
	{
		// TIMESTAMP alone is the key, so two events with the same eventTime share one key value
		// and cannot both exist as rows.
		return "CREATE TABLE IF NOT EXISTS " + getTableName() + " (TIMESTAMP NUMBER NOT NULL PRIMARY KEY, EVENT_TYPE NUMBER NOT NULL);";
	}

	@Override
	public TimecardHistory fromCursor(Cursor cursor)
	{
		TimecardHistory timecardHistory = new TimecardHistory();
		timecardHistory.eventTime = cursor.getLong(cursor.getColumnIndexOrThrow("TIMESTAMP"));
		timecardHistory.eventType = cursor.getInt(cursor.getColumnIndexOrThrow("EVENT_TYPE"));
		return timecardHistory;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVersion)
	{

	}

	@Override
	public Object[] getPrimaryKeyValues()
	{
		// Boxed to Long inside the array, matching the single TIMESTAMP column.
		return new Object[]{eventTime};
	}

	@Override
	public String getTableName()
	{
		return "TIMECARD_HISTORY";
	}

	@Override
	public boolean isPersistable()
	{
		return true;
	}

	@Override
	public String[] getPrimaryKeyColumns()
	{
		return new String[]{"TIMESTAMP"};
	}
}
