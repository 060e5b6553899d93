/*
 * Maps a violation record to and from one SQLite table row. Common fields get their own columns,
 * and type-specific fields travel as a JSON string in VIOLATION_PARAM through ViolationParams.
 * Subclass constructors fix the event type. fromCursor reads VIOLATION_TYPE to pick the subclass
 * to build, fills the common fields, then hands the JSON to that subclass. The nested
 * ViolationSummary and GroupStats hold overall and per-group counts.
 */
package violation;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evvivan.smartfleet.utility.ViolationType;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import database.DatabaseEntity;

public class Violation implements DatabaseEntity {

    /**
     * Set only through the protected constructor, and left null by the public no-arg one. It is
     * stored as its event id, and fromCursor restores it by choosing the subclass.
     */
    private ViolationType eventType;

    @SerializedName("violationId")
    public String violationId;

    @SerializedName("violationTime")
    public long violationTime;

    @SerializedName("vehicleId")
    public String vehicleId;

    @SerializedName("vehicleName")
    public String vehicleName;

    @SerializedName("groupId")
    public String groupId;

    @SerializedName("groupName")
    public String groupName;

    @SerializedName("driverId")
    public String driverId;

    @SerializedName("driverName")
    public String driverName;

    @SerializedName("latitude")
    public Double latitude;

    @SerializedName("longitude")
    public Double longitude;

    @SerializedName("address")
    public String address;

    public Violation() {
    }

    protected Violation(ViolationType eventType) {
        this();
        this.eventType = eventType;
    }

    @Override
    public ContentValues toContentValues() {
        // Precondition: eventType is set and this object implements ViolationParams, as
        // PslViolation and FmfViolation do; otherwise the event id lookup or the cast below
        // throws. Null latitude or longitude is stored as SQL NULL.
        final ContentValues values = new ContentValues();
        values.put("VIOLATION_TYPE", eventType.getEventId());
        values.put("VIOLATION_ID", violationId);
        values.put("VIOLATION_TIME", violationTime);
        values.put("VEHICLE_ID", vehicleId);
        values.put("VEHICLE_NAME", vehicleName);
        values.put("GROUP_ID", groupId);
        values.put("GROUP_NAME", groupName);
        values.put("DRIVER_ID", driverId);
        values.put("DRIVER_NAME", driverName);
        values.put("LATITUDE", latitude);
        values.put("LONGITUDE", longitude);
        values.put("ADDRESS", this.address);
        // Subclasses store their type-specific fields as JSON
        values.put("VIOLATION_PARAM", ((ViolationParams) this).toJson());
        return values;
    }

    @Override
    public String getCreateTableSql() {
        // VIOLATION_ID is the primary key, matching getPrimaryKeyColumns. The NOT NULL columns
        // make an insert fail when the id, time, vehicle or group fields are missing.
        return "CREATE TABLE IF NOT EXISTS " + getTableName() + " (" +
                "VIOLATION_ID TEXT NOT NULL PRIMARY KEY, " +
                "VIOLATION_TYPE INTEGER NOT NULL, " +
                "VIOLATION_TIME INTEGER NOT NULL, " +
                "VEHICLE_ID TEXT NOT NULL, " +
                "VEHICLE_NAME TEXT NOT NULL, " +
                "GROUP_ID TEXT NOT NULL, " +
                "GROUP_NAME TEXT NOT NULL, " +
                "DRIVER_ID TEXT, " +
                "DRIVER_NAME TEXT, " +
                "LATITUDE REAL, " +
                "LONGITUDE REAL, " +
                "ADDRESS TEXT, " +
                "VIOLATION_PARAM TEXT" +
                ");";
    }

    @Override
    public String getTableName() {
        return "Violation";
    }

