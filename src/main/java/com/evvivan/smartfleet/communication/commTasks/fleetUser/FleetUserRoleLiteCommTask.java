/*
 * Fetches the lightweight role list from v3/roles/lite.json with no body. Gson maps the reply's
 * data array into Role objects by their serialized field names. Role equality and hashing use only
 * roleId, and a role prints as its name.
 */
package com.evvivan.smartfleet.communication.commTasks.fleetUser;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.smartfleet.utility.EscapeObfuscation;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class FleetUserRoleLiteCommTask extends CommunicationTask {

    /**
     * Null until a reply is parsed, and set back to null when a reply arrives with no data object.
     */
    private List<Role> roleList;

    /**
     * Gson fills these fields by their serialized names. roleTemplateId and defaultRole are boxed
     * types, so they stay null when the reply omits them.
     */
    public static class Role implements EscapeObfuscation {
        @SerializedName("name")
        private String name;
        @SerializedName("roleId")
        private String roleId;
        @SerializedName("roleTemplateId")
        private Integer roleTemplateId;
        @SerializedName("defaultRole")
        private Boolean defaultRole;

        public String getName() {
            return name;
        }

        public String getRoleId() {
            return roleId;
        }

        public Integer getRoleTemplateId() {
            return roleTemplateId;
        }

        public Boolean getDefaultRole() {
            return defaultRole;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Role role = (Role) o;
            // Two roles are equal when their roleIds match, whatever their names. roleId must be
            // set on this role, or the call throws.
            return roleId.equals(role.roleId);
        }

        public void setRoleId(String roleId) {
            this.roleId = roleId;
        }

        @Override
        public int hashCode() {
            // Matches equals: the same roleId always gives the same hash, and roleId must be
            // non-null.
            return roleId.hashCode();
        }

        @Override
        public String toString() {
            // Returns the name, which is null when the reply omitted it.
            return name;
        }

    }

    public FleetUserRoleLiteCommTask(CommunicationHandler handler) {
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
        return getResponseType().name() + "/roles/lite.json";
    }

    @Override
    public String getPayload() {
        return null;
    }

    @Override
    public void parseResponse(JsonObject nwData) {
        if (nwData != null) {
            Gson gson = new Gson();
            Type listType = new TypeToken<ArrayList<Role>>() {
            }.getType();
            // The data array must be present in the reply. Roles are kept in the order the reply
            // gives them.
            roleList = gson.fromJson(nwData.get("data").getAsJsonArray(), listType);
        } else {
            roleList = null;
        }
    }

    public List getRoleList() {
        return roleList;
    }
}
