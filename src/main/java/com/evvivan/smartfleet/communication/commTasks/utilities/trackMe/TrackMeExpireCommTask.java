/*
 * Tells the server to expire one track-me link, sending no payload to a path that ends with the
 * link id. When a response is parsed, the local TrackMeLink row with that id is deleted, whatever
 * the reply contains.
 */
package com.evvivan.smartfleet.communication.commTasks.utilities.trackMe;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.smartfleet.dbobjects.TrackMeLink;
import com.google.gson.JsonObject;

import database.DatabaseManager;

public class TrackMeExpireCommTask extends CommunicationTask
{
    /**
     * Link token, used as the path suffix and as the ID matched in the local delete.
     */
    private final String id;

    public TrackMeExpireCommTask(final String id, final CommunicationHandler commHandler)
    {
        super(null, commHandler);
        this.id = id;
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
        return 4;
    }

    @Override
    public String getPath()
    {
        return getResponseType().name() + "/trackme/expire/" + id;
    }

    @Override
    public String getPayload()
    {
        // No body is sent; the id travels only in the path.
        return null;
    }

    @Override
    public void parseResponse(final JsonObject json)
    {
        // The reply's content is ignored; reaching parseResponse is enough to remove the local
        // row.
        DatabaseManager.getInstance().deleteWhere(TrackMeLink.class, "ID='" + id + '\'');
    }
}
