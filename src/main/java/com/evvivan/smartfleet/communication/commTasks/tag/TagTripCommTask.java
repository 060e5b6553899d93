/*
 * Submits a batch of trip tag associations to the fleet service as one raw JSON body, with the
 * list wrapped under entityTagResources. The response's tagAssociate object is read as a
 * string-to-string map of per-item errors, and any entry turns the call into an exception.
 */
package com.evvivan.smartfleet.communication.commTasks.tag;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils.ServiceType;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.utility.pojo.TagSubmitRequest;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public class TagTripCommTask extends CommunicationTask {
    private final ArrayList<TagSubmitRequest> data;

    /**
     * Filled only when the response has a non-null tagAssociate field; otherwise it stays null.
     */
    private Map<String, String> tagErrorMap = null;
    public TagTripCommTask(ArrayList<TagSubmitRequest> data, CommunicationHandler handler) {
        super(null, handler);
        this.data = data;
        // data must be non-null, since it is dereferenced here.
        FileLogger.debug("TagTripCommTask", "Data is : " + Arrays.toString(data.toArray()));
    }

    @Override
    public ServiceType getResponseType() {
        return ServiceType.v1;
    }

    @Override
    public String getExtraData() {
        return "tagAssociateFeed";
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
        return getResponseType().name() + "/tags/TRIP.json?afmTagEnable=true";
    }

    @Override
    public boolean usesRawBody() {
        return true;
    }

    @Override
    public String getPayload() {

        Gson gson = new Gson();
        JsonObject jsonObject = new JsonObject();
        // The TypeToken gives Gson the element type of the generic list.
        Type listType = new TypeToken<ArrayList<TagSubmitRequest>>() {
        }.getType();
        jsonObject.add("entityTagResources", gson.toJsonTree(data, listType));

        FileLogger.debug("TagTripCommTask","Marshal data is : "+jsonObject);

        return jsonObject.toString();
    }

    @Override
    public void parseResponse(JsonObject inElement) {
        if (inElement.has("tagAssociate") && !inElement.get("tagAssociate").isJsonNull()) {
            Type mapType = new TypeToken<Map<String, String>>() {
            }.getType();
            tagErrorMap = new Gson().fromJson(inElement.get("tagAssociate"), mapType);

            // Any non-empty map fails the call. The values are joined, each followed by a period,
            // in the map's iteration order; for example, {a: x, b: y} gives "x.y.", and the keys
            // are ignored.
            if(tagErrorMap != null && !tagErrorMap.isEmpty()) {
                StringBuilder errorMsg = new StringBuilder();
                for (Map.Entry<String, String> entry : tagErrorMap.entrySet()) {
                    errorMsg.append(entry.getValue()).append(".");
                }

                throw new RuntimeException(errorMsg.toString());
            }
        }
    }
}
