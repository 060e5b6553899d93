/*
 * Tracks one safety camera file download (its time, file name, a status code and the download id)
 * and maps it to the SafetyCamDownloads table keyed by file name. Entries come from the
 * four-argument constructor or from fromCursor. Afterwards only the status can change, through
 * setFileStatus, before the entry is saved again with toContentValues.
 */
package com.evvivan.smartfleet.dbobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import database.DbEntity;

public class SafetyCamDownloads implements DbEntity{
    private long time;
    private String fileName;
    private int fileStatus;
    private long downloadId;

    /**
     * Empty constructor used by fromCursor, which then fills the fields from a row.
     */
    public SafetyCamDownloads(){}

    public SafetyCamDownloads(long time, String fileName, int fileStatus, long downloadId) {
        this.time = time;
        this.fileName = fileName;
        this.fileStatus = fileStatus;
        this.downloadId = downloadId;
    }

    /**
     * The only field that can change after construction; the new status is saved on the next
     * toContentValues.
     */
    public void setFileStatus(int fileStatus) {
        this.fileStatus = fileStatus;
    }

    public long getDownloadId() {
        return downloadId;
    }

    @Override
    public boolean isSyncable() {
        return true;
    }

    @Override
    public String[] getPrimaryKeyColumns() {
        // One row per file name; unlike in SafetyCamCache, FILE_NAME is not declared NOT NULL
        // here.
        return new String[] { "FILE_NAME" };
    }

    @Override
    public Object[] getPrimaryKeyValues() {
        return new Object[]{ fileName };
    }

    @Override
    public String getTableName() {
        return "SafetyCamDownloads";
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("TIME", time);
        contentValues.put("FILE_NAME", fileName);
        contentValues.put("FILE_STATUS", fileStatus);
        contentValues.put("DOWNLOAD_ID", downloadId);
        return contentValues;
    }

    @Override
    public String createTableSql() {
        // DOWNLOAD_ID and FILE_STATUS are declared REAL while the fields are whole numbers;
        // fromCursor reads them back with getLong and getInt.
        return "CREATE TABLE IF NOT EXISTS " + getTableName()
                + " (TIME INTEGER NOT NULL, FILE_NAME TEXT, DOWNLOAD_ID REAL, FILE_STATUS REAL, "
                + "PRIMARY KEY (FILE_NAME));";
    }

    @Override
    public SafetyCamDownloads fromCursor(Cursor cursor) {
        SafetyCamDownloads safetyCamDownloads = new SafetyCamDownloads();
        safetyCamDownloads.time = cursor.getLong(cursor.getColumnIndexOrThrow("TIME"));
        safetyCamDownloads.fileName = cursor.getString(cursor.getColumnIndexOrThrow("FILE_NAME"));
        safetyCamDownloads.fileStatus = cursor.getInt(cursor.getColumnIndexOrThrow("FILE_STATUS"));
        safetyCamDownloads.downloadId = cursor.getLong(cursor.getColumnIndexOrThrow("DOWNLOAD_ID"));

        return safetyCamDownloads;
    }

    @Override
    public String toString() {
        // Lists all four stored fields in declaration order.
        return "SafetyCamDownloads{" +
                "time=" + time +
                ", fileName='" + fileName + '\'' +
                ", fileStatus=" + fileStatus +
                ", downloadId=" + downloadId +
                '}';
    }
}
