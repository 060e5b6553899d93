/*
 * Fetches one page of tracker positions from "v4/equipment/map/trackers" with method code 1,
 * building a key=value query string from a TrackerListQuery. parseResponse turns the "trackers"
 * array into AssetEquipment objects and records the total "count" once. When the query holds both
 * coordinates, it also sets each tracker's distance from that point. Results are read through
 * getTrackerList and getTotalCount after parsing.
 */
package com.evvivan.smartfleet.communication.commTasks.equipments;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils.ServiceType;
import com.evvivan.smartfleet.dbobjects.equipments.AssetEquipment;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.AssociationStatus;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchTrackerListCommTask extends CommunicationTask {
    private List<AssetEquipment> trackerList;
    /**
     * -1 means no count has been parsed yet; the first successful parse replaces it.
     */
    private int totalCount = -1;
    private final TrackerListQuery queryBuilder;

    public FetchTrackerListCommTask(TrackerListQuery queryBuilder,
            CommunicationHandler handler) {
        super(null, handler);
        this.queryBuilder = queryBuilder;
    }

    @Override
    public ServiceType getResponseType() {
        return ServiceType.v4;
    }

    @Override
    public String getBaseUrl() {
        return CommunicationService.getInstance().getEquipmentWsUrl();
    }

    @Override
    public int getHttpMethod() {
        return 1;
    }

    @Override
    public String getPath() {
        return getResponseType().name() + "/equipment/map/trackers";
    }

    @Override
    public String getPayload() {
        // The local StringBuilder hides the field of the same name, so the query values are read
        // through this.queryBuilder.
        StringBuilder queryBuilder = new StringBuilder();

        queryBuilder.append("limit=").append(this.queryBuilder.limit);
        queryBuilder.append("&offset=").append(this.queryBuilder.offset);

        if (!AppUtils.isBlankString(this.queryBuilder.trackerId)) {
            queryBuilder.append("&trackerId=")
                        .append(this.queryBuilder.trackerId);
        }
        // Unlike the equipment list, lat, lon and radius are each sent on their own whenever
        // non-null, so a lat without a lon is still sent.
        if (this.queryBuilder.lat != null) {
            queryBuilder.append("&lat=")
                        .append(this.queryBuilder.lat);
        }
        if (this.queryBuilder.lon != null) {
            queryBuilder.append("&lon=")
                        .append(this.queryBuilder.lon);
        }
        if (this.queryBuilder.radius != null) {
            queryBuilder.append("&radius=")
                        .append(this.queryBuilder.radius);
        }
        if (!AppUtils.isBlankString(this.queryBuilder.sort)) {
            queryBuilder.append("&sort=")
                        .append(this.queryBuilder.sort);
        }
        if (!AppUtils.isBlankString(this.queryBuilder.order)) {
            queryBuilder.append("&order=")
                        .append(this.queryBuilder.order);
        }
        if (this.queryBuilder.quickFilter != null) {
            // The lower-casing is pinned to Locale.US so the sent value does not depend on the
            // device locale.
            queryBuilder.append("&quickFilter=")
                        .append(this.queryBuilder.quickFilter.name()
                                                             .toLowerCase(Locale.US));
        }

        return queryBuilder.toString();
    }


    @Override
    public void parseResponse(JsonObject dataObject) {
        Gson gson = new Gson();
        Type dataTypeToken = new TypeToken<ArrayList<AssetEquipment>>() {
        }.getType();
        // A response without a "trackers" key throws here; an empty array yields an empty list and
        // skips the distance loop.
        trackerList =
                gson.fromJson(dataObject.get("trackers")
                                        .getAsJsonArray(), dataTypeToken);
        // Only the first response parsed by this task sets the total.
        if (totalCount < 0) {
            totalCount = dataObject.get("count")
                                   .getAsInt();
        }

        // Distances are computed only when both query coordinates are set; otherwise each
        // tracker's distance is left as Gson produced it. The query point is passed first and the
        // tracker's own position second.
        if (queryBuilder.lat != null && queryBuilder.lon != null) {
            for (AssetEquipment equipment : trackerList) {
                equipment.setDistance(AppUtils.haversineDistance(queryBuilder.lat,
                                                                 queryBuilder.lon,
                                                                 equipment.getLatitude(),
                                                                 equipment.getLongitude()));
            }
        }
    }

    public int getTotalCount() {
        return totalCount;
    }

    public List getTrackerList() {
        return trackerList;
    }

    public static class TrackerListQuery {
        /**
         * Both default to 0 and are always sent as limit and offset.
         */
        private int offset;
        private int limit;

        private String trackerId;
        private Double lat;
        private Double lon;
        private Integer radius;

        private String sort;
        private String order;

        /**
         * null leaves quickFilter out of the query; any other value is sent lower-cased.
         */
        private AssociationStatus quickFilter;

        /**
         * The setters return this so calls can be chained.
         */
        public TrackerListQuery setOffset(int offset) {
            this.offset = offset;
            return this;
        }

        public TrackerListQuery setOrder(String order) {
            this.order = order;
            return this;
        }

        public TrackerListQuery setLimit(int limit) {
            this.limit = limit;
            return this;
        }

        public TrackerListQuery setQuickFilter(AssociationStatus quickFilter) {
            this.quickFilter = quickFilter;
            return this;
        }

        public TrackerListQuery setSort(String sort) {
            this.sort = sort;
            return this;
        }
    }

}
