/*
 * Maps one location reading to a row of the GPS_DATA table and back, with serial number and time
 * as the key. toContentValues and fromCursor use the column names in the nested GpsDataTable, and
 * createTableSql supplies its schema. getPrimaryKeyColumns and getPrimaryKeyValues return arrays
 * in the same order.
 */
package app.trip.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Contains information about a location reading.
 */
public class GpsData implements db.TableEntity {

    /**
     * serialNum and time together form the primary key, and the schema makes both NOT NULL, so
     * serialNum must be set before the row is written.
     */
    public String serialNum;
    public long time;
    /**
     * Coordinates and course start at -1.0 instead of 0 and are written as held, so a reading
     * whose values were never assigned is stored with -1.0.
     */
    public double latitude = -1.0;
    public double longitude = -1.0;
    public double cog = -1.0;

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put(GpsDataTable.SERIAL_NUM, serialNum);
        cv.put(GpsDataTable.TIME, time);
        cv.put(GpsDataTable.LATITUDE, latitude);
        cv.put(GpsDataTable.LONGITUDE, longitude);
        cv.put(GpsDataTable.COG, cog);

        return cv;
    }

    @Override
    public GpsData fromCursor(Cursor cursor) {
        // Builds a fresh instance from the cursor's current row rather than filling this one; a
        // column missing from the query makes getColumnIndexOrThrow throw
        // IllegalArgumentException.
        GpsData gpsData = new GpsData();
        gpsData.serialNum = cursor.getString(cursor.getColumnIndexOrThrow(GpsDataTable.SERIAL_NUM));
        gpsData.time = cursor.getLong(cursor.getColumnIndexOrThrow(GpsDataTable.TIME));
        gpsData.latitude = cursor.getDouble(cursor.getColumnIndexOrThrow(GpsDataTable.LATITUDE));
        gpsData.longitude = cursor.getDouble(cursor.getColumnIndexOrThrow(GpsDataTable.LONGITUDE));
        gpsData.cog = cursor.getDouble(cursor.getColumnIndexOrThrow(GpsDataTable.COG));
        return gpsData;
    }

    @Override
    public String getTableName() {
        return GpsDataTable.TABLE_NAME;
    }

    @Override
    public String[] getPrimaryKeyColumns() {
        return GpsDataTable.PRIMARY_KEYS;
    }

    @Override
    public boolean hasAutoIncrementId() {
        return false;
    }

    @Override
    public Object[] getPrimaryKeyValues() {
        // Values are in the same order as PRIMARY_KEYS, serial number then time.
        return new Object[]{serialNum, time};
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    private static class GpsDataTable {
        static final String TABLE_NAME = "GPS_DATA";

        final static String SERIAL_NUM = "SERIAL_NUM";
        final static String TIME = "TIME";
        final static String LATITUDE = "LATITUDE";
        final static String LONGITUDE = "LONGITUDE";
        final static String COG = "COG";

        static String[] PRIMARY_KEYS = new String[]{SERIAL_NUM, TIME};

        static final String CREATE_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                SERIAL_NUM + " TEXT NOT NULL, " +
                TIME + " NUMBER NOT NULL, " +
                LATITUDE + " REAL, " +
                LONGITUDE + " REAL, " +
                COG + " REAL, " +
                "PRIMARY KEY (" + PRIMARY_KEYS[0] + ", " + PRIMARY_KEYS[1] + "));";
    }

    @Override
    public String createTableSql()
    {
        return GpsDataTable.CREATE_TABLE_QUERY;
    }
}
