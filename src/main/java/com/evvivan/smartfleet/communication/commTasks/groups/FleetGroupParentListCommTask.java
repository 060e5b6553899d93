/*
 * Fetches a list of parent groups from the fleet web service, optionally for a given group id, and
 * keeps them as Parent objects holding an id and a name. With a non-blank groupId the form-style
 * payload sends that id with excludeChild=true; a blank id sends no payload. parseResponse fills
 * parentList from the "data" array, and callers read it through getParentList after the request.
 */
package com.evvivan.smartfleet.communication.commTasks.groups;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.EscapeObfuscation;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class FleetGroupParentListCommTask extends CommunicationTask {

    /**
     * May be null or blank, which drops both request parameters.
     */
    private final String groupId;
    private List<Parent> parentList;

    public FleetGroupParentListCommTask(String groupId, CommunicationHandler handler) {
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
        return 1;
    }

    @Override
    public String getPath() {
        return getResponseType().name() + "/groups/parent";
    }

    @Override
    public String getPayload() {
        // For "g1" the payload is "groupId=g1&excludeChild=true"; the id is not URL-encoded.
        if (!AppUtils.isBlankString(groupId))
            return "groupId=" + groupId + "&excludeChild=true";
        return null;
    }

    @Override
    public void parseResponse(JsonObject responseData) {
        if (responseData != null) {
            Gson gson = new Gson();
            Type parentListType = new TypeToken<ArrayList<Parent>>() {
            }.getType();
            // Gson maps each element's "groupId" and "name" onto a Parent through the
            // SerializedName annotations.
            parentList = gson.fromJson(responseData.get("data").getAsJsonArray(), parentListType);
        } else {
            // A missing response clears any earlier list, so callers see null and not stale data.
            parentList = null;
        }
    }

    /**
     * Returns the stored list of Parent objects, or null before a response or after an empty one.
     */
    public List getParentList() {
        return parentList;
    }

    /**
     * One parent entry whose identity is its groupId alone; the name is what it prints as.
     */
    public static class Parent implements EscapeObfuscation {

        @SerializedName("groupId")
        private String groupId;
        @SerializedName("name")
        private String parentName;

        public String getGroupId() {
            return groupId;
        }

        public String getParentName() {
            return parentName;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public void setParentName(String parentName) {
            this.parentName = parentName;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            Parent parent = (Parent) o;

            // Only groupId takes part, so entries with the same id and different names are equal,
            // matching hashCode below.
            return groupId.equals(parent.groupId);
        }

        @Override
        public int hashCode() {
            return groupId.hashCode();
        }

        @Override
        public String toString() {
            // Prints as the parent name.
            return parentName;
        }
    }
}
