/*
 * Maps a job, as read from JSON through the Gson SerializedName keys, to one flat row of the JOB
 * table and back again. Each nested object (status, assignee, dispatcher, the two locations,
 * workflow) is spread over its own prefixed columns. Contacts and landmarks are kept in their own
 * tables and linked to the job only by id. toContentValues saves every contact as it builds the
 * row, and fromCursor runs further DatabaseManager queries to rebuild contacts and landmarks, so a
 * landmark must already be stored before a job that points to it is read back. updateStatus
 * changes the in-memory status and writes a JobHistoryRecord at once, while isStatusTerminal
 * checks the stored status definitions.
 */
package com.evvivan.smartfleet.dbobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.evvivan.smartfleet.utility.Utils;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import database.DatabaseEntity;
import database.DatabaseManager;

/**
 * The DatabaseEntity methods below give the table name, its key, the CREATE statement and the
 * conversions between a Job and a row.
 */
public class Job implements DatabaseEntity {
    @SerializedName("id")
    public String jobId;
    @SerializedName("name")
    public String jobName;
    @SerializedName("number")
    public String number;
    @SerializedName("description")
    public String description;
    @SerializedName("scheduledStartTime")
    public long scheduledStartTime;
    @SerializedName("estimatedEndTime")
    public long estimatedEndTime;
    @SerializedName("actualStartDateTime")
    public long actualStartTime;
    @SerializedName("actualEndDateTime")
    public long actualEndTime;
    @SerializedName("startLocation")
    public Location startLocation;
    @SerializedName("endLocation")
    public Location endLocation;
    @SerializedName("assignedAt")
    public long assignedAt;
    @SerializedName("status")
    public JobStatus status;
    @SerializedName("assignee")
    public UserSummary assignee;
    @SerializedName("createdByUser")
    public UserSummary dispatcher;
    @SerializedName("startLandmark")
    public Landmark startLandmark;
    @SerializedName("endLandmark")
    public Landmark endLandmark;
    @SerializedName("workflow")
    public Workflow workflow;

    /**
     * Only the ids of these contacts go into the JOB row; the records themselves are saved to
     * their own table.
     */
    @SerializedName("contacts")
    public ArrayList<JobContactRecord> contacts;

    @Override
    public String[] getPrimaryKeyColumns() {
        return new String[] {
            "ID",
        };
    }

    @Override
    public Object[] getPrimaryKeyValues() {
        return new Object[] {
            jobId,
        };
    }

    @Override
    public boolean hasPrimaryKey() {
        // ID is declared NOT NULL PRIMARY KEY, so jobId must be set before a job is saved.
        return true;
    }

