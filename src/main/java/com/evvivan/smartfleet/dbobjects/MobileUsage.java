/*
 * Maps one phone-usage event between Gson JSON fields and a row of the MOBILE_USAGE SQLite table.
 * toContentValues and fromCursor convert in each direction using the column names that
 * createTableSql declares, and onUpgrade adds columns that older schema versions lacked. The GPS
 * location is not stored in the row. Only stitchRecordId is saved, and fromCursor calls
 * loadStitchRecord, which fetches the matching StitchRecord through DatabaseManager and copies its
 * gpsFix. Rows are keyed by eventTime alone, so getKeyColumns and getKeyValues both name only
 * TIMESTAMP.
 */
package com.evvivan.smartfleet.dbobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evvivan.framework.util.FileLogger;
import com.google.gson.annotations.SerializedName;

import app.gps.GpsFix;
import app.gps.StitchRecord;
import database.DatabaseEntity;
import database.DatabaseManager;

import java.util.ArrayList;

public class MobileUsage implements DatabaseEntity
{

	@SerializedName("eventTime")
	public long eventTime;
	@SerializedName("eventTypeId")
	public int eventTypeId;
	@SerializedName("misc")
	public String extraString;
	@SerializedName("location")
	public GpsFix gpsFix;
	@SerializedName("vehicleSpeed")
	public long vehicleSpeed;
	@SerializedName("duration")
	public long duration;
	@SerializedName("trackeeId")
	public String trackeeId;

	/**
	 * Like the three fields below, this is transient, so Gson leaves it out of JSON. The value -1
	 * means no stitch record is linked, and loadStitchRecord skips the lookup for any value of
	 * zero or less.
	 */
	private transient long stitchRecordId = -1L;
	private transient StitchRecord stitchRecord;
	private transient String phNumber = null;
	private transient boolean posted = false;

	@Override
	public ContentValues toContentValues()
	{
		// gpsFix, phNumber and posted are not written here; the location is restored only through
		// stitchRecordId when the row is read back.
		ContentValues values = new ContentValues();
		values.put("TIMESTAMP", eventTime);
		values.put("EVENT_ID", eventTypeId);
		values.put("STITCH_RECORD_ID", stitchRecordId);
		values.put("EXTRA_STRING", extraString);
		values.put("SPEED", vehicleSpeed);
		values.put("DURATION", duration);
		if (trackeeId == null) {
			values.putNull("TRACKEE_ID");
		} else {
			values.put("TRACKEE_ID", trackeeId);
		}
		return values;
	}

	@Override
	public String createTableSql()
	{
		StringBuilder tableStatement = new StringBuilder();
		tableStatement.append("CREATE TABLE IF NOT EXISTS ").append(getTableName());
		tableStatement.append(" (");
		tableStatement.append("TIMESTAMP NUMBER NOT NULL, ");
		tableStatement.append("EVENT_ID NUMBER NOT NULL, ");
		tableStatement.append("STITCH_RECORD_ID NUMBER, ");
		tableStatement.append("EXTRA_STRING TEXT, ");
		tableStatement.append("SPEED NUMBER, ");
		tableStatement.append("DURATION NUMBER, ");
		tableStatement.append("TRACKEE_ID TEXT, ");
		// Because TIMESTAMP is the only key column, two events with the same eventTime share one
		// primary key.
		tableStatement.append("PRIMARY KEY (TIMESTAMP)");
		tableStatement.append(");");

		return tableStatement.toString();
	}

	@Override
	public MobileUsage fromCursor(Cursor cursor)
	{
		MobileUsage usage = new MobileUsage();
		usage.eventTime = cursor.getLong(cursor.getColumnIndexOrThrow("TIMESTAMP"));
		usage.eventTypeId = cursor.getInt(cursor.getColumnIndexOrThrow("EVENT_ID"));
		usage.extraString = cursor.getString(cursor.getColumnIndexOrThrow("EXTRA_STRING"));
		usage.stitchRecordId = cursor.getLong(cursor.getColumnIndexOrThrow("STITCH_RECORD_ID"));
		usage.vehicleSpeed = cursor.getLong(cursor.getColumnIndexOrThrow("SPEED"));
		usage.duration = cursor.getLong(cursor.getColumnIndexOrThrow("DURATION"));
		usage.trackeeId = cursor.getString(cursor.getColumnIndexOrThrow("TRACKEE_ID"));

		// Resolve the GPS fix from the linked stitch record.
		usage.loadStitchRecord();

		// loadStitchRecord's boolean is not checked, so a missing stitch record simply leaves
		// gpsFix null on the returned object.
		return usage;
	}

