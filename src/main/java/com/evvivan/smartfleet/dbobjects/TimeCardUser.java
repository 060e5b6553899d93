/*
 * Carries one user's time-card status: identity, name parts, profile picture, and the type, time
 * and shift of the latest event. Gson fills it, and SQLite stores one row per user.
 * toContentValues and fromCursor map the same eight columns in opposite directions. USER_ID is the
 * only key column, and equals and hashCode also use only that id.
 */
package com.evvivan.smartfleet.dbobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evvivan.smartfleet.utility.Utils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import database.DatabaseEntity;

public class TimeCardUser implements DatabaseEntity, Serializable
{
	@SerializedName("userId")
	public String userId;

	@SerializedName("username")
	public String username;

	@SerializedName("firstName")
	public String firstName;

	@SerializedName("latestEventType")
	public int latestEventType;

	@SerializedName("latestEventTime")
	public long latestEventTime;

	@SerializedName("latestShiftId")
	public String latestShiftId;

	@SerializedName("lastName")
	public String lastName;

	@SerializedName("profilePicUrl")
	public String profilePicUrl;


	@Override
	public ContentValues toContentValues()
	{
		ContentValues cv = new ContentValues();
		cv.put("USER_ID", userId);
		cv.put("USER_NAME", username);
		cv.put("FIRST_NAME", firstName);
		cv.put("LAST_NAME", lastName);
		// The event type and time go into NUMBER columns and come back through getInt and getLong,
		// so they keep their Java widths.
		cv.put("LAST_EVENT_TYPE", latestEventType);
		cv.put("LAST_EVENT_TIME", latestEventTime);
		cv.put("SHIFT_ID", latestShiftId);
		cv.put("PROFILE_PIC", profilePicUrl);
		return cv;
	}

	@Override
	public String getCreateTableSql()
	{
		return "CREATE TABLE IF NOT EXISTS " + getTableName() + " (USER_ID TEXT NOT NULL PRIMARY KEY, USER_NAME TEXT, FIRST_NAME TEXT, LAST_NAME TEXT, " +
				"PROFILE_PIC TEXT, LAST_EVENT_TYPE NUMBER, LAST_EVENT_TIME NUMBER, SHIFT_ID TEXT);";
	}

	@Override
	public TimeCardUser fromCursor(Cursor cursor)
	{
		TimeCardUser user = new TimeCardUser();
		user.userId = cursor.getString(cursor.getColumnIndexOrThrow("USER_ID"));
		user.username = cursor.getString(cursor.getColumnIndexOrThrow("USER_NAME"));
		user.firstName = cursor.getString(cursor.getColumnIndexOrThrow("FIRST_NAME"));
		user.lastName = cursor.getString(cursor.getColumnIndexOrThrow("LAST_NAME"));
		user.latestEventType = cursor.getInt(cursor.getColumnIndexOrThrow("LAST_EVENT_TYPE"));
		user.latestEventTime = cursor.getLong(cursor.getColumnIndexOrThrow("LAST_EVENT_TIME"));
		user.latestShiftId = cursor.getString(cursor.getColumnIndexOrThrow("SHIFT_ID"));
		user.profilePicUrl = cursor.getString(cursor.getColumnIndexOrThrow("PROFILE_PIC"));
		return user;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVersion)
	{

	}

	@Override
	public Object[] getPrimaryKeyValues()
	{
		return new Object[]{userId};
	}

	@Override
	public String getTableName()
	{
		return "TimeCardUser";
	}

	/**
	 * Holds the composed name once a non-blank result has been built; it is not cleared when
	 * firstName or lastName change later.
	 */
	private String cachedFullName;
	public String getFullName()
	{
		// A blank cache causes a rebuild, so when both parts are blank the result is the empty
		// string and it is rebuilt on every call. Example: firstName " Ann " and lastName null
		// give "Ann " before the final trim, then "Ann".
		if(Utils.isBlankString(cachedFullName)){
			cachedFullName = (Utils.isBlankString(firstName) ? "" : firstName.trim()) + " "
					+ (Utils.isBlankString(lastName) ? "" : lastName.trim());
			cachedFullName = cachedFullName.trim();
		}
		return cachedFullName;
	}

	@Override
	public boolean equals(Object otherObj)
	{
		if(this == otherObj){
			return true;
		}

		if(otherObj == null || getClass() != otherObj.getClass()){
			return false;
		}

		TimeCardUser other = (TimeCardUser) otherObj;
		// Only userId decides equality, so two objects holding different snapshots of one user are
		// equal, in line with the single-column key.
		return userId.equals(other.userId);

	}
	@Override
	public int hashCode()
	{
		return userId.hashCode();
	}

	@Override
	public boolean isPersistable()
	{
		return true;
	}

	@Override
	public String[] getPrimaryKeyColumns()
	{
		return new String[]{"USER_ID"};
	}
}
