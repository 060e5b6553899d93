/*
 * Creates a track-me link on the server and keeps a local record of it. getPayload turns the
 * constructor values into a JSON request with the current user id, the start time, the lifetime in
 * seconds and an optional destination. parseResponse then saves a new TrackMeLink built from the
 * same start time and lifetime plus the token and url the server returns. The constructor's
 * timeToLive is in minutes. It is converted to seconds for the request and to milliseconds for the
 * stored expiry.
 */
package com.evvivan.smartfleet.communication.commTasks.utilities.trackMe;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.dbobjects.TrackMeLink;
import com.evvivan.smartfleet.utility.EscapeObfuscation;
import com.evvivan.smartfleet.utility.pojo.LatLngPoint;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import database.DatabaseManager;

public class TrackMeCreateCommTask extends CommunicationTask
{
    /**
     * Sent as the request time and stored as the link start. The stored expiry adds milliseconds
     * to it, so it is treated as a millisecond timestamp.
     */
    private final long startTime;

    /**
     * Lifetime in minutes; both unit conversions below start from this value.
     */
    private final int timeToLive;

    /**
     * Optional destination; when null, no destination coordinates are set on the request.
     */
    private final LatLngPoint place;

    public TrackMeCreateCommTask(final LatLngPoint place, final long startTime,
        final int timeToLive,
        final CommunicationHandler commHandler)
    {
        super(null, commHandler);
        this.startTime = startTime;
        this.timeToLive = timeToLive;
        this.place = place;
    }

    @Override
    public NetworkUtils.ServiceType getResponseType()
    {
        return NetworkUtils.ServiceType.v3;
    }

    @Override
    public String getBaseUrl()
    {
        return CommunicationService.getInstance().getFleetWsUrl();
    }

    @Override
    public int getHttpMethod()
    {
        return 2;
    }

    @Override
    public String getPath()
    {
        return getResponseType().name() + "/trackme/create";
    }

    @Override
    public boolean usesRawBody()
    {
        // Returns true here, while the other TrackMe tasks shown leave this method to the base
        // class.
        return true;
    }

    @Override
    public String getPayload()
    {
        TrackMeRequestData request = new TrackMeRequestData();
        request.userId = UserManager.getCurrentUser().userId;
        // The same startTime is stored locally in parseResponse, so the server and the local
        // record share one start.
        request.time = startTime;
        // timeToLive is in minutes, the server expects seconds
        request.ttl = timeToLive * 60;
        // When place is null the two Double fields stay null, and Gson's default settings leave
        // null fields out of the JSON entirely.
        if (null != place)
        {
            request.destLatitude = place.getLatitude();
            request.destLongitude = place.getLongitude();
        }

        return new Gson().toJson(request);
    }

    @Override
    public void parseResponse(final JsonObject json)
    {
        final TrackMeLink trackMe = new TrackMeLink();
        trackMe.setStartTime(startTime);
        // Expiry in milliseconds. Example: startTime 1,000,000 and timeToLive 30 give 1,000,000 +
        // 60*30*1000 = 2,800,000.
        trackMe.setTimeToLive(startTime + 60 * timeToLive * 1000L);
        // Both "token" and "url" must be present. If either is missing, json.get returns null and
        // the call throws before save, so no row is written.
        trackMe.setLinkId(json.get("token").getAsString());
        trackMe.setUrl(json.get("url").getAsString());
        DatabaseManager.getInstance().save(trackMe);
    }

    /**
     * Request body for Gson. SerializedName pins each JSON key to the field name, so renaming a
     * field doesn't change the wire format.
     */
    private static class TrackMeRequestData implements EscapeObfuscation
    {
        /**
         * The destination fields are boxed Doubles defaulting to null, so an unset destination is
         * omitted rather than sent as 0.0.
         */
        @SerializedName("destLatitude")
        Double destLatitude = null;

        @SerializedName("destLongitude")
        Double destLongitude = null;

        @SerializedName("userId")
        String userId;

        @SerializedName("time")
        long time;

        @SerializedName("ttl")
        int ttl;

        @Override
        public String toString()
        {
            return "TrackMeRequestData" + '{' +
                "destLatitude=" + destLatitude +
                ", destLongitude=" + destLongitude +
                ", userId='" + userId + '\'' +
                ", time=" + time +
                ", ttl=" + ttl +
                '}';
        }
    }
}
