/*
 * Fetches one page of an equipment item's location history for the last seven days from the
 * equipment web service. The equipment id is part of the path and the paging values go in the
 * payload. parseResponse replaces the item list and records the total count, and callers read both
 * through the getters after the response.
 */
package com.evvivan.smartfleet.communication.commTasks.equipments;

import com.evvivan.smartfleet.dbobjects.equipments.EtLocationHistoryItem;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class EtEquipmentLocationHistoryCommTask extends com.evvivan.framework.communication.CommunicationTask {
    private final String equipmentId;
    private final int offset;
    private final int pageLimit;
    private List<EtLocationHistoryItem> locationHistoryItems;
    /**
     * -1 means no response has been parsed yet; once set from "count", it is not overwritten.
     */
    private int totalCount = -1;

    public EtEquipmentLocationHistoryCommTask(String equipmentId, int offset, int pageLimit, com.evvivan.framework.communication.CommunicationHandler handler) {
        super(null, handler);
        this.equipmentId = equipmentId;
        this.offset = offset;
        this.pageLimit = pageLimit;
    }

    @Override
    public com.evvivan.framework.communication.NetworkUtils.ServiceType getResponseType() {
        return com.evvivan.framework.communication.NetworkUtils.ServiceType.v4;
    }

    @Override
    public String getBaseUrl() {
        return com.evvivan.framework.communication.CommunicationService.getInstance().getEquipmentWsUrl();
    }

    @Override
    public int getHttpMethod() {
        return 1;
    }

    @Override
    public String getPath() {
        // equipmentId is inserted as it stands; for example, id 17 gives
        // "v4/equipment/17/locations".
        return getResponseType().name() + "/equipment/" + equipmentId + "/locations";
    }

    @Override
    public String getPayload() {
        // fetch last 7 days of data
        return "limit=" + pageLimit + "&offset=" + offset + "&days=7";
    }

    @Override
    public void parseResponse(JsonObject response) {
        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<EtLocationHistoryItem>>() {}.getType();
        // Each call replaces the list rather than adding to it, so a task holds only its own page.
        locationHistoryItems = gson.fromJson(response.get("locationHistory").getAsJsonArray(), type);

        if (totalCount < 0) {
            totalCount = response.get("count").getAsInt();
        }
    }

    public List getLocationHistoryItems() {
        return locationHistoryItems;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
