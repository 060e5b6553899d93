/*
 * Extends a track-me link's lifetime. It posts a form-style body with the token and a number of
 * seconds to the keepalive endpoint. On response it looks up the local link by ID and pushes its
 * stored expiry forward by the same amount, converted to milliseconds. The reply's content is
 * never read. If no local row matches, nothing is saved.
 */
package com.evvivan.smartfleet.communication.commTasks.utilities.trackMe;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.smartfleet.dbobjects.TrackMeLink;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import database.DatabaseManager;

public class TrackMeKeepAliveCommTask extends CommunicationTask
{
    private final String id;

    /**
     * Extension length in seconds. It is sent unchanged and multiplied by 1000 for the local
     * expiry.
     */
    private final long seconds;

    public TrackMeKeepAliveCommTask(final String id, final long seconds, final CommunicationHandler commHandler)
    {
        super(null, commHandler);
        this.id = id;
        this.seconds = seconds;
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
        return getResponseType().name() + "/trackme/keepalive.json";
    }

    @Override
    public String getPayload()
    {
        StringBuilder payloadBuilder = new StringBuilder();
        // Example: id "abc" and seconds 600 produce "token=abc&noOfSeconds=600"; the values are
        // appended as they are.
        payloadBuilder.append("token=").append(id).append('&');
        payloadBuilder.append("noOfSeconds=").append(seconds);
        return payloadBuilder.toString();
    }

    @Override
    public void parseResponse(final JsonObject json)
    {
        // Only the first match is used; an empty result skips the update.
        final ArrayList<TrackMeLink> list = DatabaseManager.getInstance()
            .queryWhere(TrackMeLink.class,
                "ID='" + id + '\'');
        if (!list.isEmpty())
        {
            final TrackMeLink trackMeLink = list.get(0);

            // The new expiry is based on the locally stored value, not on anything in the reply.
            // Example: 2,800,000 + 600*1000 = 3,400,000.
            trackMeLink.setTimeToLive(trackMeLink.getTimeToLive() + seconds * 1000L);
            DatabaseManager.getInstance().save(trackMeLink);
        }
    }
}
