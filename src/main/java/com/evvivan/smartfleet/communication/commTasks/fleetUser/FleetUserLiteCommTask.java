/*
 * Fetches the signed-in user's profile from the fleet web service and merges it into the locally
 * stored user record. The framework asks the task for its base URL, path, method and payload, then
 * passes the JSON response to parseResponse. That method turns the response into a UserInfo with
 * Gson, patches the current UserRecord when the ids match, saves it, pushes the picture URL to
 * UserManager and opens the profile screen.
 */
package com.evvivan.smartfleet.communication.commTasks.fleetUser;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.dbobjects.UserInfo;
import com.evvivan.smartfleet.dbobjects.UserRecord;
import com.evvivan.smartfleet.ui.fragments.settings.ProfileFragment;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import app.AppNavigator;

public class FleetUserLiteCommTask extends CommunicationTask {

    public FleetUserLiteCommTask(CommunicationHandler handler) {
        super(null, handler);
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
        // The service type's name is the first path segment, so v3 gives
        // "v3/users/lite?fromMobile=true"; the query string lives in the path because getPayload
        // sends nothing.
        return getResponseType().name() + "/users/lite?fromMobile=true";
    }

    @Override
    public String getPayload() {
        return null;
    }

    @Override
    public void parseResponse(JsonObject response) {
        Gson gson = new Gson();
        UserInfo user = gson.fromJson(response, UserInfo.class);
        UserRecord userRecord = UserManager.getCurrentUser(true);
        // The ids are compared ignoring case, and a null parsed user or no current user skips
        // every step below, including the save and the navigation.
        if (user != null && userRecord != null && user.getId().equalsIgnoreCase(userRecord.userId)) {
            userRecord.firstName = user.getFirstName();
            userRecord.lastName = user.getLastName();
            userRecord.email = user.getEmail();
            userRecord.primaryContactNumber = user.getPrimaryContactNumber();
            userRecord.isEldDriver = user.isElogDriver();

            // A blank picture URL from the server keeps the stored one rather than wiping it.
            if (!AppUtils.isBlankString(user.getProfilepicUrl())) {
                userRecord.profilePicUrl = user.getProfilepicUrl();
            }

            // The record is saved first; the URL then handed to UserManager comes from the record,
            // so it is either the new URL or the previous one.
            UserManager.saveUser(userRecord);
            UserManager.setProfilePicUrl(userRecord.profilePicUrl);
            AppNavigator.getInstance().navigateTo(ProfileFragment.class);
        }

    }

}
