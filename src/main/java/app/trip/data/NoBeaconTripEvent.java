/*
 * Holds one trip event recorded without a beacon. Gson serializes it under its SerializedName
 * keys, and as a db.TableEntity it is persisted in the NO_BEACON_TRIP_EVENT table. Its fields,
 * JSON keys, columns and schema are the same as MophoTripEvent's; only the table name, the class
 * names and the empty onUpgrade differ. toContentValues writes a row from the fields, fromCursor
 * builds a new instance from a row, and the key is the pair of event type id and crumb timestamp.
 */
package app.trip.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.SerializedName;

public class NoBeaconTripEvent implements db.TableEntity {
    /**
     * deviceId and eventType go to NOT NULL TEXT columns, so they must be assigned before a write.
     * The NOT NULL integer fields always carry a value, 0 if unset.
     */
    @SerializedName("deviceId")
    public String deviceId;

    /**
     * beaconMacAddress is stored in the beaconId column, which is the only nullable text column
     * besides tripPolyLine.
     */
    @SerializedName("beaconMacAddress")
    public String beaconMacAddress;

    @SerializedName("tripNo")
    public int tripNumber;

    @SerializedName("eventType")
    public String eventType;

    /**
     * eventTypeId and crumbCreatedAt form the primary key, so together they must be unique for
     * each stored event.
     */
    @SerializedName("eventTypeId")
    public int eventTypeId;

    /**
     * lat and lng are boxed Doubles but their columns are NOT NULL, so a write needs both set.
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
     * cog is an int field over a REAL column, and it is read back through getInt.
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
     * startLat and startLng are the only coordinates that come back as null: toContentValues
     * passes them to put as they are, and fromCursor checks isNull.
     */
    @SerializedName("startLat")
    public Double startLat;

    @SerializedName("startLng")
    public Double startLng;

    /**
     * A primitive long, so an unset start time is written as 0 rather than NULL.
     */
    @SerializedName("startTime")
    public long startTime;

    @SerializedName("initialSpeed")
    public int initialSpeed;

    @SerializedName("finalSpeed")
    public int finalSpeed;

    /**
     * The JSON name is maxBraking and the column name is speedChangeRate; tripIdleTime and
     * osTimeCumulative also use different column names, so the two sets of names are independent.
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
     * Empty constructor used by fromCursor for each new instance.
     */
    public NoBeaconTripEvent() {
    }

    @Override
    public ContentValues toContentValues() {
        // Pairs each field with its NoBeaconTripEventTable constant. The column set matches
        // CREATE_TABLE_QUERY, so a new field needs a line here, in fromCursor and in the schema.
        ContentValues cv = new ContentValues();
        cv.put(NoBeaconTripEventTable.DEVICE_ID, deviceId);
        cv.put(NoBeaconTripEventTable.BEACON_ID, beaconMacAddress);
        cv.put(NoBeaconTripEventTable.TRIP_NUMBER, tripNumber);
        cv.put(NoBeaconTripEventTable.EVENT_TYPE, eventType);
        cv.put(NoBeaconTripEventTable.EVENT_TYPE_ID, eventTypeId);
        cv.put(NoBeaconTripEventTable.LAT, lat);
        cv.put(NoBeaconTripEventTable.LNG, lng);
        cv.put(NoBeaconTripEventTable.CRUMB_CREATED_AT, crumbCreatedAt);
        cv.put(NoBeaconTripEventTable.TRIP_STATE, tripState);
        cv.put(NoBeaconTripEventTable.OFFSET, offset);
        cv.put(NoBeaconTripEventTable.FIX_QUALITY, fixQuality);
        cv.put(NoBeaconTripEventTable.SPEED, speed);
        cv.put(NoBeaconTripEventTable.MAX_SPEED, maxSpeed);
        cv.put(NoBeaconTripEventTable.AVG_SPEED, avgSpeed);
        cv.put(NoBeaconTripEventTable.COG, cog);
        cv.put(NoBeaconTripEventTable.EVENT_DURATION, eventDuration);
        cv.put(NoBeaconTripEventTable.INITIAL_SPEED, initialSpeed);
        cv.put(NoBeaconTripEventTable.FINAL_SPEED, finalSpeed);
        cv.put(NoBeaconTripEventTable.MAX_BRAKING, maxBraking);
        cv.put(NoBeaconTripEventTable.START_LAT, startLat);
        cv.put(NoBeaconTripEventTable.START_LNG, startLng);
        cv.put(NoBeaconTripEventTable.START_TIME, startTime);
        cv.put(NoBeaconTripEventTable.TRIP_DISTANCE, tripDistance);
        cv.put(NoBeaconTripEventTable.HB_COUNT, hbCount);
        cv.put(NoBeaconTripEventTable.HA_COUNT, haCount);
        cv.put(NoBeaconTripEventTable.OS_COUNT, osCount);
        cv.put(NoBeaconTripEventTable.IDLE_TIME, tripIdleTime);
        cv.put(NoBeaconTripEventTable.OS_TIME, osTimeCumulative);
        cv.put(NoBeaconTripEventTable.TRIP_POLYLINE, tripPolyline);

        return cv;
    }

