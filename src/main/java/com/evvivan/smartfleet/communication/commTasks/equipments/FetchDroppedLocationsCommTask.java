/*
 * Fetches one page of equipment drop-off locations from the equipment web service, driven by a
 * DroppedLocationQuery that the caller builds with chained setters. getPayload turns the query
 * into form parameters and adds the optional ones only when they are set. parseResponse stores the
 * locations and the total count. When both latitude and longitude are present, it also gives each
 * location its haversine distance from that point. Results are read back through getLiveMapItems
 * and getTotalCount.
 */
package com.evvivan.smartfleet.communication.commTasks.equipments;

import com.evvivan.smartfleet.dbobjects.equipments.EquipmentLocation;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.AssociationStatus;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchDroppedLocationsCommTask extends com.evvivan.framework.communication.CommunicationTask {

    /**
     * Held by reference, so changes made to the query after construction are seen by later
     * getPayload and parseResponse calls.
     */
    private final DroppedLocationQuery queryBuilder;
    /**
     * -1 until the first parsed response; after that it is not overwritten.
     */
    private int totalCount = -1;
    private List<EquipmentLocation> liveMapItems;

    public FetchDroppedLocationsCommTask(DroppedLocationQuery queryBuilder, com.evvivan.framework.communication.CommunicationHandler handler) {
        super(null, handler);
        this.queryBuilder = queryBuilder;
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
        return getResponseType().name() + "/equipment/map/dropped-locations";
    }

    @Override
    public String getPayload() {
        // limit and offset are always sent and default to 0 when never set. For example, limit 25,
        // offset 50 and sort "name" with nothing else set give "limit=25&offset=50&sort=name".
        StringBuilder builder = new StringBuilder();
        builder.append("limit=");
        builder.append(queryBuilder.limit);
        builder.append("&offset=");
        builder.append(queryBuilder.offset);

        // The boxed Double and Integer let null mean "not given", so these parameters are left out
        // rather than sent as 0.
        if (queryBuilder.lat != null) {
            builder.append("&lat=");
            builder.append(queryBuilder.lat);
        }

        if (queryBuilder.lon != null) {
            builder.append("&lon=");
            builder.append(queryBuilder.lon);
        }

        if (queryBuilder.radius != null) {
            builder.append("&radius=");
            builder.append(queryBuilder.radius);
        }

        if (!AppUtils.isBlankString(queryBuilder.sort)) {
            builder.append("&sort=");
            builder.append(queryBuilder.sort);
        }

        if (!AppUtils.isBlankString(queryBuilder.order)) {
            builder.append("&order=");
            builder.append(queryBuilder.order);
        }

        if (queryBuilder.quickFilter != null) {
            builder.append("&quickFilter=");
            // The enum name is lowercased with Locale.US, so the text sent does not change with
            // the device's default locale.
            builder.append(queryBuilder.quickFilter.name().toLowerCase(Locale.US));
        }

        return builder.toString();
    }

    @Override
    public void parseResponse(JsonObject response) {
        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<EquipmentLocation>>() {}.getType();
        liveMapItems = gson.fromJson(response.get("droppedOffLocation").getAsJsonArray(), type);

        if (totalCount < 0) {
            totalCount = response.get("count").getAsInt();
        }

        // A distance needs both coordinates; with either one missing, no distance is set on the
        // items.
        if (queryBuilder.lat != null && queryBuilder.lon != null) {
            for (EquipmentLocation item : liveMapItems) {
                item.setDistance(AppUtils.haversineDistance(queryBuilder.lat, queryBuilder.lon, item.getLatitude(), item.getLongitude()));
            }
        }
    }

    public List getLiveMapItems() {
        return liveMapItems;
    }

    public int getTotalCount() {
        return totalCount;
    }

    /**
     * Fluent query holder: each setter returns this, so calls chain, as in new
     * DroppedLocationQuery().setLimit(25).setOffset(0).setSort("name"). Fields left unset keep
     * their defaults, 0 for the ints and null for the rest, and getPayload omits the null ones.
     */
    public static class DroppedLocationQuery {
        private int offset;
        private int limit;
        private Double lat;
        private Double lon;
        private Integer radius;
        private String sort;
        private String order;
        private AssociationStatus quickFilter;

        public DroppedLocationQuery setOffset(final int offset) {
            this.offset = offset;
            return this;
        }

        public DroppedLocationQuery setOrder(final String order) {
            this.order = order;
            return this;
        }

        public DroppedLocationQuery setLimit(final int limit) {
            this.limit = limit;
            return this;
        }

        public DroppedLocationQuery setQuickFilter(final AssociationStatus quickFilter) {
            this.quickFilter = quickFilter;
            return this;
        }

        public DroppedLocationQuery setSort(final String sort) {
            this.sort = sort;
            return this;
        }
    }
}
