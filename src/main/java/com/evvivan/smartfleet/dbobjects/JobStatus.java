/*
 * Maps one step of a job workflow between Gson-annotated JSON fields and one row of the JobStatus
 * table. The row is keyed by the status id together with the owning workflow id. Workflow.save
 * stamps that workflow id through setWorkflowId before storing each status, and fromCursor builds
 * a fresh instance from a row.
 */
package com.evvivan.smartfleet.dbobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.SerializedName;

import database.DatabaseEntity;

public class JobStatus implements DatabaseEntity {

	/**
	 * Has no serialized name annotation and is filled only by setWorkflowId or fromCursor. It must
	 * be set before saving, because WORKFLOW_ID is NOT NULL and half of the key.
	 */
	private String workflowId;

	@SerializedName("statusId")
	public String statusId;

	@SerializedName("statusName")
	public String statusName;

	@SerializedName("nextStatusId")
	public String nextStatusId;

	@SerializedName("isStart")
	public boolean isStart;

	@SerializedName("isEnd")
	public boolean isEnd;

	@SerializedName("deleted")
	public boolean deleted;

	@Override public String getTableName()
	{
		return "JobStatus";
	}

	@Override public boolean isPersistable()
	{
		return true;
	}

	/**
	 * Values follow the same order as getPrimaryKeyColumns, ID then WORKFLOW_ID, so one status id
	 * can appear once in each workflow.
	 */
	@Override public Object[] getPrimaryKeyValues()
	{
		return new Object[] { statusId, workflowId };
	}

	@Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{

	}

	@Override public ContentValues toContentValues()
	{
		ContentValues values = new ContentValues();

		values.put("ID", statusId);
		values.put("WORKFLOW_ID", workflowId);
		values.put("NAME", statusName);
		values.put("NEXT_STATUS_ID", nextStatusId);
		// Booleans are stored as 1 or 0, and fromCursor treats any nonzero value as true.
		values.put("IS_START", isStart ? 1 : 0);
		values.put("IS_END", isEnd ? 1 : 0);
		values.put("DELETED", deleted ? 1 : 0);

		return values;
	}

	@Override public String getCreateTableSql()
	{
		return "CREATE TABLE IF NOT EXISTS " + getTableName() + " (ID TEXT NOT NULL, WORKFLOW_ID TEXT NOT NULL, NAME TEXT, NEXT_STATUS_ID TEXT, IS_START NUMBER, IS_END NUMBER, DELETED NUMBER, PRIMARY KEY (ID, WORKFLOW_ID));";
	}

	@Override
	public String[] getPrimaryKeyColumns() {
		return new String[] {"ID", "WORKFLOW_ID"};
	}

	@Override public JobStatus fromCursor(Cursor c)
	{
		JobStatus js = new JobStatus();

		js.statusId = c.getString(c.getColumnIndexOrThrow("ID"));
		js.workflowId = c.getString(c.getColumnIndexOrThrow("WORKFLOW_ID"));
		js.statusName = c.getString(c.getColumnIndexOrThrow("NAME"));
		js.nextStatusId = c.getString(c.getColumnIndexOrThrow("NEXT_STATUS_ID"));
		js.isStart = c.getInt(c.getColumnIndexOrThrow("IS_START")) != 0;
		js.isEnd = c.getInt(c.getColumnIndexOrThrow("IS_END")) != 0;
		js.deleted = c.getInt(c.getColumnIndexOrThrow("DELETED")) != 0;

		return js;
	}

	public void setWorkflowId(String workflowId) {
		this.workflowId = workflowId;
	}
}
