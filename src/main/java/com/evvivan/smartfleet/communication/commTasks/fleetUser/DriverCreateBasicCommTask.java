/*
 * Builds the JSON body for creating a basic driver or user account from a UserInfo and sends it as
 * a raw body to v3/drivers/create.json on the fleet web service. The framework reads the base URL,
 * path, method code and raw-body flag from the overrides, and getPayload supplies the body.
 * parseResponse does nothing with the reply.
 */
package com.evvivan.smartfleet.communication.commTasks.fleetUser;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.dbobjects.UserInfo;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.UserType;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class DriverCreateBasicCommTask extends CommunicationTask {

    // Input params
    private final UserInfo fleetUser;


    public DriverCreateBasicCommTask(UserInfo fleetUser, CommunicationHandler handler) {
        super(null, handler);
        this.fleetUser = fleetUser;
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
        return 2;
    }

    @Override
    public String getPath() {
        // The prefix is the response type's enum name, so the full path is v3/drivers/create.json.
        return getResponseType().name() + "/drivers/create.json";
    }

    @Override
    public boolean usesRawBody() {
        return true;
    }

    @Override
    public String getPayload() {
        final Gson gson = new Gson();
        final JsonObject obj = new JsonObject();

        obj.addProperty("firstName", fleetUser.getFirstName());
        obj.addProperty("lastName", fleetUser.getLastName());
        // The display.username setting defaults to off. When it is off, the email is sent as the
        // userName.
        if (AppSettings.getInstance().getBoolean("display.username", false)) {
            obj.addProperty("userName", fleetUser.getUserName());
        } else {
            obj.addProperty("userName", fleetUser.getEmail());
        }
        obj.addProperty("roleId", fleetUser.getRoleId());

        // The contact number is sent only when it is longer than 11 characters, so an 11-character
        // number is dropped. It must be non-null because length() is called on it.
        if (fleetUser.getPrimaryContactNumber().length() > 11) {
            obj.addProperty("primaryContactNumber", fleetUser.getPrimaryContactNumber());
        }

        obj.addProperty("email", fleetUser.getEmail());
        obj.addProperty("timeZone", fleetUser.getTimeZone());
        // Web admins get the user type name plus their group ids. Workers get the installer type
        // name with no groups. Any other type sends neither field.
        if (fleetUser.getUserTypeId() == UserType.WEB_ADMIN.getId()) {
            obj.addProperty("userTypeName", "user");
            // The group ids must serialize to a JSON array; otherwise getAsJsonArray throws.
            obj.add("groupIds", gson.toJsonTree(fleetUser.getGroupIds()).getAsJsonArray());
        } else if (fleetUser.getUserTypeId() == UserType.WORKER.getId()) {
            obj.addProperty("userTypeName", "installer");
        }

        obj.addProperty("employeeId", fleetUser.getEmployeeId());

        obj.addProperty("password", fleetUser.getPassword());

        if (!AppUtils.isBlankString(fleetUser.getProfilepicUrl())) {
            obj.addProperty("profilePicURLS3", fleetUser.getProfilepicUrl());
        }

        // Credentials are kept out of the log
        final JsonObject logObj = obj.deepCopy();
        // The password is removed only from the deep copy, so the returned body still carries it.
        logObj.remove("password");
        FileLogger.error("FleetUserCreateCommTask", "Payload is : " + logObj);

        return obj.toString();
    }

    @Override
    public void parseResponse(JsonObject nwData) {

    }
}
