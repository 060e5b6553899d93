/*
 * Describes one selectable time zone: its label, Java zone id, daylight and standard names, and
 * both offsets. Gson reads it, and a SQLite table keyed by the numeric id caches it.
 * toContentValues and fromCursor cover the same eight columns. In memory, identity follows the
 * Java zone id instead of the key. The alias methods at the end expose that id and the name under
 * a second set of names.
 */
package com.evvivan.smartfleet.dbobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

import database.DatabaseEntity;

public class TimeZoneInfo implements DatabaseEntity
{
	@SerializedName("id")
	private Integer id;

	@SerializedName("name")
	private String name;

	@SerializedName("description")
	private String description;

	@SerializedName("javaTzId")
	private String javaTzId;

	@SerializedName("dstName")
	private String dstName;

	@SerializedName("nonDstName")
	private String nonDstName;

	@SerializedName("offset")
	private Integer offset;

	@SerializedName("dstOffset")
	private Integer dstOffset;

	@Override
	public ContentValues toContentValues()
	{
		ContentValues cv = new ContentValues();
		cv.put("ID", id);
		cv.put("NAME", name);
		cv.put("DESC", description);
		cv.put("JAVA_TZ_ID", javaTzId);
		cv.put("DST_NAME", dstName);
		cv.put("NON_DST_NAME", nonDstName);
		cv.put("OFFSET", offset);
		cv.put("DST_OFFSET", dstOffset);
		return cv;
	}

	@Override
	public String getCreateTableSql()
	{
		// NAME and JAVA_TZ_ID are NOT NULL, so SQLite rejects an insert of an entry that lacks
		// either one.
		return "CREATE TABLE IF NOT EXISTS " + getTableName() + " (ID NUMBER NOT NULL, NAME TEXT NOT NULL, DESC TEXT, JAVA_TZ_ID TEXT NOT NULL," +
				" DST_NAME TEXT, NON_DST_NAME TEXT, OFFSET NUMBER, DST_OFFSET NUMBER, PRIMARY KEY (ID));";
	}

	@Override
	public TimeZoneInfo fromCursor(Cursor cursor)
	{
		TimeZoneInfo tzInfo = new TimeZoneInfo();
		// getInt returns a primitive that is boxed into the Integer fields, so rows read back here
		// always carry a non-null id and offsets.
		tzInfo.id = cursor.getInt(cursor.getColumnIndexOrThrow("ID"));
		tzInfo.name = cursor.getString(cursor.getColumnIndexOrThrow("NAME"));
		tzInfo.description = cursor.getString(cursor.getColumnIndexOrThrow("DESC"));
		tzInfo.javaTzId = cursor.getString(cursor.getColumnIndexOrThrow("JAVA_TZ_ID"));
		tzInfo.dstName = cursor.getString(cursor.getColumnIndexOrThrow("DST_NAME"));
		tzInfo.nonDstName = cursor.getString(cursor.getColumnIndexOrThrow("NON_DST_NAME"));
		tzInfo.offset = cursor.getInt(cursor.getColumnIndexOrThrow("OFFSET"));
		tzInfo.dstOffset = cursor.getInt(cursor.getColumnIndexOrThrow("DST_OFFSET"));
		return tzInfo;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVersion)
	{

	}

	@Override
	public Object[] getPrimaryKeyValues()
	{
		return new Object[]{id};
	}

	@Override
	public String getTableName()
	{
		return "TIMEZONE";
	}

	public String getJavaTzId()
	{
		return javaTzId;
	}
	public void setJavaTzId(String id)
	{
		this.javaTzId = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	@Override
	public String toString()
	{
		// The label is the plain name, so anything that shows the object through toString shows
		// the name; it is null when name is unset.
		return name;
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

		TimeZoneInfo other = (TimeZoneInfo) otherObj;
		// Two entries with the same Java zone id are equal even if their numeric ids differ;
		// Objects.equals treats two null ids as equal.
		return Objects.equals(javaTzId, other.javaTzId);

	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(javaTzId);
	}

	@Override
	public boolean isPersistable()
	{
		return true;
	}

	@Override
	public String[] getPrimaryKeyColumns()
	{
		return new String[]{"ID"};
	}

	// The timezone picker reads the zone (its Java id) and its label under these names.

	public String getId()
	{
		// Returns the Java zone id, not the numeric id used as the table key.
		return getJavaTzId();
	}

	public void setId(String id)
	{
		setJavaTzId(id);
	}

	public String getDisplayName()
	{
		return getName();
	}

	public void setDisplayName(String displayName)
	{
		setName(displayName);
	}
}
