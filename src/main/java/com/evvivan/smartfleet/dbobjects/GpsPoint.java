/*
 * Holds one timestamped position report for a serial number and maps it between Gson JSON (keys
 * serialNum, time, lat, lng, cog, src), the GPS_BASIC_DATA table and a GpsFix. Rows are keyed by
 * serial number plus time, so getPrimaryKeyColumns, getPrimaryKeyValues and the table's PRIMARY
 * KEY list the same two columns in the same order. The chained constructors fill in course -1 and
 * source 0 when those are omitted, the same values the no-argument constructor starts with.
 */
package com.evvivan.smartfleet.dbobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.gps.GpsFix;

import com.google.gson.annotations.SerializedName;

import database.DatabaseEntity;

public class GpsPoint implements DatabaseEntity {
    @SerializedName("serialNum")
    public String serialNum;

    @SerializedName("time")
    public long time;

    @SerializedName("lat")
    public double latitude;

    @SerializedName("lng")
    public double longitude;

    @SerializedName("cog")
    public double course;

    @SerializedName("src")
    public int source;

    /**
     * Used by fromCursor and by Gson; latitude, longitude and course start at -1 and source at 0
     * until overwritten, while serialNum stays null and time 0.
     */
    public GpsPoint() {
        this.latitude = -1;
        this.longitude = -1;
        this.course = -1;
        this.source = 0;
    }

    public GpsPoint(String serial, long time, double lat, double lng) {
        this(serial, time, lat, lng, -1);
    }

    public GpsPoint(String serial, long time, double lat, double lng, double cog) {
        this(serial, time, lat, lng, cog, 0);
    }

    public GpsPoint(String serial, long time, double lat, double lng, double cog, int source) {
        this.serialNum = serial;
        this.time = time;
        this.latitude = lat;
        this.longitude = lng;
        this.course = cog;
        this.source = source;
    }

    @Override
    public GpsPoint fromCursor(Cursor cursor) {
        GpsPoint gpsRawData = new GpsPoint();

        gpsRawData.serialNum = cursor.getString(cursor.getColumnIndexOrThrow("SERIAL_NUM"));
        gpsRawData.time = cursor.getLong(cursor.getColumnIndexOrThrow("TIME"));
        gpsRawData.latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("LATITUDE"));
        gpsRawData.longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("LONGITUDE"));
        gpsRawData.course = cursor.getDouble(cursor.getColumnIndexOrThrow("COG"));
        gpsRawData.source = cursor.getInt(cursor.getColumnIndexOrThrow("SOURCE"));

        return gpsRawData;
    }

    /**
     * Copies only latitude, longitude and time; course, source and serial number are not carried
     * into the GpsFix.
     */
    public GpsFix toLocation() {
        GpsFix loc = new GpsFix();
        loc.latitude = this.latitude;
        loc.longitude = this.longitude;
        loc.time = this.time;

        return loc;
    }

    @Override
    public String getTableName() {
        return "GPS_BASIC_DATA";
    }

    @Override
    public String getCreateTableQuery() {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ").append(getTableName()).append(" (");
        sb.append("SERIAL_NUM").append(" TEXT NOT NULL, ")
                .append("TIME").append(" NUMBER NOT NULL, ")
                .append("LATITUDE").append(" REAL, ")
                .append("LONGITUDE").append(" REAL, ")
                .append("COG").append(" REAL, ")
                .append("SOURCE").append(" NUMBER, ");
        // Two reports with the same serial number and the same time map to one key, so the table
        // holds at most one row per serial per instant.
        sb.append("PRIMARY KEY (").append("SERIAL_NUM").append(", ").append("TIME").append(")");
        sb.append(");");

        return sb.toString();
    }

    @Override
    public String[] getPrimaryKeyColumns() {
        return new String[]{"SERIAL_NUM", "TIME"};
    }

    @Override
    public Object[] getPrimaryKeyValues() {
        return new Object[]{serialNum, time};
    }

    @Override
    public boolean hasPrimaryKey() {
        return true;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();

        contentValues.put("SERIAL_NUM", serialNum);
        contentValues.put("TIME", time);
        contentValues.put("LATITUDE", latitude);
        contentValues.put("LONGITUDE", longitude);
        contentValues.put("COG", course);
        contentValues.put("SOURCE", source);

        return contentValues;
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }
}
