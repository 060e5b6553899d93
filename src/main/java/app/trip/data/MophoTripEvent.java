/*
 * Describes one trip event in two forms. Gson reads and writes it under the JSON names in the
 * SerializedName annotations, and as a db.TableEntity it is stored in the MOPHO_TRIP_EVENT table
 * under the separate column names of MophoTripEventTable. toContentValues and fromCursor copy
 * every field to and from those columns. getPrimaryKeyColumns and getPrimaryKeyValues return
 * matching arrays, so the event type id and crumb timestamp identify a row. onUpgrade drops the
 * table when the old database version is below 3.
 */
package app.trip.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evvivan.mopho.utilities.FileLogger;
import com.google.gson.annotations.SerializedName;

/**
 * Contains information about a Mopho trip event.
 */
public class MophoTripEvent implements db.TableEntity {
    /**
     * The deviceId column is NOT NULL, as are tripNumber, eventType, eventTypeId, crumbCreatedAt,
     * tripState and offset. The primitive ones always carry a value, but deviceId and eventType
     * must be assigned before a write.
     */
    @SerializedName("deviceId")
    public String deviceId;

    @SerializedName("beaconMacAddress")
    public String beaconMacAddress;

    @SerializedName("tripNo")
    public int tripNumber;

    @SerializedName("eventType")
    public String eventType;

    @SerializedName("eventTypeId")
    public int eventTypeId;

    /**
     * lat and lng are boxed, yet their columns are NOT NULL, so both must be set before the values
     * from toContentValues are written.
     */
    @SerializedName("lat")
    public Double lat;

    @SerializedName("lng")
    public Double lng;

    /**
     * Crumb timestamp
     */
    @SerializedName("crumbat")
    public long crumbCreatedAt;

    @SerializedName("tripState")
    public int tripState;

    @SerializedName("offset")
    public int offset;

    /**
     * Fix quality
     */
    @SerializedName("fq")
    public int fixQuality;

    /**
     * cog is held as an int although its column is REAL, so fromCursor reads it back with getInt.
     */
    @SerializedName("cog")
    public int cog;

    @SerializedName("speed")
    public int speed;

    @SerializedName("maxSpeed")
    public int maxSpeed;

    @SerializedName("avgSpeed")
    public int avgSpeed;

    @SerializedName("eventDuration")
    public int eventDuration;

    /**
     * startLat and startLng may stay null; toContentValues passes them to put as they are, and
     * fromCursor restores null for a NULL column.
     */
    @SerializedName("startLat")
    public Double startLat;

    @SerializedName("startLng")
    public Double startLng;

    /**
     * startTime is a primitive long, so unlike the start coordinates it is never NULL in the row;
     * if it was never set it is written as 0 and read back as 0.
     */
    @SerializedName("startTime")
    public long startTime;

    @SerializedName("initialSpeed")
    public int initialSpeed;

    @SerializedName("finalSpeed")
    public int finalSpeed;

    /**
     * This field is sent as maxBraking in JSON but stored in the speedChangeRate column. JSON
     * names and column names are kept separately, so each must be changed in its own place.
     */
    @SerializedName("maxBraking")
    public int maxBraking;

    @SerializedName("tripDistance")
    public float tripDistance;

    @SerializedName("hbCount")
    public int hbCount;

    @SerializedName("haCount")
    public int haCount;

    @SerializedName("osCount")
    public int osCount;

    @SerializedName("tripIdleTime")
    public int tripIdleTime;

    @SerializedName("osTimeCumulative")
    public int osTimeCumulative;

    @SerializedName("tripPolyline")
    public String tripPolyline;

    /**
     * No-argument constructor, also used by fromCursor to create the instance for each row.
     */
    public MophoTripEvent() {
    }

