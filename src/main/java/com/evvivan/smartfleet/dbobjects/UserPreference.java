/*
 * Stores one preference as a pair of strings in the USER_PREF table, with the name as the primary
 * key so each name holds a single value. The Gson names k and v carry the same pair in JSON.
 * fromCursor fills a new instance, and onUpgrade clears a related entry in AppPreferences for old
 * versions.
 */
package com.evvivan.smartfleet.dbobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evvivan.framework.util.AppPreferences;
import database.DbEntity;
import com.google.gson.annotations.SerializedName;

/**
 * Database class for user preferences.
 */
public class UserPreference implements DbEntity {
	@SerializedName("k")
	private String key; // Contains Preference Name
	@SerializedName("v")
	private String value; // Contains Preference Value, independent of data type of preference.
	
	/**
	 * No-argument form used by fromCursor, which then fills the fields directly.
	 */
	public UserPreference() {
	}

	public UserPreference(String key, String value) {
		this.key = key;
		this.value = value;
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("KEY", key);
		cv.put("VALUE", value);
		return cv;
	}

	@Override
	public String getCreateTableSql() {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
		sql.append(getTableName()).append(" (");
		// VALUE may be NULL, so getValue can return null for a key that is stored.
		sql.append("KEY TEXT NOT NULL PRIMARY KEY, ");
		sql.append("VALUE TEXT").append(");");
		return sql.toString();
	}

	@Override
	public UserPreference fromCursor(Cursor cursor) {
		UserPreference pref = new UserPreference();
		pref.key = cursor.getString(cursor.getColumnIndexOrThrow("KEY"));
		pref.value = cursor.getString(cursor.getColumnIndexOrThrow("VALUE"));
		return pref;
	}

	/**
	 * @return The preference name.
	 */
	public String getKey() {
		return key;
	}

	@Override
	public String getTableName() {
		return "USER_PREF";
	}

	/**
	 * @return The preference value.
	 */
	public String getValue() {
		return value;
	}

	@Override
	public boolean supportsUpsert() {
		return true;
	}

	@Override
	public Object[] getPrimaryKeyValues() {
		// Same single column as getPrimaryKeyColumns.
		return new Object[]{key};
	}

	@Override
	public void onUpgrade(final SQLiteDatabase dbInstance, final int oldVersion, final int newVersion) {

		// Upgrading from any version below 56 removes the LAST_PROFILE_SYNC_TIME entry from
		// AppPreferences, not from this table. For example, oldVersion 55 removes it and 56 keeps
		// it. The USER_PREF table itself is left as it is.
		if(oldVersion < 56) {
			AppPreferences.getInstance().remove("LAST_PROFILE_SYNC_TIME");
		}
	}

	@Override
	public String[] getPrimaryKeyColumns() {
		return new String[] {"KEY"};
	}

	@Override
	public String toString() {
		return "UserPref [key=" + key + ", value=" + value + "]";
	}
}
