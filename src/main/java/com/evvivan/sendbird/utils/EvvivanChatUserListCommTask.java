/*
 * Requests the users holding the mobile messaging privilege from the fleet web service and
 * replaces the local chat user tables with the reply. The getters describe the request: base URL,
 * a path under the response type's prefix, the method code and a form-style payload. parseResponse
 * deletes from both user tables, inserts the users not marked deleted, makes sure the signed-in
 * user has a row, and saves in preferences the ids of users whose type id is not 4.
 */
package com.evvivan.sendbird.utils;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.dbobjects.UserRecord;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import app.chat.storage.EvvivanChatUser;
import app.chat.storage.SendbirdUser;
import database.DatabaseManager;

public class EvvivanChatUserListCommTask extends CommunicationTask {

    private final String TYPE_ADMIN = "ADMIN";
    private final String TYPE_DRIVER = "DRIVER";
    /**
     * The payload sends this type value.
     */
    private final String TYPE_ALL = "ALL";

    public EvvivanChatUserListCommTask(String name, CommunicationHandler handler) {
        super(name, handler);
    }

    @Override
    public NetworkUtils.ServiceType getResponseType() {
        return NetworkUtils.ServiceType.v1;
    }

    @Override
    public String getExtraData() {
        return "userResponseVO";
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
        // With the v1 type this gives "v1/users/view.json".
        return getResponseType().name() + "/users/view.json";
    }

    @Override
    public String getPayload() {
        // Starts with the encoded user name from the base class, then appends the type and
        // privilege parameters without further encoding.
        return new StringBuilder(getEncodedUserName())
                .append("&")
                .append("type")
                .append("=")
                .append(TYPE_ALL)
                .append("&")
                .append("privilegeKey")
                .append("=")
                .append("MESSAGING_MOBILE")
                .toString();
    }

    @Override
    public void parseResponse(JsonObject response) {
        // response contains key users, which is an array of user objects.
        if (response.has("users") && !response.get("users").isJsonNull()) {
            // Delete is called on both tables with a null condition, and only when the reply has a
            // non-null "users" key; otherwise the stored rows stay as they are.
            DatabaseManager.getInstance().delete(EvvivanChatUser.class, null);
            DatabaseManager.getInstance().delete(SendbirdUser.class, null);

            Gson gson = new Gson();
            // A TypeToken keeps the generic list type, which Gson needs to build EvvivanChatUser
            // items.
            Type t = new TypeToken<ArrayList<EvvivanChatUser>>() {}.getType();

            // An empty array gives an empty list, so only the signed-in user check below can add a
            // row.
            List<EvvivanChatUser> userList = gson.fromJson(response.get("users").getAsJsonArray(), t);
            // Collects ids of users that are not deleted and whose type id is not 4.
            Set<String> nonPeerIdSet = new HashSet();

            //Remove deleted users and non peer drivers
            for(Iterator<EvvivanChatUser> iterator = userList.listIterator(); iterator.hasNext();) {
                final EvvivanChatUser chatUser = iterator.next();
                if(chatUser.deleted) {
                    // Removing through the iterator changes the list during the walk without a
                    // ConcurrentModificationException.
                    iterator.remove();
                } else if (chatUser.userTypeId != 4) {
                    nonPeerIdSet.add(chatUser.userId);
                }
            }

            // Every remaining user is inserted, including those of type 4, which are left out of
            // the id set.
            DatabaseManager.getInstance().insertAll(userList);

            // Save the user details to the azugachatuser table if it isn't present already.
            saveLoggedInUser();

            //Save list of non peer driver ids in shared preferences.
            AppPreferences.getInstance().putStringSet("APP_CHAT_NON_PEER_DRIVERS_ID_SET", nonPeerIdSet);
        }
    }

    /**
     * Saves the logged in user details to db if they are missing.
     */
    private void saveLoggedInUser() {
        // The current user's record supplies both the lookup key and the field values for a new
        // row.
        final UserRecord userRecord = UserManager.getCurrentUser();

        final DatabaseManager dbManager = DatabaseManager.getInstance();
        // The insert runs whenever the count differs from 1, so both zero rows and more than one
        // matching row lead to an insert.
        if (dbManager.getCount(EvvivanChatUser.class, "USER_ID=" + "'" + userRecord.userId + "'") != 1) {
            FileLogger.debug("EvvivanChatUserListCommTask", "logged in user is missing. Adding to DB");

            EvvivanChatUser user = new EvvivanChatUser();
            user.firstName = userRecord.firstName;
            user.lastName = userRecord.lastName;
            // A new row starts with a processed value of 0.
            user.setSendbirdCallProcessed(0);
            user.personalContactNumber = userRecord.primaryContactNumber;
            user.profilePicUrl = userRecord.profilePicUrl;
            user.userId = userRecord.userId;
            user.userName = userRecord.userName;
            user.userTypeId = userRecord.userType;
            // The primary contact number fills both the personal and the work number.
            user.workContactNumber = userRecord.primaryContactNumber;

            DatabaseManager.getInstance().insert(user);
        } else {
            FileLogger.debug("EvvivanChatUserListCommTask", "logged in user is present already");
        }
    }
}