    @Override
    public ContentValues toContentValues() {
        // Each put must pair a field with its own column constant; a wrong constant writes the
        // value into another column without any error.
        ContentValues cv = new ContentValues();
        cv.put(MophoTripEventTable.DEVICE_ID, deviceId);
        cv.put(MophoTripEventTable.BEACON_ID, beaconMacAddress);
        cv.put(MophoTripEventTable.TRIP_NUMBER, tripNumber);
        cv.put(MophoTripEventTable.EVENT_TYPE, eventType);
        cv.put(MophoTripEventTable.EVENT_TYPE_ID, eventTypeId);
        cv.put(MophoTripEventTable.LAT, lat);
        cv.put(MophoTripEventTable.LNG, lng);
        cv.put(MophoTripEventTable.CRUMB_CREATED_AT, crumbCreatedAt);
        cv.put(MophoTripEventTable.TRIP_STATE, tripState);
        cv.put(MophoTripEventTable.OFFSET, offset);
        cv.put(MophoTripEventTable.FIX_QUALITY, fixQuality);
        cv.put(MophoTripEventTable.SPEED, speed);
        cv.put(MophoTripEventTable.MAX_SPEED, maxSpeed);
        cv.put(MophoTripEventTable.AVG_SPEED, avgSpeed);
        cv.put(MophoTripEventTable.COG, cog);
        cv.put(MophoTripEventTable.EVENT_DURATION, eventDuration);
        cv.put(MophoTripEventTable.INITIAL_SPEED, initialSpeed);
        cv.put(MophoTripEventTable.FINAL_SPEED, finalSpeed);
        cv.put(MophoTripEventTable.MAX_BRAKING, maxBraking);
        cv.put(MophoTripEventTable.START_LAT, startLat);
        cv.put(MophoTripEventTable.START_LNG, startLng);
        cv.put(MophoTripEventTable.START_TIME, startTime);
        cv.put(MophoTripEventTable.TRIP_DISTANCE, tripDistance);
        cv.put(MophoTripEventTable.HB_COUNT, hbCount);
        cv.put(MophoTripEventTable.HA_COUNT, haCount);
        cv.put(MophoTripEventTable.OS_COUNT, osCount);
        cv.put(MophoTripEventTable.IDLE_TIME, tripIdleTime);
        cv.put(MophoTripEventTable.OS_TIME, osTimeCumulative);
        cv.put(MophoTripEventTable.TRIP_POLYLINE, tripPolyline);

        return cv;
    }