    @Override
    public String getCreateTableSql() {
        // These column names must stay in step with toContentValues and fromCursor; a column
        // missing from the table makes getColumnIndexOrThrow throw. Because of IF NOT EXISTS and
        // the empty onUpgrade, a change here reaches only tables created after the change.
        return "CREATE TABLE IF NOT EXISTS " +
                getTableName() + " (" +
                "ID TEXT NOT NULL PRIMARY KEY, " +
                "NAME TEXT, " +
                "NUMBER TEXT, " +
                "DESCRIPTION TEXT, " +
                "ESTIMATED_START_TIME NUMBER, " +
                "ESTIMATED_END_TIME NUMBER, " +
                "START_TIME NUMBER, " +
                "END_TIME NUMBER, " +
                "ASSIGNMENT_TIME NUMBER, " +
                "STATUS_ID TEXT, " +
                "STATUS_NAME TEXT, " +
                "STATUS_TIME NUMBER, " +
                "ASSIGNEE_ID TEXT, " +
                "ASSIGNEE_FN TEXT, " +
                "ASSIGNEE_LN TEXT, " +
                "ASSIGNEE_EMAIL TEXT, " +
                "DISPATCHER_ID TEXT, " +
                "DISPATCHER_FN TEXT, " +
                "DISPATCHER_LN TEXT, " +
                "DISPATCHER_EMAIL TEXT, " +
                "START_ADDRESS TEXT, " +
                "START_LATITUDE REAL, " +
                "START_LONGITUDE REAL, " +
                "END_ADDRESS TEXT, " +
                "END_LATITUDE REAL, " +
                "END_LONGITUDE REAL, " +
                "WORKFLOW_ID TEXT, " +
                "WORKFLOW_NAME TEXT, " +
                "CONTACT_ID TEXT, " +
                "START_LANDMARK_ID TEXT, " +
                "END_LANDMARK_ID TEXT" +
                ");";
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Every column is put into the values. Each nested object that is null writes SQL NULL to all
     * of its columns, and the time fields write their plain long values, so an unset time is
     * stored as 0.
     */
    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("ID", jobId);
        cv.put("NAME", jobName);
        cv.put("NUMBER", number);
        cv.put("DESCRIPTION", description);
        cv.put("ESTIMATED_START_TIME", scheduledStartTime);
        cv.put("ESTIMATED_END_TIME", estimatedEndTime);
        cv.put("START_TIME", actualStartTime);
        cv.put("END_TIME", actualEndTime);
        cv.put("ASSIGNMENT_TIME", assignedAt);

        // A NULL STATUS_ID is what fromCursor reads as "no status"; STATUS_NAME and STATUS_TIME
        // are not checked on the way back.
        if (status != null) {
            cv.put("STATUS_ID", status.id);
            cv.put("STATUS_NAME", status.name);
            cv.put("STATUS_TIME", status.time);
        } else {
            cv.putNull("STATUS_ID");
            cv.putNull("STATUS_NAME");
            cv.putNull("STATUS_TIME");
        }

        if (assignee != null) {
            cv.put("ASSIGNEE_ID", assignee.userId);
            cv.put("ASSIGNEE_FN", assignee.firstName);
            cv.put("ASSIGNEE_LN", assignee.lastName);
            // userName is stored in the *_EMAIL column; fromCursor reads it back into userName.
            cv.put("ASSIGNEE_EMAIL", assignee.userName);
        } else {
            cv.putNull("ASSIGNEE_ID");
            cv.putNull("ASSIGNEE_FN");
            cv.putNull("ASSIGNEE_LN");
            cv.putNull("ASSIGNEE_EMAIL");
        }

        if (dispatcher != null) {
            cv.put("DISPATCHER_ID", dispatcher.userId);
            cv.put("DISPATCHER_FN", dispatcher.firstName);
            cv.put("DISPATCHER_LN", dispatcher.lastName);
            cv.put("DISPATCHER_EMAIL", dispatcher.userName);
        } else {
            cv.putNull("DISPATCHER_ID");
            cv.putNull("DISPATCHER_FN");
            cv.putNull("DISPATCHER_LN");
            cv.putNull("DISPATCHER_EMAIL");
        }

        if (startLocation != null) {
            cv.put("START_ADDRESS", startLocation.address);
            // latitude and longitude are boxed Doubles, so a location can be non-null and still
            // write NULL coordinates.
            cv.put("START_LATITUDE", startLocation.latitude);
            cv.put("START_LONGITUDE", startLocation.longitude);
        } else {
            cv.putNull("START_ADDRESS");
            cv.putNull("START_LATITUDE");
            cv.putNull("START_LONGITUDE");
        }

        if (endLocation != null) {
            cv.put("END_ADDRESS", endLocation.address);
            cv.put("END_LATITUDE", endLocation.latitude);
            cv.put("END_LONGITUDE", endLocation.longitude);
        } else {
            cv.putNull("END_ADDRESS");
            cv.putNull("END_LATITUDE");
            cv.putNull("END_LONGITUDE");
        }

        if (workflow != null) {
            cv.put("WORKFLOW_ID", workflow.workflowId);
            cv.put("WORKFLOW_NAME", workflow.name);
        } else {
            cv.putNull("WORKFLOW_ID");
            cv.putNull("WORKFLOW_NAME");
        }

        if (contacts != null) {
            // Contacts are saved to their own table; only a quoted, comma separated id list is kept here
            StringBuilder ids = new StringBuilder();
            // Example: contacts with ids 7 and 12 give '7','12'. An empty list gives an empty
            // string rather than NULL.
            for (int i = 0; i < contacts.size(); i++) {
                // Each contact is saved as a side effect of building the values, even if the job
                // row itself is never written.
                DatabaseManager.getInstance().save(contacts.get(i));
                // Each id is quoted and escaped so that fromCursor can put the whole list straight
                // into an IN clause.
                ids.append(DatabaseUtils.sqlEscapeString(String.valueOf(contacts.get(i).contactId)));
                if (i < contacts.size() - 1) {
                    ids.append(",");
                }
            }

            cv.put("CONTACT_ID", ids.toString());
        } else {
            cv.putNull("CONTACT_ID");
        }

        if (startLandmark != null) {
            // Only the landmark id is kept; the Landmark must already be in its own table for
            // fromCursor to restore it.
            cv.put("START_LANDMARK_ID", startLandmark.landmarkId);
        } else {
            cv.putNull("START_LANDMARK_ID");
        }

        if (endLandmark != null) {
            cv.put("END_LANDMARK_ID", endLandmark.landmarkId);
        } else {
            cv.putNull("END_LANDMARK_ID");
        }

        return cv;
    }

