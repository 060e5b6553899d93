/*
 * Logs in to the auth service and passes the token response to UserManager. The constructor
 * records the credentials and the numeric id of the chosen LoginMethod. getPath puts that id into
 * the query string, and getPayload builds a JSON body whose fields depend on the same id.
 * parseResponse hands the whole response to UserManager.saveLoginResponse, so the task keeps no
 * result of its own.
 */
package com.evvivan.smartfleet.communication.commTasks.auth;

import com.evvivan.framework.communication.CommunicationException;
import com.evvivan.framework.communication.PriorityRequest;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.utility.LoginMethod;
import com.google.gson.JsonObject;

/**
 * Logs the user in with the chosen login method and obtains an OAuth token.
 */
public class LoginCommTask extends PriorityRequest {
    private final String loginName;
    private final String password;
    /**
     * Sent only for PIN and employee-id logins; the email and Google branches ignore it.
     */
    private final int customerId;
    /**
     * Holds loginMethod.getId(). getPath appends it, and getPayload compares it against each
     * LoginMethod id.
     */
    private final int loginMode;

    public LoginCommTask(int customerId, String userName, String password, LoginMethod loginMethod, com.evvivan.framework.communication.CommunicationHandler handler) {
        super("", handler);
        this.customerId = customerId;
        this.loginName = userName;
        this.password = password;
        // loginMethod must be non-null, because getId is called on it here.
        this.loginMode = loginMethod.getId();
    }

    @Override
    public com.evvivan.framework.communication.NetworkUtils.ServiceType getResponseType() {
        return com.evvivan.framework.communication.NetworkUtils.ServiceType.v3;
    }

    @Override
    public String getBaseUrl() {
        return com.evvivan.framework.communication.CommunicationService.getInstance().getAuthUrl();
    }

    @Override
    public int getHttpMethod() {
        return 2;
    }

    @Override
    public String getPath() {
        return "oauth2/login/oauthtoken?fromMobile=true&loginType=" + loginMode;
    }

    @Override
    public boolean usesRawBody() {
        return true;
    }

    @Override
    public String getPayload() {
        JsonObject payload = new JsonObject();
        payload.addProperty("clientId", com.evvivan.smartfleet.auth.UserManager.getApiKey());
        payload.addProperty("jwtRequired", Boolean.TRUE);

        // The password argument is the secret for every method: it becomes the password, the PIN,
        // the employee id or the Google token. For example, a PIN login with customerId 42 sends
        // clientId, jwtRequired, customerId 42 and pin. If loginMode matches none of the four ids,
        // the body carries only clientId and jwtRequired.
        if (loginMode == LoginMethod.EMAIL.getId()) {
            payload.addProperty("userName", loginName);
            payload.addProperty("password", password);
        }
        else if (loginMode == LoginMethod.PIN.getId()) {
            payload.addProperty("customerId", customerId);
            payload.addProperty("pin", password);
        }
        else if (loginMode == LoginMethod.EMPLOYEE_ID.getId()) {
            payload.addProperty("customerId", customerId);
            payload.addProperty("employeeId", password);
        }
        else if (loginMode == LoginMethod.GOOGLE.getId()) {
            payload.addProperty("userName", loginName);
            payload.addProperty("token", password);
        }

        return payload.toString();
    }

    @Override
    public void parseResponse(JsonObject response) throws CommunicationException {
        // A CommunicationException raised while saving propagates out of parseResponse.
        UserManager.saveLoginResponse(response);
    }
}
