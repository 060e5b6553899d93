/*
 * Sends a partial asset update to the fleet service as form data. The path holds the asset id, the
 * body holds only the edited fields, and an optional custom icon goes as an image part.
 * getFormParams turns each edited value into a string according to its runtime type.
 */
package com.evvivan.smartfleet.communication.commTasks.trackee;

import android.graphics.Bitmap;

import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.FileLogger;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class AssetUpdateCommTask extends CommunicationTask {

    private final String assetId;
    private final HashMap<String, Object> editedValues;
    private final Bitmap customIconBitmap;

    /**
     * The edited map is kept as given. Its keys become the form field names unchanged.
     */
    public AssetUpdateCommTask(String assetId, HashMap editedMap, Bitmap customIconBitmap, CommunicationHandler commHandler) {
        super(null, commHandler);
        this.assetId = assetId;
        this.editedValues = editedMap;
        this.customIconBitmap = customIconBitmap;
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
    public HashMap getImageParams() {
        if (customIconBitmap == null) {
            return null;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("vehicleIconFile", customIconBitmap);
        return params;
    }

    @Override
    public HashMap getFormParams() {

        Set<String> keys = editedValues.keySet();

        final HashMap<String, String> innerParams = new HashMap<>();

        for (String key : keys) {
            Object value = editedValues.get(key);
            // A null value is sent under its key as a null entry, so the key is not dropped.
            if (value == null) {
                innerParams.put(key, null);
            } else if (value instanceof String) {
                innerParams.put(key, (String) value);
            } else if (value instanceof Boolean) {
                innerParams.put(key, String.valueOf(value));
            } else if (value instanceof Character) {
                innerParams.put(key, String.valueOf(value));
            } else if (value instanceof Number) {
                innerParams.put(key, String.valueOf(value));
            } else if (value instanceof List) {
                // A list becomes a JSON array of each element's toString. A list of 1 and 2 is
                // sent as ["1","2"], so every element arrives as a string.
                List list = (List) value;
                JsonArray array = new JsonArray(list.size());
                for (Object o : list) {
                    array.add(o.toString());
                }
                innerParams.put(key, array.toString());
            } else {
                // Any other object is serialised with Gson into a JSON string.
                Gson gson = new Gson();
                String json = gson.toJson(value);
                innerParams.put(key, json);
            }
        }

        FileLogger.debug("AssetUpdateCommTask", "Form Data is " + innerParams);
        return innerParams;
    }

    @Override
    public int getHttpMethod() {
        return 2;
    }

    @Override
    public String getPath() {
        // An id of 42 gives v3/assets/42.
        return getResponseType().name() + "/assets/" + assetId;
    }

    @Override
    public boolean isFormData() {
        return true;
    }

    @Override
    public String getPayload() {
        return null;
    }

    @Override
    public void parseResponse(JsonObject json) {
        FileLogger.error("", "");
    }
}
