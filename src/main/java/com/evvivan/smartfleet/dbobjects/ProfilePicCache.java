/*
 * Records a profile picture URL as a single-column row of the PROFILE_PIC_CACHE table, where the
 * URL itself is the primary key. The no-argument constructor serves fromCursor, which builds a
 * fresh instance and fills url from the URL column.
 */
package com.evvivan.smartfleet.dbobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import database.DatabaseEntity;

public class ProfilePicCache implements DatabaseEntity {
    private String url;

    public ProfilePicCache() {
        // Empty constructor for cursor usage.
    }

    public ProfilePicCache(final String url) {
        this.url = url;
    }

    @Override
    public ContentValues toContentValues(){
        ContentValues values = new ContentValues();
        values.put("URL", url);

        return values;
    }

    @Override
    public String createTableSql() {
        StringBuilder query = new StringBuilder();
        query.append("CREATE TABLE IF NOT EXISTS ").append(getTableName());
        query.append(" (");
        // URL is NOT NULL, so an instance holding a null url, including one built with the empty
        // constructor and never filled, cannot be stored.
        query.append("URL TEXT NOT NULL PRIMARY KEY");
        query.append("); ");

        return query.toString();
    }

    @Override
    public ProfilePicCache fromCursor(Cursor cursor) {
        ProfilePicCache obj = new ProfilePicCache();
        obj.url = cursor.getString(cursor.getColumnIndexOrThrow("URL"));
        return obj;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String getTableName() {
        return "PROFILE_PIC_CACHE";
    }

    @Override
    public boolean isPersistable() {
        return true;
    }

    @Override
    public Object[] getKeyValues() {
        // This is the same single value that getKeyColumns names, so each URL occupies at most one
        // row.
        return new String[]{ url };
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    @Override
    public String[] getKeyColumns() {
        return new String[]{ "URL" };
    }
}
