/*
 * Asks the fleet web service which login method and secret-field type a customer uses, then stores
 * both in UserManager. The customer id is sent as form data in the payload, and the path is
 * prefixed with the response type name.
 */
package com.evvivan.smartfleet.communication.commTasks.auth;

import com.evvivan.framework.communication.PriorityRequest;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.LoginMethod;
import com.google.gson.JsonObject;

/**
 * Fetches the login type and secret field type configured for a customer
 */
public class LoginTypeCommTask extends PriorityRequest {

    private final int customerId;

    public LoginTypeCommTask(int customerId, com.evvivan.framework.communication.CommunicationHandler handler) {
        super(null, handler);
        this.customerId = customerId;
    }

    /**
     * Accepts the id as text. If it does not parse as an int, customerId falls back to -1 and the
     * request is still sent with that value; for example, "12a" produces customerId=-1.
     */
    public LoginTypeCommTask(String cId, com.evvivan.framework.communication.CommunicationHandler handler) {
        super(null, handler);
        int customerIdTemp = -1;
        try {
            customerIdTemp = Integer.parseInt(cId);
        }
        catch (NumberFormatException e) {
            //ignore
        }
        customerId = customerIdTemp;
    }

    @Override
    public com.evvivan.framework.communication.NetworkUtils.ServiceType getResponseType() {
        return com.evvivan.framework.communication.NetworkUtils.ServiceType.v3;
    }

    @Override
    public String getBaseUrl() {
        if (AppUtils.isProdEnvironment()) {
            return com.evvivan.framework.communication.CommunicationService.getInstance().getFleetWsUrl();
        }
        else {
            return com.evvivan.framework.communication.CommunicationService.getInstance().getFleetWsUrl();
        }
    }

    @Override
    public int getHttpMethod() {
        return 1;
    }

    @Override
    public String getPath() {
        // Resolves to "v3/login/type.json" because getResponseType returns v3.
        return getResponseType().name() + "/login/type.json";
    }

    @Override
    public String getPayload() {
        return "customerId=" + customerId;
    }

    @Override
    public void parseResponse(JsonObject response) {
        // Both keys must be present. JsonObject.get returns null for a missing key, and calling
        // getAsInt on null throws. The int is mapped through LoginMethod.fromId before it is
        // stored.
        UserManager.setLoginType(LoginMethod.fromId(response.get("loginType").getAsInt()));

        UserManager.setLoginSecretFieldType(response.get("fieldType").getAsString());
    }
}
