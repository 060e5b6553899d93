/*
 * Maps a form entry (a name and a URL) between JSON and rows of the FORMS table. Gson reads the
 * JSON keys "name" and "url", and NAME is the table's primary key. fromCursor reads a row into a
 * fresh object, getContentValues writes the fields back under the same column names, and onUpgrade
 * rebuilds the table for databases older than version 3.
 */
package com.evvivan.smartfleet.dbobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.SerializedName;

import database.DatabaseEntity;

public class FormRecord implements DatabaseEntity {

    @SerializedName("name")
    public String formName;

    @SerializedName("url")
    public String formUrl;

    @Override
    public FormRecord fromCursor(Cursor cursor) {
        FormRecord formRecord = new FormRecord();
        formRecord.formName = cursor.getString(cursor.getColumnIndexOrThrow("NAME"));
        formRecord.formUrl = cursor.getString(cursor.getColumnIndexOrThrow("URL"));
        return formRecord;
    }

    @Override
    public String getTableName() {
        return "FORMS";
    }

    @Override
    public String getCreateTableQuery() {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ").append(getTableName()).append(" (");
        sb.append("NAME").append(" TEXT NOT NULL, ")
                .append("URL").append(" TEXT NOT NULL, ");
        sb.append("PRIMARY KEY (").append("NAME").append(")");
        sb.append(");");

        return sb.toString();
    }

    @Override
    public String[] getPrimaryKeyColumns() {
        return new String[]{"NAME"};
    }

    @Override
    public Object[] getPrimaryKeyValues() {
        return new Object[]{formName};
    }

    @Override
    public boolean hasPrimaryKey() {
        return true;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("NAME", formName);
        contentValues.put("URL", formUrl);

        return contentValues;
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Drop-and-recreate discards every stored form: upgrading from version 2 empties the
        // table, while from 3 or later it is left as is; newVersion is not consulted.
        if (oldVersion < 3) {
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + getTableName());
            sqLiteDatabase.execSQL(getCreateTableQuery());
        }
    }
}
