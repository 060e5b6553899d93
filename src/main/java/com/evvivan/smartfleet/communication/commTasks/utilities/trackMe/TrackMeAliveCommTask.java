/*
 * Asks the server whether one track-me link is still alive, using a path built from the login
 * customer id and the link token. If the reply carries "alive" set to false, the local TrackMeLink
 * row with that token as its ID is deleted and the app navigates to TrackMeFragment. A reply where
 * "alive" is missing, JSON null or true changes nothing.
 */
package com.evvivan.smartfleet.communication.commTasks.utilities.trackMe;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.dbobjects.TrackMeLink;
import com.evvivan.smartfleet.ui.fragments.utilities.TrackMeFragment;
import com.google.gson.JsonObject;

import app.AppNavigator;
import database.DatabaseManager;

public class TrackMeAliveCommTask extends CommunicationTask
{
    /**
     * Link token, used both as the last path segment and as the ID value matched in the local
     * delete.
     */
    private final String trackMeLinkToken;

    public TrackMeAliveCommTask(final String trackMeLinkToken, final CommunicationHandler commHandler)
    {
        super(null, commHandler);
        this.trackMeLinkToken = trackMeLinkToken;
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
        return 1;
    }

    @Override
    public String getPath()
    {
        // Example: token "abc" with login customer id "42" gives "v3/trackme/alive/42/abc", since
        // the v3 enum constant's name() is "v3".
        return getResponseType().name() + "/trackme/alive/" + UserManager.getLoginCustomerId("") + '/' +
            trackMeLinkToken;
    }

    @Override
    public String getPayload()
    {
        // Sends an empty string as the payload, where TrackMeExpireCommTask returns null.
        return "";
    }

    @Override
    public void parseResponse(final JsonObject json)
    {
        // Both checks are needed: get returns null for a missing key, and getAsBoolean fails on a
        // JSON null.
        if (json.has("alive") && !json.get("alive").isJsonNull())
        {
            // The link is no longer alive on the server: drop the local copy
            if (!json.get("alive").getAsBoolean())
            {
                // The local row is removed first, and only then does the UI move to
                // TrackMeFragment.
                DatabaseManager.getInstance().deleteWhere(TrackMeLink.class,
                    "ID='" + trackMeLinkToken + '\'');
                AppNavigator.getInstance().openFragment(TrackMeFragment.class);
            }
        }
    }
}
