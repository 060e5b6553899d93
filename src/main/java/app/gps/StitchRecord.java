package app.gps;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evvivan.framework.util.StringUtils2;

import database.DatabaseEntity;

/**
 * Stored timestamp that waits to be stitched with a nearby GPS fix.
 */

public class StitchRecord implements DatabaseEntity {    
    /** Timestamp when this stitch point was seen */
    public long timestamp;
    
    /** Stitched coordinate, might be null, if no nearby coordinate was found */
    public GpsFix gpsFix;
    
    /** Coordinate state */
    public int state;
    
    /**
     * Defaults to creation time; fromCursor overwrites it, so loaded rows keep their stored ID
     * rather than the load time.
     */
    public StitchRecord() {
        timestamp = System.currentTimeMillis();
    }
    
    @Override
    public ContentValues toContentValues() {
        ContentValues contentvalues = new ContentValues();
        
        // The timestamp doubles as the primary key, so two records created in the same millisecond
        // share one ID.
        contentvalues.put("ID", timestamp);
        contentvalues.put("GPS_DATA", StringUtils2.toJson(gpsFix));
        contentvalues.put("STATE", state);
        
        return contentvalues;
    }
    

    @Override
    public String createTableSql() {
        return "CREATE TABLE IF NOT EXISTS " + getTableName() + " (ID NUMBER NOT NULL PRIMARY KEY, " + "GPS_DATA TEXT, STATE NUMBER NOT NULL);";
    }

    @Override
    public boolean isPersistent() {
        return true;
    }

    @Override
    public StitchRecord fromCursor(Cursor c) {
        StitchRecord record = new StitchRecord();
        
        record.timestamp = c.getLong(c.getColumnIndexOrThrow("ID"));
        record.gpsFix = (GpsFix) StringUtils2.fromJson(c.getString(c.getColumnIndexOrThrow("GPS_DATA")), GpsFix.class);
        record.state = c.getInt(c.getColumnIndexOrThrow("STATE"));
        
        return record;
    }

    /**
     * Returns true, if this record is ignored.
     */
    public boolean isIgnored() {
        // Only IGNORED counts; PENDING and SYNCED both return false.
        return state == IGNORED;
    }
    
    /**
     * States of a record:
     * <ul>
     * <li>pending = not yet processed by the stitcher
     * <li>synced = a nearby coordinate was attached
     * <li>ignored = No nearby coordinates
     * </ul>
     */
    public static final int PENDING = 0, SYNCED = 1, IGNORED = 3;

    @Override
    public String getTableName() {
        return "GpsStitchRecord";
    }

    @Override
    public String[] getKeyColumns() {
        return new String[] { "ID" };
    }

    @Override
    public Object[] getKeyValues() {
        // Must stay in step with getKeyColumns: one value, for "ID".
        return new Object[] { timestamp };
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
