/*
 * Fetches one page of equipment records from "v4/equipment" with method code 1. Filters are taken
 * from an EquipmentListQuery and sent as a key=value query string. parseResponse turns the
 * "equipment" array into EtEquipment objects and records the total "count" from the first response
 * it parses. hasMore compares the query's offset plus limit against that total, and the query
 * itself is handed back by getQueryBuilder.
 */
package com.evvivan.smartfleet.communication.commTasks.equipments;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils.ServiceType;
import com.evvivan.smartfleet.dbobjects.equipments.EtEquipment;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.AssociationStatus;
import com.evvivan.smartfleet.utility.ConnectionStatus;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchEquipmentListCommTask extends CommunicationTask {
    private List<EtEquipment> equipmentList;
    /**
     * -1 marks that no count has been read yet; hasMore returns false until parseResponse sets it.
     */
    private int totalCount = -1;
    private final EquipmentListQuery queryBuilder;

    public FetchEquipmentListCommTask(EquipmentListQuery query, CommunicationHandler handler) {
        super(null, handler);
        queryBuilder = query;
    }

    public boolean hasMore() {
        // With offset 40, limit 20 and count 75, the check 60 < 75 gives true. With offset 60, the
        // check 80 < 75 gives false. Nothing in this class moves the offset forward except
        // setOffset.
        return (totalCount >= 0) && ((queryBuilder.offset + queryBuilder.limit) < totalCount);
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
        return getResponseType().name() + "/equipment";
    }

    /**
     * Builds the key=value query string. limit and offset are always sent, and an unset int sends
     * 0. Each filter is added only when it is non-blank or non-null, and its value is appended as
     * given, except search, which is URL-encoded.
     */
    @Override
    public String getPayload() {
        // This local name hides the field, so every filter read below must go through
        // this.queryBuilder. Without the "this." prefix, the code would reach the StringBuilder
        // instead.
        StringBuilder queryBuilder = new StringBuilder();

        queryBuilder.append("limit=").append(this.queryBuilder.limit);
        queryBuilder.append("&offset=").append(this.queryBuilder.offset);

        if (!AppUtils.isBlankString(this.queryBuilder.categoryId)) {
            queryBuilder.append("&categoryId=")
                        .append(this.queryBuilder.categoryId);
        }

        if (!AppUtils.isBlankString(this.queryBuilder.bleId)) {
            queryBuilder.append("&bleId=")
                        .append(this.queryBuilder.bleId);
        }

        if (!AppUtils.isBlankString(this.queryBuilder.trackerSerialNumber)) {
            queryBuilder.append("&trackerSerialNumber=")
                        .append(this.queryBuilder.trackerSerialNumber);
        }

        // lat and lon are sent only as a pair, and radius only alongside them. A radius set
        // without both coordinates is left out of the query.
        if (this.queryBuilder.lat != null && this.queryBuilder.lon != null) {
            queryBuilder.append("&lat=")
                        .append(this.queryBuilder.lat);
            queryBuilder.append("&lon=")
                        .append(this.queryBuilder.lon);
            if (this.queryBuilder.radius != null) {
                queryBuilder.append("&radius=")
                            .append(this.queryBuilder.radius);
            }
        }

        if (this.queryBuilder.custodyStatus != null) {
            // The enum constant's name is sent unchanged, unlike quickFilter below, which is
            // lower-cased.
            queryBuilder.append("&custodyStatus=")
                        .append(this.queryBuilder.custodyStatus.name());
        }

        if (!AppUtils.isBlankString(this.queryBuilder.search)) {
            // URLEncoder turns a space into "+", so the search "drill bit" is sent as "drill+bit".
            queryBuilder.append("&search=")
                        .append(encodeQueryValue(this.queryBuilder.search));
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
            queryBuilder.append("&quickFilter=")
                        .append(this.queryBuilder.quickFilter.name()
                                                             .toLowerCase(Locale.US));
        }

        return queryBuilder.toString();
    }

    private static String encodeQueryValue(String value) {
        try {
            // UTF-8 support is required on every Java platform, so the checked exception is only
            // rewrapped as an unchecked one.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void parseResponse(JsonObject dataObject) {
        Gson gson = new Gson();
        Type dataTypeToken = new TypeToken<ArrayList<EtEquipment>>() {
        }.getType();
        // A response without an "equipment" key makes get return null and this line throw. An
        // empty array yields an empty list.
        equipmentList = gson.fromJson(dataObject.get("equipment")
                                                .getAsJsonArray(), dataTypeToken);
        // Only the first response parsed by this task sets the total; any later parse on the same
        // task keeps that first count.
        if (totalCount < 0) {
            totalCount = dataObject.get("count")
                                   .getAsInt();
        }
    }

    public List getEquipmentList() {
        return equipmentList;
    }

    public EquipmentListQuery getQueryBuilder() {
        return queryBuilder;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public static class EquipmentListQuery {
        /**
         * Both default to 0 and are always sent, so a query that never calls setLimit asks for
         * limit=0.
         */
        private int offset;
        private int limit;

        private String categoryId;
        private String bleId;
        private String trackerSerialNumber;
        /**
         * These are boxed so that null can mean unset, and getPayload needs both lat and lon to be
         * non-null to send either.
         */
        private Double lat;
        private Double lon;

        private ConnectionStatus custodyStatus;

        private String search;
        private String sort;
        private String order;
        private AssociationStatus quickFilter;

        /**
         * This is boxed so that null leaves radius out of the query; it is set only through
         * setRadius.
         */
        private Integer radius;

        /**
         * The setters store values as given and return this for chaining, for example new
         * EquipmentListQuery().setLimit(20).setOffset(0).setSearch("drill").
         */
        public EquipmentListQuery setTrackerSerialNumber(String trackerSerialNumber) {
            this.trackerSerialNumber = trackerSerialNumber;
            return this;
        }

        public String getCategoryId() {
            return categoryId;
        }

        public AssociationStatus getQuickFilter() {
            return quickFilter;
        }

        public EquipmentListQuery setCategoryId(String categoryId) {
            this.categoryId = categoryId;
            return this;
        }

        public EquipmentListQuery setCustodyStatus(ConnectionStatus custodyStatus) {
            this.custodyStatus = custodyStatus;
            return this;
        }

        public EquipmentListQuery setLat(Double lat) {
            this.lat = lat;
            return this;
        }

        public EquipmentListQuery setLon(Double lon) {
            this.lon = lon;
            return this;
        }

        public EquipmentListQuery setOffset(int offset) {
            this.offset = offset;
            return this;
        }

        public EquipmentListQuery setOrder(String order) {
            this.order = order;
            return this;
        }

        public EquipmentListQuery setLimit(int limit) {
            this.limit = limit;
            return this;
        }

        public EquipmentListQuery setQuickFilter(AssociationStatus quickFilter) {
            this.quickFilter = quickFilter;
            return this;
        }

        /**
         * This boxes the int into the Integer field. It returns void, so it must be called as its
         * own statement rather than inside a setter chain.
         */
        public void setRadius(int radius) {
            this.radius = radius;
        }

        public EquipmentListQuery setSearch(String search) {
            this.search = search;
            return this;
        }

        public EquipmentListQuery setSort(String sort) {
            this.sort = sort;
            return this;
        }
    }

}
