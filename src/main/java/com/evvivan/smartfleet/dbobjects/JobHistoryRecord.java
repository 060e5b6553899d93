/*
 * Maps one status change of a job between its JSON form, read through the Gson names, and a row of
 * the JobHistory table. toContentValues flattens the optional Location2 into three columns, and
 * fromCursor builds a fresh record back from them. getCreateTableSql, the key methods and
 * supportsUpsert describe the table to the DbEntity code. The job id is private and is set only by
 * setJobId or fromCursor. It must be set before a write, since JOB_ID is NOT NULL and part of the
 * key.
 */
package com.evvivan.smartfleet.dbobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import database.DbEntity;
import com.google.gson.annotations.SerializedName;

public class JobHistoryRecord implements DbEntity {

	/**
	 * statusId and statusName go to NOT NULL columns, so both must be set before the record is
	 * written.
	 */
	@SerializedName("statusId")
	public String statusId;

	@SerializedName("statusName")
	public String statusName;

	@SerializedName("time")
	public long time;

	@SerializedName("location")
	public Location2 location;

	@SerializedName("deleted")
	public boolean deleted;

	private String jobId;

	@Override
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("JOB_ID", jobId);
		cv.put("STATUS_ID", statusId);
		cv.put("STATUS_NAME", statusName);
		cv.put("TIME", time);
		// With no location, all three columns are still put as NULL, so the values always carry
		// every location column.
		if(location != null) {
			cv.put("ADDRESS", location.address);
			cv.put("LATITUDE", location.latitude);
			cv.put("LONGITUDE", location.longitude);
		} else {
			cv.putNull("ADDRESS");
			cv.putNull("LATITUDE");
			cv.putNull("LONGITUDE");
		}
		// Stored as 1 or 0; fromCursor treats any nonzero value as true.
		cv.put("DELETED", deleted ? 1 : 0);
		return cv;
	}

	@Override
	public String getCreateTableSql() {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
		sql.append(getTableName()).append(" (");
		sql.append("JOB_ID TEXT NOT NULL, ");
		sql.append("STATUS_ID TEXT NOT NULL, ");
		sql.append("STATUS_NAME TEXT NOT NULL, ");
		sql.append("TIME INTEGER NOT NULL, ");
		sql.append("ADDRESS TEXT, ");
		sql.append("LATITUDE REAL, ");
		sql.append("LONGITUDE REAL, ");
		sql.append("DELETED INTEGER, ");
		// Rows are keyed by job, status and time, so one status recorded at two distinct times
		// gives two rows, while a repeated triple targets the same row.
		sql.append("PRIMARY KEY (JOB_ID, STATUS_ID, TIME)").append(");");
		return sql.toString();
	}

	public static class Location2 {
		@SerializedName("lat")
		public Double latitude;

		@SerializedName("lng")
		public Double longitude;

		@SerializedName("address")
		public String address;
	}

	@Override
	public JobHistoryRecord fromCursor(Cursor cursor) {
		// Reads into a new record and leaves the receiver untouched, so any instance can serve as
		// the reader.
		JobHistoryRecord record = new JobHistoryRecord();
		record.jobId = cursor.getString(cursor.getColumnIndexOrThrow("JOB_ID"));
		record.statusId = cursor.getString(cursor.getColumnIndexOrThrow("STATUS_ID"));
		record.statusName = cursor.getString(cursor.getColumnIndexOrThrow("STATUS_NAME"));
		record.time= cursor.getLong(cursor.getColumnIndexOrThrow("TIME"));
		record.deleted = cursor.getInt(cursor.getColumnIndexOrThrow("DELETED")) != 0;
		// A location is built from coordinates only when both are stored; if either is NULL, both
		// are dropped. Example: LATITUDE 12.9, LONGITUDE NULL, ADDRESS NULL gives a null location.
		if (!cursor.isNull(cursor.getColumnIndexOrThrow("LATITUDE")) && !cursor.isNull(cursor.getColumnIndexOrThrow("LONGITUDE"))) {
			record.location = new Location2();
			record.location.latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("LATITUDE"));
			record.location.longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("LONGITUDE"));
		}
		// An address alone still yields a location, with null coordinates.
		if(!cursor.isNull(cursor.getColumnIndexOrThrow("ADDRESS"))) {
			if(record.location == null) {
				record.location = new Location2();
			}
			record.location.address = cursor.getString(cursor.getColumnIndexOrThrow("ADDRESS"));
		}

		return record;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	@Override
	public String getTableName() {
		return "JobHistory";
	}

	@Override
	public boolean supportsUpsert() {
		return true;
	}

	@Override
	public Object[] getPrimaryKeyValues() {
		// Same order as getPrimaryKeyColumns: job id, status id, time.
		return new Object[]{
				jobId,
				statusId,
				time
		};
	}

	@Override
	public void onUpgrade(final SQLiteDatabase dbInstance, final int oldVersion, final int newVersion) {
		return;
	}

	@Override
	public String[] getPrimaryKeyColumns() {
		return new String[] {
				"JOB_ID",
				"STATUS_ID",
				"TIME"
		};
	}
}