    @Override
    public MophoTripEvent fromCursor(Cursor cursor) {
        // Reads the cursor's current row into a new instance and leaves this one untouched, so it
        // can be called on any instance. Each column is looked up by name with
        // getColumnIndexOrThrow, which throws IllegalArgumentException if the query did not select
        // it.
        MophoTripEvent mophoTripEvent = new MophoTripEvent();
        mophoTripEvent.deviceId = cursor.getString(cursor.getColumnIndexOrThrow(MophoTripEventTable.DEVICE_ID));
        mophoTripEvent.beaconMacAddress = cursor.getString(cursor.getColumnIndexOrThrow(MophoTripEventTable.BEACON_ID));
        mophoTripEvent.tripNumber = cursor.getInt(cursor.getColumnIndexOrThrow(MophoTripEventTable.TRIP_NUMBER));
        mophoTripEvent.eventType = cursor.getString(cursor.getColumnIndexOrThrow(MophoTripEventTable.EVENT_TYPE));
        mophoTripEvent.eventTypeId = cursor.getInt(cursor.getColumnIndexOrThrow(MophoTripEventTable.EVENT_TYPE_ID));
        // lat and lng are read without an isNull check, which their NOT NULL columns allow.
        mophoTripEvent.lat = cursor.getDouble(cursor.getColumnIndexOrThrow(MophoTripEventTable.LAT));
        mophoTripEvent.lng = cursor.getDouble(cursor.getColumnIndexOrThrow(MophoTripEventTable.LNG));
        mophoTripEvent.crumbCreatedAt = cursor.getLong(cursor.getColumnIndexOrThrow(MophoTripEventTable.CRUMB_CREATED_AT));
        mophoTripEvent.tripState = cursor.getInt(cursor.getColumnIndexOrThrow(MophoTripEventTable.TRIP_STATE));
        mophoTripEvent.offset = cursor.getInt(cursor.getColumnIndexOrThrow(MophoTripEventTable.OFFSET));
        mophoTripEvent.fixQuality = cursor.getInt(cursor.getColumnIndexOrThrow(MophoTripEventTable.FIX_QUALITY));
        mophoTripEvent.cog = cursor.getInt(cursor.getColumnIndexOrThrow(MophoTripEventTable.COG));
        mophoTripEvent.speed = cursor.getInt(cursor.getColumnIndexOrThrow(MophoTripEventTable.SPEED));
        mophoTripEvent.maxSpeed = cursor.getInt(cursor.getColumnIndexOrThrow(MophoTripEventTable.MAX_SPEED));
        mophoTripEvent.avgSpeed = cursor.getInt(cursor.getColumnIndexOrThrow(MophoTripEventTable.AVG_SPEED));
        mophoTripEvent.eventDuration = cursor.getInt(cursor.getColumnIndexOrThrow(MophoTripEventTable.EVENT_DURATION));
        mophoTripEvent.initialSpeed = cursor.getInt(cursor.getColumnIndexOrThrow(MophoTripEventTable.INITIAL_SPEED));
        mophoTripEvent.finalSpeed = cursor.getInt(cursor.getColumnIndexOrThrow(MophoTripEventTable.FINAL_SPEED));
        mophoTripEvent.maxBraking = cursor.getInt(cursor.getColumnIndexOrThrow(MophoTripEventTable.MAX_BRAKING));
        // The isNull check keeps a NULL start position as null instead of turning it into a
        // number.
        mophoTripEvent.startLat = cursor.isNull(cursor.getColumnIndexOrThrow(MophoTripEventTable.START_LAT)) ? null : cursor.getDouble(cursor.getColumnIndexOrThrow(MophoTripEventTable.START_LAT));
        mophoTripEvent.startLng = cursor.isNull(cursor.getColumnIndexOrThrow(MophoTripEventTable.START_LNG)) ? null : cursor.getDouble(cursor.getColumnIndexOrThrow(MophoTripEventTable.START_LNG));
        mophoTripEvent.startTime = cursor.getLong(cursor.getColumnIndexOrThrow(MophoTripEventTable.START_TIME));
        mophoTripEvent.tripDistance = cursor.getFloat(cursor.getColumnIndexOrThrow(MophoTripEventTable.TRIP_DISTANCE));
        mophoTripEvent.hbCount = cursor.getInt(cursor.getColumnIndexOrThrow(MophoTripEventTable.HB_COUNT));
        mophoTripEvent.haCount = cursor.getInt(cursor.getColumnIndexOrThrow(MophoTripEventTable.HA_COUNT));
        mophoTripEvent.osCount = cursor.getInt(cursor.getColumnIndexOrThrow(MophoTripEventTable.OS_COUNT));
        mophoTripEvent.tripIdleTime = cursor.getInt(cursor.getColumnIndexOrThrow(MophoTripEventTable.IDLE_TIME));
        mophoTripEvent.osTimeCumulative = cursor.getInt(cursor.getColumnIndexOrThrow(MophoTripEventTable.OS_TIME));
        mophoTripEvent.tripPolyline = cursor.getString(cursor.getColumnIndexOrThrow(MophoTripEventTable.TRIP_POLYLINE));

        return mophoTripEvent;
    }

    @Override
    public String getTableName() {
        return MophoTripEventTable.TABLE_NAME;
    }

    @Override
    public String[] getPrimaryKeyColumns() {
        return MophoTripEventTable.PRIMARY_KEYS;
    }

    /**
     * Returns false because the key is the pair of event type id and crumb timestamp supplied by
     * the fields, not a generated id.
     */
    @Override
    public boolean hasAutoIncrementId() {
        return false;
    }

    @Override
    public Object[] getPrimaryKeyValues() {
        // Values follow the order of PRIMARY_KEYS, event type id then crumb timestamp; two events
        // with the same type id and timestamp share one key.
        return new Object[]{eventTypeId, crumbCreatedAt};
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The if has no braces and governs the whole try statement. For an old version of 3 or
        // higher nothing happens, and newVersion is not consulted.
        if ( oldVersion < 3 )
            try
            {
                // Calls clear on the AppPreferences instance before dropping the table; the table
                // is not recreated inside this method.
                storage.AppPreferences.getInstance().clear();

                // Drop the MOPHO_TRIP_EVENT table
                db.execSQL( "DROP TABLE IF EXISTS " + MophoTripEventTable.TABLE_NAME);
            }
            catch ( Exception ex )
            {
                // A failure is logged with the table name as tag and is not rethrown, so the
                // upgrade continues.
                FileLogger.errorWithCause( MophoTripEventTable.TABLE_NAME, "Error while dropping the table.", ex );
            }
    }

