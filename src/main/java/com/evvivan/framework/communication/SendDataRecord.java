/*
 * Maps one stored request to and from a SQLite table row: toContentValues writes the three public
 * fields into the ID, REQUEST_DATA and CLASS_NAME columns, fromCursor reads them back into a new
 * record by the same column names, and getCreateTableSql defines that table.
 */
package com.evvivan.framework.communication;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import database.DatabaseEntity;

public class SendDataRecord implements DatabaseEntity
{

    public SendDataRecord()
    {
    }

    public SendDataRecord(long id, String requestData, String className)
    {
        this.recordId = id;
        this.requestData = requestData;
        this.className = className;
    }

    public long recordId;
    public String requestData;
    public String className;

    @Override
    public ContentValues toContentValues()
    {
        ContentValues values = new ContentValues();
        values.put("ID", recordId);
        values.put("REQUEST_DATA", requestData);
        values.put("CLASS_NAME", className);
        return values;
    }

    @Override
    public String getCreateTableSql()
    {
        // REQUEST_DATA and CLASS_NAME are NOT NULL, so inserting a record whose requestData or
        // className is null fails.
        return "CREATE TABLE IF NOT EXISTS " + getTableName() + " (" +
                "ID NUMBER NOT NULL PRIMARY KEY, " +
                "REQUEST_DATA TEXT NOT NULL, " +
                "CLASS_NAME TEXT NOT NULL);";
    }

    @Override
    public SendDataRecord fromCursor(Cursor cursor)
    {
        SendDataRecord record = new SendDataRecord();
        // getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks a column, so
        // the query must select all three columns.
        record.recordId = cursor.getLong(cursor.getColumnIndexOrThrow("ID"));
        record.requestData = cursor.getString(cursor.getColumnIndexOrThrow("REQUEST_DATA"));
        record.className = cursor.getString(cursor.getColumnIndexOrThrow("CLASS_NAME"));
        return record;
    }

    @Override
    public String getTableName()
    {
        return "SendDataStore";
    }

    @Override
    public boolean isIdGenerated()
    {
        return true;
    }

    @Override
    public Object[] getPrimaryKeyValues()
    {
        // The single key value lines up by position with the single column named by
        // getPrimaryKeyColumns.
        return new Object[]{recordId};
    }

    /**
     * Leaves the table unchanged across schema versions.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {

    }

    @Override
    public String[] getPrimaryKeyColumns()
    {
        return new String[]{"ID"};
    }

    @Override
    public String toString()
    {
        return "SendDataStore{" +
                "id=" + recordId +
                ", requestData='" + requestData + '\'' +
                ", className='" + className + '\'' +
                '}';
    }
}
