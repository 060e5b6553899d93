/*
 * Fetches the device configurations, as id and name pairs, from the fleet web service.
 * parseResponse reads the "data" array of the response into Config objects held on the task, and
 * callers read them through getConfigList after the request finishes. Config compares and hashes
 * by its id and prints as its name.
 */
package com.evvivan.smartfleet.communication.commTasks.groups;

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

public class FleetDeviceConfigLiteCommTask extends CommunicationTask {

    /**
     * Null until parseResponse runs, and set back to null when parseResponse receives no response
     * object.
     */
    private List<Config> configList;

    public FleetDeviceConfigLiteCommTask(CommunicationHandler handler) {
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
        // The service type name prefixes the path, giving "v3/configs/lite.json"; no payload is
        // sent.
        return getResponseType().name() + "/configs/lite.json";
    }

    @Override
    public String getPayload() {
        return null;
    }

    @Override
    public void parseResponse(JsonObject responseData) {
        if (responseData != null) {
            Gson gson = new Gson();
            Type configListType = new TypeToken<ArrayList<Config>>() {
            }.getType();
            // Gson maps each array element's "id" and "name" onto a Config through the
            // SerializedName annotations; the TypeToken keeps the element type, which a plain List
            // class would lose.
            configList = gson.fromJson(responseData.get("data").getAsJsonArray(), configListType);
        } else {
            configList = null;
        }
    }

    /**
     * Returns the same list parseResponse stored, with Config elements, or null before a response.
     */
    public List getConfigList() {
        return configList;
    }

    /**
     * One configuration entry whose identity is its id alone; the name is only for display.
     */
    public static class Config implements EscapeObfuscation {

        @SerializedName("id")
        private String configId;
        @SerializedName("name")
        private String configName;

        public String getConfigId() {
            return configId;
        }

        public String getConfigName() {
            return configName;
        }

        public void setConfigId(String configId) {
            this.configId = configId;
        }

        public void setConfigName(String configName) {
            this.configName = configName;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            Config config = (Config) o;

            // Only configId takes part, so two entries with the same id and different names are
            // equal, matching hashCode below.
            return configId.equals(config.configId);
        }

        @Override
        public int hashCode() {
            return configId.hashCode();
        }

        @Override
        public String toString() {
            // Prints as the name, or "null" text handling is left to the caller when no name came
            // back.
            return configName;
        }
    }
}