    @Override
    public NoBeaconTripEvent fromCursor(Cursor cursor) {
        // Returns a new instance built from the cursor's current row and does not change this one.
        // The cursor must already be positioned on a row, and getColumnIndexOrThrow throws
        // IllegalArgumentException for any column the query left out.
        NoBeaconTripEvent nbEvent = new NoBeaconTripEvent();
        nbEvent.deviceId = cursor.getString(cursor.getColumnIndexOrThrow(NoBeaconTripEventTable.DEVICE_ID));
        nbEvent.beaconMacAddress = cursor.getString(cursor.getColumnIndexOrThrow(NoBeaconTripEventTable.BEACON_ID));
        nbEvent.tripNumber = cursor.getInt(cursor.getColumnIndexOrThrow(NoBeaconTripEventTable.TRIP_NUMBER));
        nbEvent.eventType = cursor.getString(cursor.getColumnIndexOrThrow(NoBeaconTripEventTable.EVENT_TYPE));
        nbEvent.eventTypeId = cursor.getInt(cursor.getColumnIndexOrThrow(NoBeaconTripEventTable.EVENT_TYPE_ID));
        // Lat and Lng are read with plain getDouble, relying on their NOT NULL columns.
        nbEvent.lat = cursor.getDouble(cursor.getColumnIndexOrThrow(NoBeaconTripEventTable.LAT));
        nbEvent.lng = cursor.getDouble(cursor.getColumnIndexOrThrow(NoBeaconTripEventTable.LNG));
        nbEvent.crumbCreatedAt = cursor.getLong(cursor.getColumnIndexOrThrow(NoBeaconTripEventTable.CRUMB_CREATED_AT));
        nbEvent.tripState = cursor.getInt(cursor.getColumnIndexOrThrow(NoBeaconTripEventTable.TRIP_STATE));
        nbEvent.offset = cursor.getInt(cursor.getColumnIndexOrThrow(NoBeaconTripEventTable.OFFSET));
        nbEvent.fixQuality = cursor.getInt(cursor.getColumnIndexOrThrow(NoBeaconTripEventTable.FIX_QUALITY));
        nbEvent.cog = cursor.getInt(cursor.getColumnIndexOrThrow(NoBeaconTripEventTable.COG));
        nbEvent.speed = cursor.getInt(cursor.getColumnIndexOrThrow(NoBeaconTripEventTable.SPEED));
        nbEvent.maxSpeed = cursor.getInt(cursor.getColumnIndexOrThrow(NoBeaconTripEventTable.MAX_SPEED));
        nbEvent.avgSpeed = cursor.getInt(cursor.getColumnIndexOrThrow(NoBeaconTripEventTable.AVG_SPEED));
        nbEvent.eventDuration = cursor.getInt(cursor.getColumnIndexOrThrow(NoBeaconTripEventTable.EVENT_DURATION));
        nbEvent.initialSpeed = cursor.getInt(cursor.getColumnIndexOrThrow(NoBeaconTripEventTable.INITIAL_SPEED));
        nbEvent.finalSpeed = cursor.getInt(cursor.getColumnIndexOrThrow(NoBeaconTripEventTable.FINAL_SPEED));
        nbEvent.maxBraking = cursor.getInt(cursor.getColumnIndexOrThrow(NoBeaconTripEventTable.MAX_BRAKING));
        // Looks the column index up twice, once for isNull and once for getDouble; a NULL start
        // position stays null.
        nbEvent.startLat = cursor.isNull(cursor.getColumnIndexOrThrow(NoBeaconTripEventTable.START_LAT)) ? null : cursor.getDouble(cursor.getColumnIndexOrThrow(NoBeaconTripEventTable.START_LAT));
        nbEvent.startLng = cursor.isNull(cursor.getColumnIndexOrThrow(NoBeaconTripEventTable.START_LNG)) ? null : cursor.getDouble(cursor.getColumnIndexOrThrow(NoBeaconTripEventTable.START_LNG));
        nbEvent.startTime = cursor.getLong(cursor.getColumnIndexOrThrow(NoBeaconTripEventTable.START_TIME));
        // tripDistance is a float read from a REAL column, so the value keeps only float
        // precision.
        nbEvent.tripDistance = cursor.getFloat(cursor.getColumnIndexOrThrow(NoBeaconTripEventTable.TRIP_DISTANCE));
        nbEvent.hbCount = cursor.getInt(cursor.getColumnIndexOrThrow(NoBeaconTripEventTable.HB_COUNT));
        nbEvent.haCount = cursor.getInt(cursor.getColumnIndexOrThrow(NoBeaconTripEventTable.HA_COUNT));
        nbEvent.osCount = cursor.getInt(cursor.getColumnIndexOrThrow(NoBeaconTripEventTable.OS_COUNT));
        nbEvent.tripIdleTime = cursor.getInt(cursor.getColumnIndexOrThrow(NoBeaconTripEventTable.IDLE_TIME));
        nbEvent.osTimeCumulative = cursor.getInt(cursor.getColumnIndexOrThrow(NoBeaconTripEventTable.OS_TIME));
        nbEvent.tripPolyline = cursor.getString(cursor.getColumnIndexOrThrow(NoBeaconTripEventTable.TRIP_POLYLINE));

        return nbEvent;
    }

