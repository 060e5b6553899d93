/*
 * Keeps one row per internal job id in the JobMapping table and pairs it with the server's id for
 * the same job. The server id column is nullable, so a mapping can be stored before that id is
 * known. Because the table supports upsert on the internal id, the mapping can later be written
 * again under the same key. fromCursor returns a new instance and leaves the receiver unchanged.
 */
package com.evvivan.smartfleet.dbobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import database.DbEntity;

public class JobMapping implements DbEntity {

	private String internalJobId;

	private String serverJobId;

	@Override
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("INTERNAL_JOB_ID", internalJobId);
		cv.put("SERVER_JOB_ID", serverJobId);
		return cv;
	}

	@Override
	public String getCreateTableSql() {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
		sql.append(getTableName()).append(" (");
		sql.append("INTERNAL_JOB_ID TEXT NOT NULL, ");
		sql.append("SERVER_JOB_ID TEXT, ");
		// Only the internal id is the key, so one internal job maps to at most one server id,
		// while the schema does not stop two internal ids from sharing a server id.
		sql.append("PRIMARY KEY (INTERNAL_JOB_ID)").append(");");
		return sql.toString();
	}

	@Override
	public JobMapping fromCursor(Cursor cursor) {
		JobMapping mapping = new JobMapping();
		mapping.internalJobId = cursor.getString(cursor.getColumnIndexOrThrow("INTERNAL_JOB_ID"));
		mapping.serverJobId = cursor.getString(cursor.getColumnIndexOrThrow("SERVER_JOB_ID"));
		return mapping;
	}

	public String getInternalJobId() {
		return internalJobId;
	}

	@Override
	public String getTableName() {
		return "JobMapping";
	}

	public String getServerJobId() {
		return serverJobId;
	}

	@Override
	public boolean supportsUpsert() {
		return true;
	}

	@Override
	public Object[] getPrimaryKeyValues() {
		// Matches the single column named in getPrimaryKeyColumns.
		return new Object[]{
				internalJobId
		};
	}

	@Override
	public void onUpgrade(final SQLiteDatabase dbInstance, final int oldVersion, final int newVersion) {

	}

	@Override
	public String[] getPrimaryKeyColumns() {
		return new String[] {
				"INTERNAL_JOB_ID"
		};
	}

	public void setInternalJobId(String internalJobId) {
		this.internalJobId = internalJobId;
	}

	public void setServerJobId(String serverJobId) {
		this.serverJobId = serverJobId;
	}

	/**
	 * The app's own id of the mapped job.
	 */
	public String getJobId() {
		return getInternalJobId();
	}
}
