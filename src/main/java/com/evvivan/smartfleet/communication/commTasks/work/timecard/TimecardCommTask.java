/*
 * Reports a time-card event for the current user to the fleet shift capture endpoint and keeps the
 * parent shift id in AppPreferences across events. A successful event type 1 stores the server's
 * shiftIdNew under TIMESHEET_PARENT_SHIFT_ID. Any later non-1 event sends that id as shiftId, or
 * falls back to an older integer under TIMESHEET_PARENT_EVENT_ID. Event type 4 clears both keys.
 * The body is rebuilt from preferences and an optional stitch record each time getPayload runs, so
 * events only carry a parent id once a type 1 event has been answered. onError turns certain
 * server rejections into final outcomes by marking the task redundant.
 */
package com.evvivan.smartfleet.communication.commTasks.work.timecard;

import android.os.Bundle;

import database.DatabaseManager;
import app.gps.GpsFix;
import app.gps.StitchRecord;

import com.evvivan.framework.communication.CommunicationException;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.communication.SendDataRequest;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.utility.AnalyticsUtils;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.EscapeObfuscation;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Class to report time card events.
 *
 */
public class TimecardCommTask extends SendDataRequest {
    private final int eventId;
    private final long eventTime;
    private final String comments;
    private final String additionalData;

    /**
     * Returned from needsStitchRecord; setNeedGpsStitching can turn it off before the task is
     * queued.
     */
    private boolean needGpsStitching = true;

    public TimecardCommTask(int eventId, long eventTime, String comments, String addData) {
        // No handler is passed; results are handled only inside this task.
        super(null);
        this.eventId = eventId;
        this.eventTime = eventTime;
        this.comments = comments;
        this.additionalData = addData;
    }

    @Override
    public boolean needsStitchRecord() {
        return needGpsStitching;
    }

    public void setNeedGpsStitching(boolean val) {
        this.needGpsStitching = val;
    }

    @Override
    public NetworkUtils.ServiceType getResponseType() {
        return NetworkUtils.ServiceType.v1;
    }

    @Override
    public String getExtraData() {
        return "timeCardFeed";
    }

    @Override
    public int getHttpMethod() {
        return 2;
    }

    @Override
    public String getBaseUrl() {
        return CommunicationService.getInstance().getFleetWsUrl();
    }

    @Override
    public String getPath() {
        return getResponseType().name() + "/users/shift/capture.json";
    }

    @Override
    public boolean usesRawBody() {
        return true;
    }

    @Override
    public void onError(Exception e) {
        // Base error handling runs first; the branches below only add behaviour for
        // CommunicationException.
        super.onError(e);

        if (e instanceof CommunicationException) {
            CommunicationException ce = (CommunicationException) e;
            // HTTP 400 with message "Shift not found." (case-insensitive) marks the task
            // redundant, requests a sync, and logs the body to file and to analytics as
            // TIMECARD_UPLOAD_FAILED. getPayload runs again here, so the logged body reflects
            // current preferences.
            if (ce.statusCode == 400 && "Shift not found.".equalsIgnoreCase(ce.errorMessage)) {
                markRedundant();
                CommunicationService.getInstance().requestImmediateSync();
                String payload = getPayload();
                FileLogger.error("TimecardCommTask", "Error while sending the request. Marking it redundant. Request is " + payload);
                Bundle b = new Bundle();
                b.putString("value", payload);
                AnalyticsUtils.getInstance().logEvent("TIMECARD_UPLOAD_FAILED", b);
            } else if (ce.statusCode == 409) {
                if (this.eventId == 1) {
                    // store the new id
                    if (ce.getResponseValue("shiftIdNew") == null) {
                        // Without shiftIdNew in a 409 for event type 1, nothing is stored, the
                        // task is not marked redundant and no sync is requested.
                        return;
                    }
                    String parentShiftId = ce.getResponseValue("shiftIdNew").getAsString();
                    AppPreferences.getInstance().putString("TIMESHEET_PARENT_SHIFT_ID", parentShiftId);
                } else if (this.eventId == 4) {
                    // delete the stored parent shift ids.
                    AppPreferences.getInstance().remove("TIMESHEET_PARENT_SHIFT_ID");
                    AppPreferences.getInstance().remove("TIMESHEET_PARENT_EVENT_ID");
                }

                markRedundant();
                CommunicationService.getInstance().requestImmediateSync();
            }
        }
    }