    @Override
    public String getTableName() {
        return NoBeaconTripEventTable.TABLE_NAME;
    }

    @Override
    public String[] getPrimaryKeyColumns() {
        // Returns the shared static array itself, so a caller that changes it alters the key
        // columns for every instance.
        return NoBeaconTripEventTable.PRIMARY_KEYS;
    }

    @Override
    public boolean hasAutoIncrementId() {
        // No generated id: rows are identified by the key values the fields supply.
        return false;
    }

    @Override
    public Object[] getPrimaryKeyValues() {
        // Ordered to match PRIMARY_KEYS; an event with the same type id and crumb timestamp as a
        // stored one maps to the same key.
        return new Object[]{eventTypeId, crumbCreatedAt};
    }

    /**
     * Nothing is dropped or altered here for any pair of versions.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * No-beacon trip event database table schema.
     */
    private static class NoBeaconTripEventTable {
        /**
         * Schema constants shared by all persistence methods above; the column names match those
         * of the MOPHO_TRIP_EVENT table, and only the table name differs.
         */
        static final String TABLE_NAME = "NO_BEACON_TRIP_EVENT";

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
         * The order must agree with getPrimaryKeyValues, and the array is also read to build the
         * PRIMARY KEY clause.
         */
        static String[] PRIMARY_KEYS = new String[]{EVENT_TYPE_ID, CRUMB_CREATED_AT};

        /**
         * Because of IF NOT EXISTS, this statement never alters a table that already exists, so
         * columns added here are missing from an existing table.
         */
        static final String CREATE_TABLE_QUERY = 
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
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
     * Returns the schema statement assembled from the constants above.
     */
    @Override
    public String createTableSql()
    {
        return NoBeaconTripEventTable.CREATE_TABLE_QUERY;
    }
}
