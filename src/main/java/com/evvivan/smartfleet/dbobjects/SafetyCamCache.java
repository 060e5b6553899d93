/*
 * Records one cached safety camera file, its time and a download id, and maps it to the
 * SafetyCamCache table keyed by file name. toContentValues writes three columns. The table also
 * declares FILE_STATUS, which this class neither writes nor reads, so that column stays NULL for
 * rows saved here.
 */
package com.evvivan.smartfleet.dbobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import database.DbEntity;

public class SafetyCamCache implements DbEntity {

    private long time;
    private String fileName;
    private long downloadId;

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    @Override
    public boolean isSyncable() {
        return true;
    }

    @Override
    public String[] getPrimaryKeyColumns() {
        // File name is the only key, so saving another entry with the same file name targets the
        // same row.
        return new String[] { "FILE_NAME" };
    }

    @Override
    public Object[] getPrimaryKeyValues() {
        return new Object[]{ fileName };
    }

    @Override
    public String getTableName() {
        return "SafetyCamCache";
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("TIME", time);
        contentValues.put("FILE_NAME", fileName);
        contentValues.put("DOWNLOAD_ID", downloadId);
        return contentValues;
    }

    @Override
    public String createTableSql() {
        // TIME and FILE_NAME are NOT NULL, so fileName must be set before saving; DOWNLOAD_ID may
        // hold null in the table.
        return "CREATE TABLE IF NOT EXISTS " + getTableName()
                + " (TIME INTEGER NOT NULL, FILE_NAME TEXT NOT NULL, DOWNLOAD_ID INTEGER, FILE_STATUS INTEGER, "
                + "PRIMARY KEY (FILE_NAME));";
    }

    @Override
    public SafetyCamCache fromCursor(Cursor cursor) {
        SafetyCamCache safetyCamDownloads = new SafetyCamCache();
        // Builds a new entry from the current row and leaves this object unchanged.
        safetyCamDownloads.time = cursor.getLong(cursor.getColumnIndexOrThrow("TIME"));
        safetyCamDownloads.fileName = cursor.getString(cursor.getColumnIndexOrThrow("FILE_NAME"));
        safetyCamDownloads.downloadId = cursor.getLong(cursor.getColumnIndexOrThrow("DOWNLOAD_ID"));

        return safetyCamDownloads;
    }

    @Override
    public String toString() {
        // Lists the three stored fields, with time shown under the label lastAccessTime.
        return "SafetyCamDownloads{" +
                "lastAccessTime=" + time +
                ", fileName='" + fileName + '\'' +
                ", downloadId=" + downloadId +
                '}';
    }
}
