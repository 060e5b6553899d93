/*
 * Fetches the list of asset extension definitions from the fleet service. parseResponse parses
 * them into ExtensionInfo objects and keeps them sorted, and the caller reads them through
 * getExtensionList after the task completes.
 */
package com.evvivan.smartfleet.communication.commTasks.trackee;

import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.smartfleet.dbobjects.ExtensionInfo;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.Comparator;
import java.util.stream.Collectors;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class FetchExtensionsCommTask extends CommunicationTask {

    private List<ExtensionInfo> extensionList;

    public FetchExtensionsCommTask(CommunicationHandler commHandler) {
        super(null, commHandler);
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
        return 2;
    }

    @Override
    public String getPath() {
        return getResponseType().name() + "/assets/extensions/list.json";
    }

    @Override
    public String getPayload() {
        return "{}";
    }

    @Override
    public void parseResponse(JsonObject json) {

        Gson gson = new Gson();

        Type listType = new TypeToken<ArrayList<ExtensionInfo>>() {
        }.getType();

        // The list is read from the data array. If that field is missing or not an array, the Gson
        // accessor throws before anything is stored.
        extensionList = gson.fromJson(json.get("data").getAsJsonArray(), listType);
        // Lists of zero or one element skip sorting. Longer ones are ordered by the key that
        // ExtensionSortKey yields, and the stream's sort is stable for equal keys.
        if (extensionList != null && extensionList.size() > 1) {
            extensionList = (List) extensionList.stream()
                    .sorted(Comparator.comparing(new ExtensionSortKey()))
                    .collect(Collectors.toList());
        }
    }

    /**
     * Returns null until parseResponse has run.
     */
    public List getExtensionList() {
        return extensionList;
    }
}
