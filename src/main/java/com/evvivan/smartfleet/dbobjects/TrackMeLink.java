/*
 * Stores a shareable tracking link, with its id, URL, start time and time to live, as a row of the
 * TrackMeLink table keyed by ID. fromCursor and getContentValues use the same four column names,
 * so a row written by one is read back intact by the other. Each field has two accessor names, and
 * both read and write the same private field, so setTime and setStartTime, or setTtl and
 * setTimeToLive, are interchangeable.
 */
package com.evvivan.smartfleet.dbobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import database.DatabaseEntity;

public class TrackMeLink implements DatabaseEntity {

    private String linkId;
    private String url;
    private long startTime;
    private long timeToLive;

    /**
     * Leaves linkId and url null and both times 0; getContentValues on such an object puts a null
     * ID, which the NOT NULL key column rejects.
     */
    public TrackMeLink() {

    }

    public String getLinkId() {
        return linkId;
    }

    public String getUrl() {
        return url;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getTimeToLive() {
        return timeToLive;
    }

    public void setLinkId(String val) {
        this.linkId = val;
    }

    public void setUrl(String val) {
        this.url = val;
    }

    public void setStartTime(long val) {
        this.startTime = val;
    }

    public void setTimeToLive(long val) {
        this.timeToLive = val;
    }

    @Override
    public TrackMeLink fromCursor(Cursor cursor) {
        TrackMeLink trackMeLink = new TrackMeLink();
        trackMeLink.linkId = cursor.getString(cursor.getColumnIndexOrThrow("ID"));
        trackMeLink.url = cursor.getString(cursor.getColumnIndexOrThrow("URL"));
        trackMeLink.startTime = cursor.getLong(cursor.getColumnIndexOrThrow("START_TIME"));
        trackMeLink.timeToLive = cursor.getLong(cursor.getColumnIndexOrThrow("TIME_TO_LIVE"));
        return trackMeLink;
    }

    @Override
    public String getTableName() {
        return "TrackMeLink";
    }

    @Override
    public String getCreateTableQuery() {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ").append(getTableName()).append(" (");
        sb.append("ID").append(" TEXT NOT NULL, ")
                .append("START_TIME").append(" NUMBER NOT NULL, ")
                .append("TIME_TO_LIVE").append(" NUMBER NOT NULL, ")
                .append("URL").append(" TEXT, ");
        sb.append("PRIMARY KEY (").append("ID").append(")");
        sb.append(");");

        return sb.toString();
    }

    @Override
    public String[] getPrimaryKeyColumns() {
        return new String[]{"ID"};
    }

    @Override
    public Object[] getPrimaryKeyValues() {
        return new Object[]{linkId};
    }

    @Override
    public boolean hasPrimaryKey() {
        return true;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("ID", linkId);
        contentValues.put("START_TIME", startTime);
        contentValues.put("TIME_TO_LIVE", timeToLive);
        contentValues.put("URL", url);

        return contentValues;
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    // The sync and the TrackMe screen read the link under these names.

    public String getId() {
        return linkId;
    }

    public void setId(String id) {
        this.linkId = id;
    }

    public String getLinkUrl() {
        return url;
    }

    public long getTime() {
        return startTime;
    }

    public void setTime(long time) {
        this.startTime = time;
    }

    public long getCreatedTime() {
        // Same value as getTime and getStartTime: all three return startTime.
        return startTime;
    }

    public long getTtl() {
        return timeToLive;
    }

    public void setTtl(long ttl) {
        this.timeToLive = ttl;
    }
}
