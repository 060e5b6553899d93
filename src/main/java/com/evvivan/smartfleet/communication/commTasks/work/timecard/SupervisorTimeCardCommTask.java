/*
 * Posts one supervisor-entered time-card event for a given user to the fleet shift capture
 * endpoint, then records that event on the user's local TimeCardUser row. The caller fills a
 * SupervisorTimeCardSubmitObject through its setters and passes it in. getPayload serializes that
 * same instance, and parseResponse reads its userId, eventType and eventTime back to update the
 * database. For event type 1 the server's shiftIdNew also becomes the row's latest shift id.
 */
package com.evvivan.smartfleet.communication.commTasks.work.timecard;

import app.gps.GpsFix;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.smartfleet.dbobjects.TimeCardUser;
import com.evvivan.smartfleet.utility.EscapeObfuscation;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import database.DatabaseManager;

public class SupervisorTimeCardCommTask extends CommunicationTask {
    /**
     * The single instance feeds both the request body and the local update, so the values sent are
     * the values stored.
     */
    private final SupervisorTimeCardSubmitObject data;

    public SupervisorTimeCardCommTask(SupervisorTimeCardSubmitObject data, CommunicationHandler commHandle) {
        super(null, commHandle);
        this.data = data;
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
        // Resolves to "v1/users/shift/capture.json", the same endpoint TimecardCommTask posts to.
        return getResponseType().name() + "/users/shift/capture.json";
    }

    @Override
    public boolean usesRawBody() {
        return true;
    }

    @Override
    public String getPayload() {
        return new Gson().toJson(data);
    }

    @Override
    public void parseResponse(JsonObject json) {
        DatabaseManager dbManager = DatabaseManager.getInstance();
        String userId = this.data.userId;
        // The lookup is by the submitted userId. Only the first matching row is updated, and with
        // no match the database is left as it was.
        ArrayList timeCardUsers = dbManager.query(TimeCardUser.class, "USER_ID='" + userId + "'");

        if (!timeCardUsers.isEmpty()) {
            TimeCardUser tcu = (TimeCardUser) timeCardUsers.get(0);
            tcu.latestEventType = data.eventType;
            tcu.latestEventTime = data.eventTime;

            // Only event type 1 reads shiftIdNew, so that response must contain it. For any other
            // type the row keeps its previous latestShiftId.
            if (data.eventType == 1) {
                tcu.latestShiftId = json.get("shiftIdNew").getAsString();
            }

            DatabaseManager.getInstance().save(tcu);
        }
    }

    /**
     * JSON body with fields named by SerializedName. eventType and eventTime are primitives, so
     * they default to 0 and are always written. The String and GpsFix fields are omitted by Gson
     * while null.
     */
    public static class SupervisorTimeCardSubmitObject implements EscapeObfuscation {
        @SerializedName("userId")
        private String userId;
        @SerializedName("shiftId")
        private String shiftId;
        @SerializedName("eventType")
        private int eventType;
        @SerializedName("eventTime")
        private long eventTime;
        @SerializedName("misc")
        private String misc;
        @SerializedName("additionalData")
        private String additionalData;
        @SerializedName("location")
        private GpsFix location;

        public void setEventTime(long eventTime) {
            this.eventTime = eventTime;
        }

        public void setEventType(int eventType) {
            this.eventType = eventType;
        }

        public void setMisc(String misc) {
            this.misc = misc;
        }

        public void setShiftId(String shiftId) {
            this.shiftId = shiftId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        @Override
        public String toString() {
            return ("SupervisorTimeCardSubmitObject{" +
                    "userId='" + userId + '\'' +
                    ", shiftId='" + shiftId + '\'' +
                    ", eventType=" + eventType +
                    ", eventTime=" + eventTime +
                    ", misc='" + misc + '\'' +
                    ", additionalData='" + additionalData + '\'' +
                    ", location=" + location +
                    '}');
        }
    }
}