	public long getStitchRecordId()
	{
		return stitchRecordId;
	}

	@Override
	public String getTableName()
	{
		return "MOBILE_USAGE";
	}

	/**
	 * Returns true without a lookup when stitchRecordId is zero or less, and false when no
	 * StitchRecord row has that ID. Otherwise it copies the record's gpsFix and returns its
	 * isIgnored(). For example, stitchRecordId 42 queries with the filter ID=42 and uses the first
	 * row returned.
	 */
	public boolean loadStitchRecord()
	{

		if (stitchRecordId <= 0)
			return true;

		DatabaseManager dbManager = DatabaseManager.getInstance();
		ArrayList<StitchRecord> records = dbManager.query(StitchRecord.class, "ID=" + stitchRecordId);
		if (records == null || records.isEmpty())
		{
			return false;
		}

		stitchRecord = records.get(0);
		gpsFix = stitchRecord.gpsFix;
		return stitchRecord.isIgnored();
	}

	@Override
	public boolean isPersistable()
	{
		return true;
	}

	@Override
	public Object[] getKeyValues()
	{
		return new Object[]{ eventTime };
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Migrations are cumulative. oldVersion 3 runs this block and the next one, oldVersion 10
		// runs only the TRACKEE_ID block, and 49 or higher changes nothing.
		if (oldVersion < 5)
		{
			StringBuilder upgradeStatment = new StringBuilder();
			upgradeStatment.append("ALTER TABLE ").append(getTableName());
			upgradeStatment.append(" ADD ").append("DURATION").append(" NUMBER;");

			try
			{
				db.execSQL(upgradeStatment.toString());
			}
			catch (Exception e)
			{
				FileLogger.error("MobileUsage", "Error while adding new column.", e);

				// On failure the table is dropped and rebuilt from createTableSql. Every stored
				// usage row is discarded, but the new schema has all current columns.
				db.execSQL("DROP TABLE IF EXISTS " + getTableName());
				db.execSQL(createTableSql());
			}
		}
		if (oldVersion < 49) {
			StringBuilder upgradeStatment = new StringBuilder();
			upgradeStatment.append("ALTER TABLE ").append(getTableName());
			upgradeStatment.append(" ADD ").append("TRACKEE_ID").append(" TEXT;");

			try
			{
				// If the first block rebuilt the table, TRACKEE_ID already exists, so this ALTER
				// throws and the table is dropped and rebuilt once more.
				db.execSQL(upgradeStatment.toString());
			}
			catch (Exception e)
			{
				FileLogger.error("MobileUsage", "Error while adding trackee column.", e);

				db.execSQL("DROP TABLE IF EXISTS " + getTableName());
				db.execSQL(createTableSql());
			}
		}
	}

	@Override
	public String[] getKeyColumns()
	{
		return new String[]{ "TIMESTAMP" };
	}

	public void setPhNumber(String phNumber)
	{
		this.phNumber = phNumber;
	}

	public void setPosted(boolean posted)
	{
		this.posted = posted;
	}

	public void setStitchRecordId(long stitchRecordId)
	{
		this.stitchRecordId = stitchRecordId;
	}

	@Override
	public String toString() {
		return "MobileUsage{" +
				"timeStamp=" + eventTime +
				", eventId=" + eventTypeId +
				", extra_string='" + extraString + '\'' +
				", gpsFix=" + gpsFix +
				", vehicleSpeed=" + vehicleSpeed +
				", duration=" + duration +
				", trackeeId='" + trackeeId + '\'' +
				", stitchRecordId=" + stitchRecordId +
				", stitchRecord=" + stitchRecord +
				", phNumber='" + phNumber + '\'' +
				", isPosted=" + posted +
				'}';
	}

	public void setTime(long time)
	{
		this.eventTime = time;
	}

	public void setEventType(int eventType)
	{
		this.eventTypeId = eventType;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void setExtraString(String extraString)
	{
		this.extraString = extraString;
	}

	public void setTrackeeId(String trackeeId)
	{
		this.trackeeId = trackeeId;
	}

	public void setVehicleSpeed(long vehicleSpeed)
	{
		this.vehicleSpeed = vehicleSpeed;
	}
}