    @Override
    public Violation fromCursor(Cursor cursor) {
        // The stored type id decides which subclass is built. An id matching neither PSL nor FMF
        // returns null before any other column is read.
        int eventId = cursor.getInt(cursor.getColumnIndexOrThrow("VIOLATION_TYPE"));
        Violation violation = null;
        ViolationParams params = null;

        if (eventId == ViolationType.PSL.getEventId()) {
            PslViolation eventObject = new PslViolation();
            violation = eventObject;
            params = eventObject;
        } else if (eventId == ViolationType.FMF.getEventId()) {
            FmfViolation eventObject = new FmfViolation();
            violation = eventObject;
            params = eventObject;
        }

        if (violation == null) {
            return null;
        }

        // Columns are looked up by name, so their order in the table does not matter, and
        // getColumnIndexOrThrow throws if a column is absent from the cursor.
        violation.violationId = cursor.getString(cursor.getColumnIndexOrThrow("VIOLATION_ID"));
        violation.violationTime = cursor.getLong(cursor.getColumnIndexOrThrow("VIOLATION_TIME"));
        violation.vehicleId = cursor.getString(cursor.getColumnIndexOrThrow("VEHICLE_ID"));
        violation.vehicleName = cursor.getString(cursor.getColumnIndexOrThrow("VEHICLE_NAME"));
        violation.groupId = cursor.getString(cursor.getColumnIndexOrThrow("GROUP_ID"));
        violation.groupName = cursor.getString(cursor.getColumnIndexOrThrow("GROUP_NAME"));
        violation.driverId = cursor.getString(cursor.getColumnIndexOrThrow("DRIVER_ID"));
        violation.driverName = cursor.getString(cursor.getColumnIndexOrThrow("DRIVER_NAME"));
        // A NULL column is kept as null here, not read as 0.0.
        violation.latitude = cursor.isNull(cursor.getColumnIndexOrThrow("LATITUDE")) ? null : cursor.getDouble(cursor.getColumnIndexOrThrow("LATITUDE"));
        violation.longitude = cursor.isNull(cursor.getColumnIndexOrThrow("LONGITUDE")) ? null : cursor.getDouble(cursor.getColumnIndexOrThrow("LONGITUDE"));
        violation.address = cursor.getString(cursor.getColumnIndexOrThrow("ADDRESS"));

        // The subclass parses its own fields from the JSON column last, after the common fields
        // are filled in.
        params.fromJson(cursor.getString(cursor.getColumnIndexOrThrow("VIOLATION_PARAM")));
        return violation;
    }

    /**
     * The key is the single VIOLATION_ID column, and getPrimaryKeyValues returns violationId at
     * the same position.
     */
    @Override
    public boolean hasPrimaryKey() {
        return true;
    }

    @Override
    public String[] getPrimaryKeyColumns() {
        return new String[] { "VIOLATION_ID" };
    }

    @Override
    public Object[] getPrimaryKeyValues() {
        return new Object[] { violationId };
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public ViolationType getEventType() {
        return eventType;
    }

    /**
     * Holds the overall vehicle and violation counts for one event type, plus optional per-group
     * counts that countByGroups can sum.
     */
    public static class ViolationSummary {

        @SerializedName("vehicleCount")
        private int vehicleCount;

        @SerializedName("violationCount")
        private int violationCount;

        private ViolationType eventType;

        private List<GroupStats> groups;

        public ViolationSummary() {
        }

        /**
         * Returns {violationCount, vehicleCount} summed over the given group ids, or the overall
         * counts when either list is missing or empty.
         */
        public int[] countByGroups(List<String> groups) {

            if (!(this.groups == null || this.groups.isEmpty()) && !(groups == null || groups.isEmpty())) {
                int violationCount = 0;
                int vehicleCount = 0;

                // One GroupStats probe is reused for every id, and indexOf matches it by groupId
                // through equals. Example: with stored A (3 violations, 2 vehicles) and B (1, 1),
                // ids [A, C] give {3, 2} because C is absent, and ids [A, A] give {6, 4}, since a
                // repeated id is added again.
                GroupStats group = new GroupStats();
                for (String id : groups) {
                    group.groupId = id;

                    int index = this.groups.indexOf(group);
                    if (index > -1) {
                        violationCount += this.groups.get(index).violationCount;
                        vehicleCount += this.groups.get(index).vehicleCount;
                    }
                }
                // The order is violations then vehicles, the same as in the overall-count branch.
                return new int[] { violationCount, vehicleCount };
            } else {
                return new int[] { this.violationCount, this.vehicleCount };
            }
        }

        public ViolationType getEventType() {
            return eventType;
        }

        public void setGroups(List<GroupStats> groups) {
            this.groups = groups;
        }

        public void setEventType(ViolationType eventType) {
            this.eventType = eventType;
        }
    }

    /**
     * Counts for one group. Equality and hash use only groupId, which lets countByGroups find a
     * stored entry with a probe object.
     */
    public static class GroupStats {

        @SerializedName("groupId")
        public String groupId;

        @SerializedName("violationCount")
        public int violationCount;

        @SerializedName("vehicleCount")
        public int vehicleCount;

        public GroupStats() {
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            GroupStats groupStats = (GroupStats) obj;
            // The counts are ignored, so two entries with the same id but different counts are
            // equal.
            return groupId.equals(groupStats.groupId);
        }

        @Override
        public int hashCode() {
            return groupId.hashCode();
        }
    }
}