    /**
     * Mopho trip event database table schema.
     */
    private static class MophoTripEventTable {
        /**
         * Holds the table and column names used by every persistence method of the enclosing
         * class. LAT and LNG are capitalised, and three columns carry names unlike their fields:
         * speedChangeRate, idleTimeCumulative and tripOverspeedDuration.
         */
        static final String TABLE_NAME = "MOPHO_TRIP_EVENT";

        final static String DEVICE_ID = "deviceId";
        final static String BEACON_ID = "beaconId";
        final static String TRIP_NUMBER = "tripNumber";
        final static String EVENT_TYPE = "eventType";
        final static String EVENT_TYPE_ID = "eventTypeId";
        final static String LAT = "Lat";
        final static String LNG = "Lng";
        final static String CRUMB_CREATED_AT = "crumbCreatedAt";
        final static String TRIP_STATE = "tripState";
        final static String OFFSET = "offset";
        final static String FIX_QUALITY = "fixQuality";
        final static String SPEED = "speed";
        final static String MAX_SPEED = "maxSpeed";
        final static String AVG_SPEED = "avgSpeed";
        final static String START_LAT = "eventStartLat";
        final static String START_LNG = "eventStartLng";
        final static String START_TIME = "eventStartTime";
        final static String COG = "cog";
        final static String EVENT_DURATION = "eventDuration";
        final static String INITIAL_SPEED = "initialSpeed";
        final static String FINAL_SPEED = "finalSpeed";
        final static String MAX_BRAKING = "speedChangeRate";
        final static String TRIP_DISTANCE = "tripDistance";
        final static String HB_COUNT = "hbCount";
        final static String HA_COUNT = "haCount";
        final static String OS_COUNT = "osCount";
        final static String IDLE_TIME = "idleTimeCumulative";
        final static String OS_TIME = "tripOverspeedDuration";
        final static String TRIP_POLYLINE = "tripPolyLine";

        /**
         * The column order here must match getPrimaryKeyValues, and the array is also read to
         * build the PRIMARY KEY clause.
         */
        static String[] PRIMARY_KEYS = new String[]{EVENT_TYPE_ID, CRUMB_CREATED_AT};

        /**
         * IF NOT EXISTS leaves an existing table as it is, so columns added here do not reach a
         * table that already exists unless it is dropped first, as onUpgrade does below version 3.
         */
        static final String CREATE_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                DEVICE_ID + " TEXT NOT NULL, " +
                BEACON_ID + " TEXT, " +
                TRIP_NUMBER + " INTEGER NOT NULL, " +
                EVENT_TYPE + " TEXT NOT NULL, " +
                EVENT_TYPE_ID + " INTEGER NOT NULL, " +
                LAT + " REAL NOT NULL, " +
                LNG + " REAL NOT NULL, " +
                CRUMB_CREATED_AT + " INTEGER NOT NULL, " +
                TRIP_STATE + " INTEGER NOT NULL, " +
                OFFSET + " INTEGER NOT NULL, " +
                FIX_QUALITY + " INTEGER, " +
                COG + " REAL, " +
                SPEED + " INTEGER, " +
                MAX_SPEED + " INTEGER, " +
                AVG_SPEED + " INTEGER, " +
                EVENT_DURATION + " INTEGER, " +
                START_LAT + " REAL, " +
                START_LNG + " REAL, " +
                START_TIME + " INTEGER, " +
                INITIAL_SPEED + " INTEGER, " +
                FINAL_SPEED + " INTEGER, " +
                MAX_BRAKING + " INTEGER, " +
                TRIP_DISTANCE + " REAL, " +
                HB_COUNT + " INTEGER, " +
                HA_COUNT + " INTEGER, " +
                OS_COUNT + " INTEGER, " +
                IDLE_TIME + " INTEGER, " +
                OS_TIME + " INTEGER, " +
                TRIP_POLYLINE + " TEXT, " +
                "PRIMARY KEY (" + PRIMARY_KEYS[0] + ", " + PRIMARY_KEYS[1] + "));";
    }

    /**
     * Returns the CREATE TABLE statement built once from the schema constants.
     */
    @Override
    public String createTableSql() {
        return MophoTripEventTable.CREATE_TABLE_QUERY;
    }
}
