/*
 * Captures one location sample and maps it to and from a row of the GPS_FIX SQLite table. The
 * Location constructor stamps the current wall-clock time and copies only the values the Location
 * reports, leaving -1 for anything absent; hasValidFix reads those markers. toContentValues and
 * fromCursor write and read the same columns that getCreateTableStatement defines. The optional
 * GpsAddress is stored as JSON text in one column, and the capture time serves as the primary key.
 */
package app.gps;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.evvivan.smartfleet.utility.Utils;

import database.DatabaseEntity;

public class GpsFix implements DatabaseEntity {
    static final String TABLE_NAME = "GPS_FIX";
    private static final String COLUMN_TIME = "TIME";
    private static final String COLUMN_LATITUDE = "LATITUDE";
    private static final String COLUMN_LONGITUDE = "LONGITUDE";
    private static final String COLUMN_ALTITUDE = "ALTITUDE";
    private static final String COLUMN_ACCURACY = "ACCURACY";
    private static final String COLUMN_SPEED = "SPEED";
    private static final String COLUMN_BEARING = "BEARING";
    private static final String COLUMN_ADDRESS = "ADDRESS";

    public long time;
    /**
     * -1 means "not supplied" for each of these values. It is what the no-arg constructor leaves
     * and what the Location constructor keeps when the source lacks a value.
     */
    public double latitude = -1, longitude = -1, altitude = -1, accuracy = -1, speed = -1, bearing = -1;
    public GpsAddress address;

    public GpsFix() {
    }

    public GpsFix(Location location) {
        // The time is when this object is built, taken from the system clock rather than from the
        // Location. It becomes the row's primary key.
        time = System.currentTimeMillis();
        if (location != null) {
            // A NaN coordinate keeps the -1 marker instead of being stored.
            if (!Double.isNaN(location.getLatitude())) {
                latitude = location.getLatitude();
            }

            if (!Double.isNaN(location.getLongitude())) {
                longitude = location.getLongitude();
            }

            // Location returns 0.0 for an altitude, accuracy, speed or bearing it does not have,
            // so the has* checks are what keep the -1 marker for missing values.
            if (location.hasAltitude()) {
                altitude = location.getAltitude();
            }

            if (location.hasAccuracy()) {
                accuracy = location.getAccuracy();
            }

            if (location.hasSpeed()) {
                speed = location.getSpeed();
            }

            if (location.hasBearing()) {
                bearing = location.getBearing();
            }
        }
    }

    /**
     * A fix is valid only when both coordinates are set and accuracy is above -1. For example, a
     * Location with latitude 12.5 and longitude 77.6 but no accuracy keeps accuracy at -1 and
     * fails this check.
     */
    public boolean hasValidFix() {
        return latitude != -1 && longitude != -1 && accuracy > -1;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(COLUMN_TIME, time);
        values.put(COLUMN_LATITUDE, latitude);
        values.put(COLUMN_LONGITUDE, longitude);
        values.put(COLUMN_ALTITUDE, altitude);
        values.put(COLUMN_ACCURACY, accuracy);
        values.put(COLUMN_SPEED, speed);
        values.put(COLUMN_BEARING, bearing);
        // The whole address is serialized to JSON so it fits the single TEXT column; fromCursor
        // turns it back into a GpsAddress.
        values.put(COLUMN_ADDRESS, Utils.toJson(address));

        return values;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getCreateTableStatement() {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ").append(getTableName()).append(" (");
        // TIME is in milliseconds and is the only key column, so two fixes created in the same
        // millisecond have the same key.
        sb.append(COLUMN_TIME).append(" NUMBER NOT NULL PRIMARY KEY, ");
        sb.append(COLUMN_LATITUDE).append(" REAL, ");
        sb.append(COLUMN_LONGITUDE).append(" REAL, ");
        sb.append(COLUMN_ALTITUDE).append(" REAL, ");
        sb.append(COLUMN_ACCURACY).append(" REAL, ");
        sb.append(COLUMN_SPEED).append(" REAL, ");
        sb.append(COLUMN_BEARING).append(" REAL, ");
        sb.append(COLUMN_ADDRESS).append(" TEXT");
        sb.append(");");
        return sb.toString();
    }

    @Override
    public boolean isAutoIncrement() {
        return true;
    }

    @Override
    public Object[] getPrimaryKeyValues() {
        // The key values must stay in the same order as the columns from getPrimaryKeyColumns.
        return new Object[]{time};
    }

    @Override
    public String[] getPrimaryKeyColumns() {
        return new String[]{COLUMN_TIME};
    }

    @Override
    public GpsFix fromCursor(Cursor cursor) {
        // The cursor must already be on a row. getColumnIndexOrThrow throws
        // IllegalArgumentException if any column is missing from the query.
        GpsFix gpsFix = new GpsFix();
        gpsFix.time = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_TIME));
        gpsFix.latitude = cursor.getDouble(cursor.getColumnIndexOrThrow(COLUMN_LATITUDE));
        gpsFix.longitude = cursor.getDouble(cursor.getColumnIndexOrThrow(COLUMN_LONGITUDE));
        gpsFix.altitude = cursor.getDouble(cursor.getColumnIndexOrThrow(COLUMN_ALTITUDE));
        gpsFix.accuracy = cursor.getDouble(cursor.getColumnIndexOrThrow(COLUMN_ACCURACY));
        gpsFix.speed = cursor.getDouble(cursor.getColumnIndexOrThrow(COLUMN_SPEED));
        gpsFix.bearing = cursor.getDouble(cursor.getColumnIndexOrThrow(COLUMN_BEARING));
        gpsFix.address = (GpsAddress) Utils.fromJson(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ADDRESS)), GpsAddress.class);

        return gpsFix;
    }

    /**
     * Version changes run no migration steps, so the table keeps the schema it was created with.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
    }

    @Override
    public String toString() {
        return "GpsFix{" +
                "time=" + time +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", altitude=" + altitude +
                ", accuracy=" + accuracy +
                ", speed=" + speed +
                ", bearing=" + bearing +
                ", address=" + address +
                '}';
    }
}
