/*
 * Deletes one group on the fleet web service. The group id goes in the path and forceDelete=true
 * in the query, and nothing from the response is read.
 */
package com.evvivan.smartfleet.communication.commTasks.groups;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.google.gson.JsonObject;

public class FleetGroupDeleteCommTask extends CommunicationTask {

    private final String groupId;

    public FleetGroupDeleteCommTask(String groupId, CommunicationHandler handler) {
        super(null, handler);
        this.groupId = groupId;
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
        return 4;
    }

    @Override
    public String getPath() {
        // For id "g1" this gives "v3/groups/g1?forceDelete=true"; the id is not URL-encoded.
        return getResponseType().name() + "/groups/" + groupId + "?forceDelete=true";
    }

    @Override
    public String getPayload() {
        // Sends an empty body string, not null.
        return "";
    }

    @Override
    public void parseResponse(JsonObject responseData) {

    }
}
