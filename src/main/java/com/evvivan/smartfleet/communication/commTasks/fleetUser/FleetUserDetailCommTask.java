/*
 * Requests one user's record from v3/users/{id}, passing the scope value as the userType query
 * parameter, with an empty body and method code 4. The reply is neither parsed nor kept, so this
 * task exposes no result of its own.
 */
package com.evvivan.smartfleet.communication.commTasks.fleetUser;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.smartfleet.dbobjects.UserInfo;
import com.google.gson.JsonObject;

public class FleetUserDetailCommTask extends CommunicationTask {

    // Input params
    private final String fleetUserId;
    private final UserInfo.UserScope userType;

    public FleetUserDetailCommTask(String fleetUserId, UserInfo.UserScope userType, CommunicationHandler handler) {
        super(null, handler);
        this.fleetUserId = fleetUserId;
        this.userType = userType;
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
        // Neither the id nor the scope value is URL encoded. userType must be non-null because
        // getVal is called on it.
        return getResponseType().name() + "/users/" + fleetUserId + "?userType=" + userType.getVal();
    }

    @Override
    public String getPayload() {
        return "";
    }

    @Override
    public void parseResponse(JsonObject nwData) {
    }
}
