/*
 * Maps an impact event between Gson JSON keys and a SQLite row. The JSON names come from the field
 * annotations, while createTableSql, toContentValues and fromCursor each spell the same upper-case
 * column names by hand, so all three must change together when a column is added or renamed.
 * toContentValues turns the fields into a row for writing, and fromCursor builds a fresh instance
 * from the row the cursor points at. The row is keyed on EVENT_ID alone, as both
 * getPrimaryKeyColumns and getPrimaryKeyValues report.
 */
package com.evvivan.smartfleet.dbobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.SerializedName;

import database.DatabaseEntity;

public class ImpactEvent implements DatabaseEntity {

    @SerializedName("eventId")
    String eventId;

    @SerializedName("eventTime")
    long   eventTime;

    @SerializedName("latitude")
    Double latitude;

    @SerializedName("longitude")
    Double longitude;

    @SerializedName("address")
    String address;

    @SerializedName("severity")
    String severity;

    @SerializedName("vehicleId")
    String vehicleId;

    @SerializedName("vehicleName")
    String vehicleName;

    @SerializedName("videoFrontCamera")
    String videoFrontCamera;

    @SerializedName("videoDriverCamera")
    String videoDriverCamera;

    @SerializedName("videoAuxCamera")
    String videoAuxCamera;

    @SerializedName("picFrontCamera")
    String picFrontCamera;

    @SerializedName("comments")
    String comments;

    @SerializedName("isFeedbackSubmitted")
    int feedbackSubmitted;   // not stored in the table

    @Override
    public String getTableName() {
        return "ImpactEvent";
    }

    @Override
    public ImpactEvent fromCursor(Cursor cursor) {
        ImpactEvent impactEvent = new ImpactEvent();
        impactEvent.eventId = cursor.getString(cursor.getColumnIndexOrThrow("EVENT_ID"));
        impactEvent.eventTime = cursor.getLong(cursor.getColumnIndexOrThrow("EVENT_TIME"));
        int latIndex = cursor.getColumnIndexOrThrow("LAT");
        int lngIndex = cursor.getColumnIndexOrThrow("LNG");
        // Checks isNull first so that a NULL LAT or LNG comes back as null rather than as a
        // number.
        impactEvent.latitude = cursor.isNull(latIndex) ? null : cursor.getDouble(latIndex);
        impactEvent.longitude = cursor.isNull(lngIndex) ? null : cursor.getDouble(lngIndex);
        impactEvent.address = cursor.getString(cursor.getColumnIndexOrThrow("ADDRESS"));
        impactEvent.severity = cursor.getString(cursor.getColumnIndexOrThrow("SEVERITY"));
        impactEvent.vehicleId = cursor.getString(cursor.getColumnIndexOrThrow("VEHICLE_ID"));
        impactEvent.vehicleName = cursor.getString(cursor.getColumnIndexOrThrow("VEHICLE_NAME"));
        impactEvent.videoFrontCamera = cursor.getString(cursor.getColumnIndexOrThrow("VID_FRONT_CAM"));
        impactEvent.videoDriverCamera = cursor.getString(cursor.getColumnIndexOrThrow("VID_DRIVER_CAM"));
        impactEvent.videoAuxCamera = cursor.getString(cursor.getColumnIndexOrThrow("VID_AUX_CAM"));
        impactEvent.picFrontCamera = cursor.getString(cursor.getColumnIndexOrThrow("PIC_FRONT_CAM"));
        impactEvent.comments = cursor.getString(cursor.getColumnIndexOrThrow("COMMENTS"));
        return impactEvent;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();

        cv.put("EVENT_ID", eventId);
        cv.put("EVENT_TIME", eventTime);
        cv.put("LAT", latitude);
        cv.put("LNG", longitude);
        cv.put("ADDRESS", address);
        cv.put("SEVERITY", severity);
        cv.put("VEHICLE_ID", vehicleId);
        cv.put("VEHICLE_NAME", vehicleName);
        cv.put("VID_FRONT_CAM", videoFrontCamera);
        cv.put("VID_DRIVER_CAM", videoDriverCamera);
        cv.put("VID_AUX_CAM", videoAuxCamera);
        cv.put("PIC_FRONT_CAM", picFrontCamera);
        cv.put("COMMENTS", comments);

        return cv;
    }

    @Override
    public Object[] getPrimaryKeyValues() {
        // The order and count must match getPrimaryKeyColumns, which lists the single EVENT_ID
        // column.
        return new Object[] { eventId };
    }
    
    public String getAddress() {
		return address;
	}
    
    public String getEventId() {
		return eventId;
	}
    
    public long getEventTime() {
		return eventTime;
	}
    
    public Double getLatitude() {
		return latitude;
	}
    
    public Double getLongitude() {
		return longitude;
	}
   
    public boolean isFeedbackSubmitted() {
    	return feedbackSubmitted == 1;
    }
    
    @Override
    public boolean isSyncable() {
        return true;
    }

    @Override
    public String[] getPrimaryKeyColumns() {
        return new String[]{"EVENT_ID"};
    }

    @Override
    public String createTableSql() {
        // IF NOT EXISTS lets this statement run on every open without failing when the table is
        // already there.
        return "CREATE TABLE IF NOT EXISTS " + getTableName() + " ("
                + "EVENT_ID TEXT NOT NULL, "
                + "EVENT_TIME INTEGER NOT NULL, "
                + "LAT REAL, "
                + "LNG REAL, "
                + "ADDRESS TEXT, "
                + "SEVERITY TEXT, "
                + "VEHICLE_ID TEXT, "
                + "VEHICLE_NAME TEXT, "
                + "VID_FRONT_CAM TEXT, "
                + "VID_DRIVER_CAM TEXT, "
                + "VID_AUX_CAM TEXT, "
                + "PIC_FRONT_CAM TEXT, "
                + "COMMENTS TEXT, "
                + "PRIMARY KEY (EVENT_ID)"
                + ");";
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // no migration needed
    }
}