    @Override
    public void parseResponse(JsonObject response) {
        // Event type 1 requires shiftIdNew in the response; its value replaces any stored parent
        // shift id.
        if (this.eventId == 1) {
            // store the new id
            String parentShiftId = response.get("shiftIdNew").getAsString();
            AppPreferences.getInstance().putString("TIMESHEET_PARENT_SHIFT_ID", parentShiftId);
        } else if (this.eventId == 4) {
            // delete the stored parent shift ids.
            AppPreferences.getInstance().remove("TIMESHEET_PARENT_SHIFT_ID");
            AppPreferences.getInstance().remove("TIMESHEET_PARENT_EVENT_ID");
        }
    }

    @Override
    public String getTag() {
        return "COMM_TAG_TIME_CARD";
    }

    /**
     * CLass for submit data for time card.
     */
    private static class TimecardSubmitObject implements EscapeObfuscation {
        @SerializedName("shiftId")
        Object shiftId;
        @SerializedName("eventType")
        int eventType;
        @SerializedName("eventTime")
        long eventTime;
        @SerializedName("misc")
        String misc;
        @SerializedName("additionalData")
        String additionalData;
        @SerializedName("location")
        GpsFix location;

        @Override
        public String toString() {
            return "TimecardSubmitObject{" +
                    "shiftId=" + shiftId +
                    ", eventType=" + eventType +
                    ", eventTime=" + eventTime +
                    ", misc='" + misc + '\'' +
                    ", additionalData='" + additionalData + '\'' +
                    ", location=" + location +
                    '}';
        }
    }

    @Override
    public String getPayload() {
        // A fresh object is built on every call, reading preferences at that moment, so calls at
        // different times may produce different bodies.
        TimecardSubmitObject data = new TimecardSubmitObject();

        // Event type 1 never sends a shiftId; the null field is omitted by Gson.
        if (this.eventId != 1) {
            String parentShiftId = AppPreferences.getInstance().getString("TIMESHEET_PARENT_SHIFT_ID", null);

            if (!AppUtils.isBlankString(parentShiftId)) {
                data.shiftId = parentShiftId;
            } else {
                FileLogger.error("TimecardCommTask", "String parent shift id is not present. Check old one.");
                // For old items.
                int id = AppPreferences.getInstance().getInt("TIMESHEET_PARENT_EVENT_ID", -1);

                if (id > -1) {
                    data.shiftId = id;
                } else {
                    // With neither key present the event is still sent, just without a shiftId.
                    FileLogger.error("TimecardCommTask", "Even old parent shift id is missing. Error.");
                }
            }
        }

        data.eventType = this.eventId;
        data.eventTime = this.eventTime;
        data.misc = this.comments;
        data.additionalData = this.additionalData;

        // stitchRecordId is inherited and -1 means no record is attached. Only the first matching
        // StitchRecord's gpsFix is used, and a missing row leaves location null.
        if (this.stitchRecordId > -1) {
            ArrayList stitchRecords = DatabaseManager.getInstance().query(StitchRecord.class, "ID=" + this.stitchRecordId);

            if (stitchRecords != null && !stitchRecords.isEmpty()) {
                data.location = ((StitchRecord) stitchRecords.get(0)).gpsFix;
            }
        }
        String str = new Gson().toJson(data);
        // The final JSON is written to the debug log before being returned as the body.
        FileLogger.debug("Alex", str);
        return str;
    }
}
