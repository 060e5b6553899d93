/*
 * Searches BLE beacons on the equipment web service. Every filter goes into the query string, and
 * the payload is empty. Non-blank filters are URL-encoded and added in a fixed order, followed by
 * paging and sorting. Those use offset 0, limit 50 and ascending macAddress order, because no
 * method here changes the fields. parseResponse stores the "bles" array as EquipmentSummary items
 * for getBeaconList.
 */
package com.evvivan.smartfleet.communication.commTasks.equipments;

import com.evvivan.smartfleet.dbobjects.equipments.EquipmentSummary;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class FetchBeaconCommTask extends com.evvivan.framework.communication.CommunicationTask {
    private final String equipmentId;
    private final String macAddress;
    private final String searchString;
    private final String quickFilter;
    private List<EquipmentSummary> beaconList;
    private int offset = 0;
    private int limit = 50;
    private String sortBy = "macAddress";
    private String sortOder = "ASC";

    public FetchBeaconCommTask(final String searchString, final String macAddress, String equipmentId, String quickFilter, com.evvivan.framework.communication.CommunicationHandler handler) {
        super(null, handler);
        this.searchString = searchString;
        this.macAddress = macAddress;
        this.equipmentId = equipmentId;
        this.quickFilter = quickFilter;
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
        // Example: macAddress "AA:BB" with the other filters blank gives
        // "v4/ble-beacons?macAddress=AA%3ABB&offset=0&limit=50&sort=macAddress&order=ASC".
        StringBuilder builder = new StringBuilder(getResponseType().name());
        builder.append("/ble-beacons?");

        // Each filter ends with '&'. The paging parameters that always follow take up that
        // separator, so none is left dangling.
        if (!AppUtils.isBlankString(macAddress)) {
            builder.append("macAddress=");
            builder.append(encode(macAddress));
            builder.append("&");
        }

        if (!AppUtils.isBlankString(searchString)) {
            builder.append("search=");
            builder.append(encode(searchString));
            builder.append("&");
        }

        if (!AppUtils.isBlankString(equipmentId)) {
            builder.append("equipmentId=");
            builder.append(encode(equipmentId));
            builder.append("&");
        }

        if (!AppUtils.isBlankString(quickFilter)) {
            builder.append("quickFilter=");
            builder.append(encode(quickFilter));
            builder.append("&");
        }

        builder.append("offset=").append(offset).append("&");
        builder.append("limit=").append(limit).append("&");
        // sortBy and sortOder are appended without encoding.
        builder.append("sort=").append(sortBy).append("&");
        builder.append("order=").append(sortOder);
        return builder.toString();
    }

    @Override
    public String getPayload() {
        return "";
    }

    @Override
    public void parseResponse(JsonObject response) {
        final Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<EquipmentSummary>>() {}.getType();
        // The response must hold a "bles" array; a missing key makes get return null, and
        // getAsJsonArray then throws.
        beaconList = gson.fromJson(response.get("bles").getAsJsonArray(), type);
    }

    public List getBeaconList() {
        return beaconList;
    }

    private static String encode(String value) {
        try {
            // Form-encodes the value as UTF-8; because every Java platform supports UTF-8, the
            // checked exception is wrapped unchecked rather than declared.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
