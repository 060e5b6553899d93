/*
 * Stores a workflow row and, through save, the job statuses it carries, each stamped with this
 * workflow's id. isPersistable reports true only while save is writing the workflow itself.
 * fromCursor reads back the four stored columns and never fills statusMappings.
 */
package com.evvivan.smartfleet.dbobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import database.DatabaseEntity;
import database.DatabaseManager;

public class Workflow implements DatabaseEntity {

	@SerializedName("id")
	public String workflowId;

	@SerializedName("name")
	public String name;

	@SerializedName("isDefault")
	public boolean isDefault;
	private boolean deleted;

	/**
	 * Filled from JSON but not stored in the WORKFLOW table; save writes it out only as separate
	 * JobStatus rows.
	 */
	@SerializedName("statusMappings")
	private ArrayList<JobStatus> statusMappings;

	private static final Object lock = new Object();

	/**
	 * Per-instance flag that is true only between the two assignments around the workflow's own
	 * save call.
	 */
	private boolean saving = false;

	@Override public String getTableName()
	{
		return "WORKFLOW";
	}

	// Only persistable while save() is writing it
	@Override public boolean isPersistable()
	{
		return saving;
	}

	@Override public Object[] getPrimaryKeyValues()
	{
		return new Object[] { workflowId };
	}

	@Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	@Override public ContentValues toContentValues()
	{
		ContentValues values = new ContentValues();

		values.put("ID", workflowId);
		values.put("NAME", name);
		values.put("DELETED", deleted ? 1 : 0);
		values.put("IS_DEFAULT", isDefault ? 1 : 0);

		return values;
	}

	@Override public String getCreateTableSql()
	{
		return "CREATE TABLE IF NOT EXISTS " + getTableName()
				+ " (ID TEXT NOT NULL PRIMARY KEY, NAME TEXT, DELETED NUMBER, IS_DEFAULT NUMBER);";
	}

	@Override
	public String[] getPrimaryKeyColumns() {
		 return new String[] {"ID"};
	}

	@Override public Workflow fromCursor(Cursor c)
	{
		Workflow wf = new Workflow();

		wf.workflowId = c.getString(c.getColumnIndexOrThrow("ID"));
		wf.name = c.getString(c.getColumnIndexOrThrow("NAME"));
		wf.deleted = c.getInt(c.getColumnIndexOrThrow("DELETED")) != 0;
		wf.isDefault = c.getInt(c.getColumnIndexOrThrow("IS_DEFAULT")) != 0;

		return wf;
	}

	@Override
	public String toString() {
		return name;
	}

	public void save() {
		// The flag must be set before the save call and cleared after it; if that call throws, the
		// flag stays true.
		saving = true;
		DatabaseManager.getInstance().save(this);
		saving = false;
		// A workflow without mappings saves only its own row.
		if(statusMappings != null) {
			for (JobStatus js: statusMappings) {
				// The id is copied onto each status before it is saved, because WORKFLOW_ID is NOT
				// NULL and part of the JobStatus key. A status id used in two workflows therefore
				// gives two rows.
				js.setWorkflowId(workflowId);
				DatabaseManager.getInstance().save(js);
			}
		}
	}
}
