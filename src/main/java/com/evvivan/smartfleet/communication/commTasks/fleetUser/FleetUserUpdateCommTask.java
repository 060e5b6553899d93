/*
 * Sends a partial update of a user's profile to the fleet web service and, once the server
 * answers, applies the same edits to the locally stored current user. The caller gives the user id
 * and a map of edited fields. getPayload turns that map into a raw JSON body next to the userId.
 * parseResponse ignores the response body and patches the local record from the same map. Only the
 * keys firstName, lastName, email, primaryContactNumber and profilePicURLS3 reach the local
 * record; any other key is sent but not stored locally.
 */
package com.evvivan.smartfleet.communication.commTasks.fleetUser;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.dbobjects.UserRecord;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;

public class FleetUserUpdateCommTask extends CommunicationTask {

    private final String userId;
    /**
     * Held as passed in, with no copy, and read twice: once to build the payload and again when
     * the response arrives. Keys become JSON property names unchanged.
     */
    private final HashMap<String, Object> editedValues;

    /**
     * Values for the keys that parseResponse copies are cast to String there, so they need to be
     * Strings or null.
     */
    public FleetUserUpdateCommTask(String userId, HashMap editedValues, CommunicationHandler handler) {
        super(null, handler);
        this.userId = userId;
        this.editedValues = editedValues;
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
        return getResponseType().name() + "/user/update.json";
    }

    @Override
    public boolean usesRawBody() {
        return true;
    }

    @Override
    public String getPayload() {
        JsonObject object = new JsonObject();
        // userId is added before the map entries, and JsonObject.add replaces an existing member,
        // so a map key named "userId" would overwrite this value.
        object.addProperty("userId", userId);
        for (String key : editedValues.keySet()) {
            Object value = editedValues.get(key);
            // A null value is sent as an explicit JSON null, so the field is present in the body
            // rather than left out.
            if (value == null) {
                object.add(key, JsonNull.INSTANCE);
            } else if (value instanceof String) {
                object.addProperty(key, (String) value);
            } else if (value instanceof Boolean) {
                object.addProperty(key, (Boolean) value);
            } else if (value instanceof Character) {
                object.addProperty(key, (Character) value);
            } else if (value instanceof Number) {
                object.addProperty(key, (Number) value);
            } else if (value instanceof List) {
                Gson gson = new Gson();
                List list = (List) value;
                JsonArray array = new JsonArray(list.size());
                for (Object item : list) {
                    array.add(item.toString());
                }
                object.add(key, array);
            } else {
                object.addProperty(key, new Gson().toJson(value));
            }
        }
        FileLogger.error("FleetUserUpdateCommTask", "Payload is: " + object);
        return object.toString();
    }

    @Override
    public void parseResponse(JsonObject response) {
        UserRecord userRecord = UserManager.getCurrentUser();
        // The local record changes only when the edited user is the current user, with the ids
        // compared ignoring case.
        if (userRecord != null && userId.equalsIgnoreCase(UserManager.getCurrentUser().userId)) {
            // Each field is copied only if its key is present, so absent keys keep their stored
            // value while a key mapped to null clears it.
            if (editedValues.containsKey("firstName")) {
                userRecord.firstName = (String) editedValues.get("firstName");
            }
            if (editedValues.containsKey("lastName")) {
                userRecord.lastName = (String) editedValues.get("lastName");
            }
            if (editedValues.containsKey("email")) {
                userRecord.email = (String) editedValues.get("email");
            }
            if (editedValues.containsKey("primaryContactNumber")) {
                userRecord.primaryContactNumber = (String) editedValues.get("primaryContactNumber");
            }
            if (editedValues.containsKey("profilePicURLS3")) {
                // A blank profilePicURLS3 leaves the stored picture URL unchanged.
                if (!AppUtils.isBlankString((String) editedValues.get("profilePicURLS3"))) {
                    userRecord.profilePicUrl = (String) editedValues.get("profilePicURLS3");
                }
            }
            // Saved before the picture URL is pushed, which is either the edited URL or the one
            // already stored.
            UserManager.saveUser(userRecord);
            UserManager.setProfilePicUrl(userRecord.profilePicUrl);
        }
    }

}