    @Override
    public Job fromCursor(Cursor cursor) {
        // Returns a new Job built from the row the cursor is on; the Job this is called on is not
        // changed. The cursor must already be positioned on a row.
        Job job = new Job();
        job.jobId = cursor.getString(cursor.getColumnIndexOrThrow("ID"));
        job.jobName = cursor.getString(cursor.getColumnIndexOrThrow("NAME"));
        job.number = cursor.getString(cursor.getColumnIndexOrThrow("NUMBER"));
        job.description = cursor.getString(cursor.getColumnIndexOrThrow("DESCRIPTION"));
        // A NULL in these columns comes back as 0, which matches the value an unset time is saved
        // with.
        job.scheduledStartTime = cursor.getLong(cursor.getColumnIndexOrThrow("ESTIMATED_START_TIME"));
        job.estimatedEndTime = cursor.getLong(cursor.getColumnIndexOrThrow("ESTIMATED_END_TIME"));
        job.actualStartTime = cursor.getLong(cursor.getColumnIndexOrThrow("START_TIME"));
        job.actualEndTime = cursor.getLong(cursor.getColumnIndexOrThrow("END_TIME"));
        job.assignedAt = cursor.getLong(cursor.getColumnIndexOrThrow("ASSIGNMENT_TIME"));

        // A nested object is rebuilt only when its key column is not NULL, so a status that was
        // null when saved reads back as null.
        if (!cursor.isNull(cursor.getColumnIndexOrThrow("STATUS_ID"))) {
            job.status = new JobStatus();
            job.status.id = cursor.getString(cursor.getColumnIndexOrThrow("STATUS_ID"));
            job.status.name = cursor.getString(cursor.getColumnIndexOrThrow("STATUS_NAME"));
            job.status.time = cursor.getLong(cursor.getColumnIndexOrThrow("STATUS_TIME"));
        }

        if (!cursor.isNull(cursor.getColumnIndexOrThrow("ASSIGNEE_ID"))) {
            job.assignee = new UserSummary();
            job.assignee.userId = cursor.getString(cursor.getColumnIndexOrThrow("ASSIGNEE_ID"));
            job.assignee.firstName = cursor.getString(cursor.getColumnIndexOrThrow("ASSIGNEE_FN"));
            job.assignee.lastName = cursor.getString(cursor.getColumnIndexOrThrow("ASSIGNEE_LN"));
            job.assignee.userName = cursor.getString(cursor.getColumnIndexOrThrow("ASSIGNEE_EMAIL"));
        }

        if (!cursor.isNull(cursor.getColumnIndexOrThrow("DISPATCHER_ID"))) {
            job.dispatcher = new UserSummary();
            job.dispatcher.userId = cursor.getString(cursor.getColumnIndexOrThrow("DISPATCHER_ID"));
            job.dispatcher.firstName = cursor.getString(cursor.getColumnIndexOrThrow("DISPATCHER_FN"));
            job.dispatcher.lastName = cursor.getString(cursor.getColumnIndexOrThrow("DISPATCHER_LN"));
            job.dispatcher.userName = cursor.getString(cursor.getColumnIndexOrThrow("DISPATCHER_EMAIL"));
        }

        // Both coordinates must be non-NULL. A start location saved with an address but with a
        // null latitude reads back as null, and its address is lost.
        if (!cursor.isNull(cursor.getColumnIndexOrThrow("START_LATITUDE")) && !cursor.isNull(cursor.getColumnIndexOrThrow("START_LONGITUDE"))) {
            job.startLocation = new Location();
            job.startLocation.address = cursor.getString(cursor.getColumnIndexOrThrow("START_ADDRESS"));
            job.startLocation.latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("START_LATITUDE"));
            job.startLocation.longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("START_LONGITUDE"));
        }

        if (!cursor.isNull(cursor.getColumnIndexOrThrow("END_LATITUDE")) && !cursor.isNull(cursor.getColumnIndexOrThrow("END_LONGITUDE"))) {
            job.endLocation = new Location();
            job.endLocation.address = cursor.getString(cursor.getColumnIndexOrThrow("END_ADDRESS"));
            job.endLocation.latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("END_LATITUDE"));
            job.endLocation.longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("END_LONGITUDE"));
        }

        if (!cursor.isNull(cursor.getColumnIndexOrThrow("WORKFLOW_ID"))) {
            job.workflow = new Workflow();
            job.workflow.workflowId = cursor.getString(cursor.getColumnIndexOrThrow("WORKFLOW_ID"));
            job.workflow.name = cursor.getString(cursor.getColumnIndexOrThrow("WORKFLOW_NAME"));
        }

        // The stored value is already quoted, for example '7','12', so the query becomes ID in
        // ('7','12'). The contacts come back in whatever order the query returns them.
        String contactId = cursor.getString(cursor.getColumnIndexOrThrow("CONTACT_ID"));
        if (!Utils.isBlankString(contactId)) {
            job.contacts = DatabaseManager.getInstance().query(JobContactRecord.class,
                    "ID in ("+ contactId +")");
        }

        String startLandmark = cursor.getString(cursor.getColumnIndexOrThrow("START_LANDMARK_ID"));
        if (!Utils.isBlankString(startLandmark)) {
            // The landmark id is escaped here. Only the first match is used, and if nothing
            // matches, startLandmark stays null.
            ArrayList<Landmark> landmarks = DatabaseManager.getInstance().query(Landmark.class,
                    "LANDMARK_ID=" + DatabaseUtils.sqlEscapeString(startLandmark));

            if (landmarks != null && !landmarks.isEmpty()) {
                job.startLandmark = landmarks.get(0);
            }
        }

        String endLandmark = cursor.getString(cursor.getColumnIndexOrThrow("END_LANDMARK_ID"));
        if (!Utils.isBlankString(endLandmark)) {
            // Same lookup as for the start landmark, using END_LANDMARK_ID.
            ArrayList<Landmark> landmarks = DatabaseManager.getInstance().query(Landmark.class,
                    "LANDMARK_ID=" + DatabaseUtils.sqlEscapeString(endLandmark));

            if (landmarks != null && !landmarks.isEmpty()) {
                job.endLandmark = landmarks.get(0);
            }
        }

        return job;
    }

    public boolean isStarted() {
        // A positive start time alone is not enough; a status must also be present.
        return actualStartTime > 0 && status != null;
    }

    @Override
    public String getTableName() {
        return "JOB";
    }

    /**
     * The status values as stored on the job: the id, the name and the time it was applied, taken
     * from the JSON key statusExecutionTime.
     */
    public class JobStatus {
        @SerializedName("id")
        public String id;
        @SerializedName("name")
        public String name;
        @SerializedName("statusExecutionTime")
        public long time;
    }

    // Looks up the stored status definition to see whether the current status ends the job
    public boolean isStatusTerminal() {
        if (status != null) {
            DatabaseManager db = DatabaseManager.getInstance();
            // String.valueOf turns a null status id into the text "null" before it is quoted, so
            // no exception is thrown at this step.
            ArrayList<com.evvivan.smartfleet.dbobjects.JobStatus> jsList =
                    db.query(com.evvivan.smartfleet.dbobjects.JobStatus.class,
                            "ID=" + DatabaseUtils.sqlEscapeString(String.valueOf(status.id)));

            if (jsList != null && !jsList.isEmpty()) {
                // The stored definition decides the answer. When no definition matches, or status
                // is null, the method returns false.
                return jsList.get(0).isEnd;
            }
        }

        return false;
    }

    /**
     * The same shape serves both the assignee and the dispatcher; it maps to the *_ID, *_FN, *_LN
     * and *_EMAIL columns.
     */
    public static class UserSummary {
        @SerializedName("userId")
        public String userId;
        @SerializedName("firstName")
        public String firstName;
        @SerializedName("lastName")
        public String lastName;
        @SerializedName("userName")
        public String userName;
    }

    public static class Location implements Serializable {
        @SerializedName("address")
        public String address;

        /**
         * Boxed rather than primitive, so coordinates missing from the JSON stay null and are
         * written as NULL.
         */
        @SerializedName("latitude")
        public Double latitude;

        @SerializedName("longitude")
        public Double longitude;
    }

    /**
     * Replaces the in-memory status and saves a history entry at once. The JOB row is not saved
     * here, so the caller has to save the job for the new status to reach that table. The same
     * time value is used for both the snapshot and the history entry.
     */
    public void updateStatus(com.evvivan.smartfleet.dbobjects.JobStatus status, long time) {
        JobStatus js = new JobStatus();
        js.id = status.statusId;
        js.name = status.statusName;
        js.time = time;
        // The parameter has the same name as the field, so this. is needed to assign the field.
        this.status = js;

        JobHistoryRecord historyRecord = new JobHistoryRecord();
        // The history entry is linked to this job through jobId, so jobId must be set before this
        // is called.
        historyRecord.setJobId(jobId);
        historyRecord.statusId = status.statusId;
        historyRecord.statusName = status.statusName;
        historyRecord.time = time;
        DatabaseManager.getInstance().save(historyRecord);
    }
}
