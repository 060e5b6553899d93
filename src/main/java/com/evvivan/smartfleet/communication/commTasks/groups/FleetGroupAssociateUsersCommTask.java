/*
 * Adds users to a group on the fleet web service by sending the group id and the user ids as
 * form-style parameters; parseResponse is empty, so nothing from the response is kept.
 */
package com.evvivan.smartfleet.communication.commTasks.groups;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.FileLogger;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class FleetGroupAssociateUsersCommTask extends CommunicationTask {

    private final String groupId;
    /**
     * One string sent as a single URL-encoded parameter value.
     */
    private final String userIds;

    public FleetGroupAssociateUsersCommTask(String groupId, String userIds, CommunicationHandler handler) {
        super(null, handler);
        this.groupId = groupId;
        this.userIds = userIds;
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
        return 1;
    }

    @Override
    public String getPath() {
        // The enum value itself is concatenated, so its toString() supplies the prefix instead of
        // name().
        return getResponseType() + "/groups/user/associate";
    }

    @Override
    public String getPayload() {
        try {
            // Only userIds is URL-encoded and groupId goes in as given; for example "a,b" is
            // encoded as "a%2Cb".
            return "groupId=" + groupId + "&userIds=" + URLEncoder.encode(userIds, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            FileLogger.error("FleetGroupAssociateUsersCommTask", "exception in encoding user ids ", e);
        }
        return null;
    }

    @Override
    public void parseResponse(JsonObject responseData) {

    }
}
