/*
 * Sends the landing tile chosen by the current user to the fleet web service. The path embeds the
 * user's ID, so a user with ID 42 gives "v3/users/landing/tile/42.json", and the payload is the
 * single pair "landingTile=" followed by the tag as given. The reply is ignored.
 */
package com.evvivan.smartfleet.communication.commTasks;

import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.communication.SendDataRequest;
import com.evvivan.smartfleet.auth.UserManager;
import com.google.gson.JsonObject;

public class LandingTileCommTask extends SendDataRequest {

    private final String landingTileTag;

    public LandingTileCommTask(String landingTileTag) {
        super(null);
        this.landingTileTag = landingTileTag;
    }

    @Override
    public NetworkUtils.ServiceType getResponseType() {
        return NetworkUtils.ServiceType.v3;
    }

    @Override
    public String getBaseUrl() {
        return CommunicationService.getInstance().getFleetWsUrl();
    }

    @Override
    public int getHttpMethod() {
        return 5;
    }

    @Override
    public String getPath() {
        // Needs a logged-in current user when the path is built; the ID is read at that moment,
        // not when the task is constructed.
        return getResponseType().name() + "/users/landing/tile/" + UserManager.getCurrentUser().userId + ".json";
    }

    @Override
    public String getPayload() {
        return "landingTile=" + landingTileTag;
    }

    @Override
    public void parseResponse(JsonObject data) {
    }

    @Override
    public String getTag() {
        return "COMM_TAG_LANDING_TILE_UPDATE";
    }
}
