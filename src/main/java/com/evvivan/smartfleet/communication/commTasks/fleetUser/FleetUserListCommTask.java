/*
 * Fetches one page of users of a given scope, optionally filtered by a name search and sorted by
 * full name in ascending order. The page window goes in the query string, and the search and sort
 * settings go in a raw JSON body. parseResponse stores the page and the filtered total, and stamps
 * the USER_LITE sync time. If the signed-in user appears in the page, it also copies their name,
 * contact, email and picture into the stored current-user record. CurrentUserPredicate calls back
 * into matchesCurrentUser to find that entry.
 */
package com.evvivan.smartfleet.communication.commTasks.fleetUser;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.dbobjects.UserInfo;
import com.evvivan.smartfleet.dbobjects.UserRecord;
import com.evvivan.smartfleet.utility.ApiEndpoint;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class FleetUserListCommTask extends CommunicationTask {

    // Input params
    private final int offset;
    private final int pageLimit;
    private final UserInfo.UserScope userType;
    private final String searchString;

    // API output params
    private int totalCount = -1;
    private List<UserInfo> userList;

    public FleetUserListCommTask(int offset, int pageLimit, UserInfo.UserScope userType, String search,
                                 CommunicationHandler handler) {
        super(null, handler);
        this.offset = offset;
        this.pageLimit = pageLimit;
        this.searchString = search;
        this.userType = userType;
    }

    /**
     * Compares ids ignoring case. Both the record's id and the current user must be non-null when
     * this is called.
     */
    private static boolean isCurrentUser(UserInfo userInfo) {
        return userInfo.getUserId().equalsIgnoreCase(UserManager.getCurrentUser().userId);
    }

    /**
     * Public entry point that lets CurrentUserPredicate, a separate class, use the private check.
     */
    public static boolean matchesCurrentUser(UserInfo userInfo) {
        return isCurrentUser(userInfo);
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
    protected int getTimeoutMillis() {
        // Allows up to 60 seconds for a page to arrive.
        return 60000;
    }

    @Override
    public int getHttpMethod() {
        return 2;
    }

    @Override
    public String getPath() {
        // For example, offset 40 with pageLimit 20 asks for the third page of 20 users, that is,
        // entries 41 to 60. fromMobile and associatePackages are always set to true.
        return getResponseType().name() + "/users.json?fromMobile=true&associatePackages=true&userType=" + userType.getVal() + "&limit=" + pageLimit + "&offset=" + offset;
    }

    @Override
    public boolean usesRawBody() {
        return true;
    }

    @Override
    public String getPayload() {
        JsonObject obj = new JsonObject();
        // The four search keys are sent together only for a non-blank search, which matches on
        // fullName with regex enabled. The sort keys are always sent.
        if (!AppUtils.isBlankString(searchString)) {
            obj.addProperty("searchstring", searchString);
            obj.addProperty("searchkey", "fullName");
            obj.addProperty("searchable", true);
            obj.addProperty("isregexenabled", true);
        }
        obj.addProperty("orderbykey", "fullName");
        obj.addProperty("sortable", true);
        obj.addProperty("direction", "ASC");

        String payload = obj.toString();

        FileLogger.debug("FleetUserListCommTask", "marshalRequest data " + payload);
        return payload;
    }

    @Override
    public void parseResponse(JsonObject nwData) {
        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<UserInfo>>() {
        }.getType();

        // The data array must be present. Gson maps each entry to a UserInfo.
        userList = gson.fromJson(nwData.get("data").getAsJsonArray(), listType);

        // Only the first parsed reply sets the total; a later parse on the same task does not
        // overwrite it.
        if (totalCount < 0) {
            totalCount = nwData.get("recordsFiltered").getAsInt();
        }

        // Records the USER_LITE sync time under the current username, the same key that
        // UserLiteCommTask stamps.
        AppUtils.setTimestampPref(ApiEndpoint.USER_LITE, UserManager.getUserName(null));

        // Check whether the details of current user have been updated.
        if (UserManager.getCurrentUser() != null) {           
            // Check if info about current user is received
            final UserInfo userRecord = (UserInfo) userList.stream().filter(new CurrentUserPredicate()).findFirst().orElse(null);
            // Only the first entry matching the signed-in user is used, with ids compared ignoring
            // case.
            if (userRecord != null) {
                // Only the name, contact number and email are overwritten on the loaded record.
                // The picture URL changes only when the reply carries a non-blank one, so a stored
                // picture is never cleared.
                final UserRecord currentUser = UserManager.loadCurrentUser(true);
                currentUser.firstName = userRecord.getFirstName(); 
                currentUser.lastName = userRecord.getLastName(); 
                currentUser.primaryContactNumber = userRecord.getPrimaryContactNumber(); 
                currentUser.email = userRecord.getEmail(); 
                if (!AppUtils.isBlankString(userRecord.getProfilepicUrl())) {
                    currentUser.profilePicUrl = userRecord.getProfilepicUrl(); 
                }
                
                // The saved record is updated first, then the separate profile picture value, so
                // both hold the same URL.
                UserManager.setCurrentUser(currentUser);
                UserManager.setProfilePicUrl(currentUser.profilePicUrl);                
            }
        }
    }

    public int getTotalCount() {
        // Before any reply has been parsed, this returns 0 instead of the -1 marker.
        return (totalCount == -1) ? 0 : totalCount;
    }

    public List getUserList() {
        return userList;
    }

}
