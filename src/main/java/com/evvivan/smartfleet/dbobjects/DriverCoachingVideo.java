/*
 * Stores one coaching lesson video record in the DriverCoachingVideo table, after Gson has filled
 * it from its snake-case JSON keys. toContentValues, createTableSql and fromCursor share the same
 * ten column names. Rows are keyed by the pair of video key and lesson id, not by the numeric
 * record id.
 */
package com.evvivan.smartfleet.dbobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evvivan.smartfleet.utility.EscapeObfuscation;
import com.google.gson.annotations.SerializedName;

import database.DatabaseEntity;

public class DriverCoachingVideo implements EscapeObfuscation, DatabaseEntity {

	@SerializedName("id")
	private int	recordId;

	@SerializedName("lesson_id")
	private String	lessonId;

	@SerializedName("lessonName")
	private String	lessonName;

	@SerializedName("pk")
	private String	videoKey;

	@SerializedName("status")
	private String	status;

	@SerializedName("state")
	private String	state;

	@SerializedName("librarytype")
	private String	videoType;

	/**
	 * The three timestamps are boxed Longs, so an absent JSON value stays null, and
	 * toContentValues writes that null into the column.
	 */
	@SerializedName("starts_at_gmt")
	private Long startsAt;

	@SerializedName("passed_at_gmt")
	private Long passedAt;

	@SerializedName("expired_at_gmt")
	private Long expiredAt;

	@Override
	public Object[] getPrimaryKeyValues() {
		// Must stay in the same order as getPrimaryKeyColumns: video key first, then lesson id.
		return new Object[] { videoKey, lessonId };
	}

	@Override
	public String getTableName() {
		return "DriverCoachingVideo";
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues value = new ContentValues();

		// recordId is a primitive int, so the NOT NULL ID column always gets a value, 0 when the
		// JSON carried no id.
		value.put("ID", recordId);
		value.put("LESSON_ID", lessonId);
		value.put("NAME", lessonName);
		value.put("VIDEO_KEY", videoKey);
		value.put("STATUS", status);
		value.put("STATE", state);
		value.put("VIDEO_TYPE", videoType);
		value.put("STARTS_TIME", startsAt);
		value.put("PASSED_TIME", passedAt);
		value.put("EXPIRY_TIME", expiredAt);

		return value;
	}

	@Override
	public String createTableSql() {
		StringBuilder builder = new StringBuilder();
		builder.append("CREATE TABLE IF NOT EXISTS ").append(getTableName()).append(" (");
		builder.append("ID NUMBER NOT NULL, ");
		builder.append("LESSON_ID TEXT, ");
		builder.append("NAME TEXT NOT NULL, ");
		builder.append("VIDEO_KEY  TEXT NOT NULL, ");
		builder.append("STATUS TEXT, ");
		builder.append("STATE TEXT, ");
		builder.append("VIDEO_TYPE TEXT, ");
		builder.append("STARTS_TIME NUMBER, ");
		builder.append("PASSED_TIME NUMBER, ");
		builder.append("EXPIRY_TIME NUMBER, ");
		// The composite key allows one row per video and lesson pair. The same video key under two
		// lessons makes two rows.
		builder.append("PRIMARY KEY (VIDEO_KEY, LESSON_ID));");

		return builder.toString();
	}

	@Override
	public DriverCoachingVideo fromCursor(Cursor cursor) {
		DriverCoachingVideo item = new DriverCoachingVideo();
		item.recordId = cursor.getInt(cursor.getColumnIndexOrThrow("ID"));
		item.lessonId = cursor.getString(cursor.getColumnIndexOrThrow("LESSON_ID"));
		item.lessonName = cursor.getString(cursor.getColumnIndexOrThrow("NAME"));
		item.videoKey = cursor.getString(cursor.getColumnIndexOrThrow("VIDEO_KEY"));
		item.status = cursor.getString(cursor.getColumnIndexOrThrow("STATUS"));
		item.state = cursor.getString(cursor.getColumnIndexOrThrow("STATE"));
		item.videoType = cursor.getString(cursor.getColumnIndexOrThrow("VIDEO_TYPE"));
		// No isNull check is made for the time columns, so a NULL is read through getLong and the
		// field gets whatever the cursor returns for it, not null.
		item.startsAt = cursor.getLong(cursor.getColumnIndexOrThrow("STARTS_TIME"));
		item.passedAt = cursor.getLong(cursor.getColumnIndexOrThrow("PASSED_TIME"));
		item.expiredAt = cursor.getLong(cursor.getColumnIndexOrThrow("EXPIRY_TIME"));
		return item;
	}

	@Override
	public boolean isSyncable() {
		return true;
	}

	/**
	 * @return the lessonName
	 */
	public String getLessonName() {
		return lessonName;
	}

	/**
	 * @return the videoKey
	 */
	public String getVideoKey() {
		return videoKey;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public String[] getPrimaryKeyColumns() {
		return new String[] { "VIDEO_KEY", "LESSON_ID" };
	}

	/**
	 * @return the startsAt
	 */
	public Long getStartsAt() {
		return startsAt;
	}

	/**
	 * @return the expiredAt
	 */
	public Long getExpiredAt() {
		return expiredAt;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * @return the videoType
	 */
	public String getVideoType() {
		return videoType;
	}
}
