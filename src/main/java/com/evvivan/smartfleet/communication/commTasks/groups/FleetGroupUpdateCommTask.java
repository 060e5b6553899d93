/*
 * Sends a partial update of a group to the fleet web service. The group id goes in the path, and
 * getPayload turns the map of edited fields into a raw JSON body whose value types follow the
 * map's Java types. parseResponse keeps nothing from the response and only writes a log entry.
 */
package com.evvivan.smartfleet.communication.commTasks.groups;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.FileLogger;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;

public class FleetGroupUpdateCommTask extends CommunicationTask {

    private final String groupId;
    /**
     * Held as passed in, with no copy. Its keys become JSON property names unchanged, and the
     * group id is not added to the body.
     */
    private final HashMap<String, Object> editedValues;

    public FleetGroupUpdateCommTask(String groupId, HashMap editedValues, CommunicationHandler handler) {
        super(null, handler);
        this.groupId = groupId;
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
        // For id "g1" the path is "v3/groups/g1"; the id is not URL-encoded.
        return getResponseType().name() + "/groups/" + groupId;
    }

    @Override
    public boolean usesRawBody() {
        return true;
    }

    @Override
    public String getPayload() {
        JsonObject object = new JsonObject();
        for (String key : editedValues.keySet()) {
            Object value = editedValues.get(key);
            // A null value is sent as an explicit JSON null, so the field is present rather than
            // omitted.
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
                // Each item is converted to a JSON element and kept as-is.
                // So ["a"] goes out as ["a"], [1] as [1], and a null item as null.
                Gson gson = new Gson();
                List list = (List) value;
                JsonArray array = new JsonArray(list.size());
                for (Object item : list) {
                    array.add(gson.toJsonTree(item));
                }
                object.add(key, array);
            } else {
                // Other types become JSON text through Gson and are stored as a string property,
                // so a map {a=1} is sent as the string "{\"a\":1}" rather than a nested object.
                object.addProperty(key, new Gson().toJson(value));
            }
        }
        // Logged on every call, just before the same string is returned as the body.
        FileLogger.error("FleetGroupUpdateCommTask", "Payload is : " + object.toString());
        return object.toString();
    }

    @Override
    public void parseResponse(JsonObject response) {
        FileLogger.error("", "");
    }

}
