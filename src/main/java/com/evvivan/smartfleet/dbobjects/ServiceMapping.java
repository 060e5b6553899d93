/*
 * Holds one service line of an appointment, filled by Gson from the JSON keys in the annotations
 * and stored in a SQLite table through the DatabaseEntity methods. toContentValues and fromCursor
 * map the same ten columns in opposite directions. The row key is the pair of the numeric id and
 * the appointment id, so one id can have its own row under each appointment. publishUpdate passes
 * the entry to DatabaseManager.save while isPersistable reports true; at any other time
 * isPersistable reports false.
 */
package com.evvivan.smartfleet.dbobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import database.DatabaseEntity;
import database.DatabaseManager;

public class ServiceMapping implements DatabaseEntity, Serializable, ServiceType
{
	@SerializedName("id")
	private Long id;
	@SerializedName("title")
	private String title;
	@SerializedName("serviceId")
	private String serviceId;
	@SerializedName("description")
	private String description;
	@SerializedName("defaultServiceTime")
	private String defaultServiceTime;
	@SerializedName("defaultCost")
	private String defaultCost;
	@SerializedName("serviceIdAsAddon")
	private String serviceIdAsAddon;
	@SerializedName("primary")
	private boolean primary;
	@SerializedName("apptId")
	private String apptId;
	@SerializedName("recommended")
	private boolean recommended;

	/**
	 * Gate read by isPersistable. Being transient keeps it out of Java serialization and out of
	 * the fields Gson handles by default. Being volatile makes a write on one thread visible to a
	 * read on another.
	 */
	private transient volatile boolean notifying = false;

	public ServiceMapping()
	{
	}


	@Override
	public ContentValues toContentValues()
	{
		ContentValues cv = new ContentValues();
		cv.put("ID", id);
		cv.put("APPT_ID", apptId);
		cv.put("SVC_ID", serviceId);
		cv.put("TITLE", title);
		cv.put("DESC", description);
		cv.put("SVC_TIME", defaultServiceTime);
		cv.put("COST", defaultCost);
		cv.put("SVC_ID_ADD_ON", serviceIdAsAddon);
		// SQLite has no boolean type, so both flags are stored as 1 or 0; fromCursor turns any
		// nonzero value back into true.
		cv.put("IS_PRIMARY", primary ? 1 : 0);
		cv.put("RECOMMENDED", recommended ? 1 : 0);
		return cv;
	}

	@Override
	public String getCreateTableSql()
	{
		return "CREATE TABLE IF NOT EXISTS " + getTableName() + " (ID NUMBER NOT NULL, APPT_ID TEXT NOT NULL, " +
				"SVC_ID TEXT, TITLE TEXT, DESC TEXT, SVC_TIME TEXT, COST TEXT, SVC_ID_ADD_ON TEXT, IS_PRIMARY NUMBER, RECOMMENDED NUMBER, PRIMARY KEY (ID, APPT_ID));";
	}


	@Override
	public ServiceMapping fromCursor(Cursor cursor)
	{
		ServiceMapping serviceMapping = new ServiceMapping();

		// Columns are looked up by name, so their order in the table does not matter;
		// getColumnIndexOrThrow throws IllegalArgumentException if a column is missing from the
		// cursor.
		serviceMapping.id = cursor.getLong(cursor.getColumnIndexOrThrow("ID"));
		serviceMapping.apptId = cursor.getString(cursor.getColumnIndexOrThrow("APPT_ID"));
		serviceMapping.serviceId = cursor.getString(cursor.getColumnIndexOrThrow("SVC_ID"));
		serviceMapping.title = cursor.getString(cursor.getColumnIndexOrThrow("TITLE"));
		serviceMapping.description = cursor.getString(cursor.getColumnIndexOrThrow("DESC"));
		serviceMapping.defaultServiceTime = cursor.getString(cursor.getColumnIndexOrThrow("SVC_TIME"));
		serviceMapping.defaultCost = cursor.getString(cursor.getColumnIndexOrThrow("COST"));
		serviceMapping.serviceIdAsAddon = cursor.getString(cursor.getColumnIndexOrThrow("SVC_ID_ADD_ON"));
		serviceMapping.primary = cursor.getInt(cursor.getColumnIndexOrThrow("IS_PRIMARY")) != 0;
		serviceMapping.recommended = cursor.getInt(cursor.getColumnIndexOrThrow("RECOMMENDED")) != 0;

		return serviceMapping;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer)
	{

	}

	@Override
	public String[] getPrimaryKeyColumns()
	{
		return new String[]{"ID", "APPT_ID"};
	}

	@Override
	public Object[] getPrimaryKeyValues()
	{
		// Keeps the order of getPrimaryKeyColumns: position 0 pairs with ID and position 1 with
		// APPT_ID.
		return new Object[]{id, apptId};
	}

	@Override
	public String getTableName()
	{
		return "FirestoneServiceMapping";
	}

	// Only true while publishUpdate() hands this entry to the database manager.
	@Override
	public boolean isPersistable()
	{
		return notifying;
	}

	public String getDescription()
	{
		return description;
	}

	public String getTitle()
	{
		return title;
	}

	public String getServiceId()
	{
		return serviceId;
	}

	public void publishUpdate()
	{
		// The flag is set before save and cleared after it, so isPersistable reports true only
		// while this call is inside save.
		notifying = true;
		DatabaseManager.getInstance().save(this);
		notifying = false;
	}
}
