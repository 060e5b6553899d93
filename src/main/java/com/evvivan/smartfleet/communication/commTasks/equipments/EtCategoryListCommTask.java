/*
 * Pulls one page of equipment categories changed since the last sync and adds them to a
 * caller-supplied list that is shared across page requests. Each task requests a single
 * offset/limit page. When that page reaches the total count, categories marked deleted are removed
 * from the list and the local database, the server's generatedAt time is saved as the new sync
 * time, and the whole accumulated list is saved. No sync time is written before that last page, so
 * every page of one run sends the same lastSyncTime.
 */
package com.evvivan.smartfleet.communication.commTasks.equipments;

import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.dbobjects.equipments.EquipmentCategory;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import database.DatabaseManager;

public class EtCategoryListCommTask extends com.evvivan.framework.communication.CommunicationTask {
    private final int offset;
    private final int pageLimit;
    /**
     * Owned by the caller and passed in, so pages from successive tasks accumulate in the same
     * list. It must not be null, because parseResponse calls addAll on it.
     */
    private final List<EquipmentCategory> categoryList;
    /**
     * Stays -1 until this task parses a response; it is then set once from "count".
     */
    private int totalCount = -1;

    public EtCategoryListCommTask(int offset, int pageLimit, List categoryList,
                                  com.evvivan.framework.communication.CommunicationHandler handler) {
        super(null, handler);
        this.offset = offset;
        this.pageLimit = pageLimit;
        this.categoryList = categoryList;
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
        return getResponseType().name() + "/categories/delta";
    }

    @Override
    public boolean usesRawBody() {
        return true;
    }

    @Override
    public String getPayload() {
        String payload = new String();
        payload += "limit=" + pageLimit;
        payload += "&offset=" + offset;
        // Defaults to 0 when no sync time has been stored yet.
        payload += "&lastSyncTime=" + AppPreferences.getInstance().getLong("ET_LAST_CATEGORY_SYNC_TIME", 0L);

        return payload;
    }

    @Override
    public void parseResponse(JsonObject response) {
        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<EquipmentCategory>>() {}.getType();
        categoryList.addAll((List<EquipmentCategory>) gson.fromJson(response.get("categories").getAsJsonArray(), type));

        if (totalCount < 0) {
            totalCount = response.get("count").getAsInt();
        }

        FileLogger.debug("EtCategoryListCommTask", "offset " + offset);
        FileLogger.debug("EtCategoryListCommTask", "totalCount " + totalCount);

        // Worked example: with pageLimit 50 and a count of 120, offsets 0 and 50 give 50 and 100,
        // both below 120. Offset 100 gives 150, so only that page finishes the sync.
        if (offset + pageLimit >= totalCount) {
            // last page of category list sync

            // delete
            long lastSyncTime = AppPreferences.getInstance().getLong("ET_LAST_CATEGORY_SYNC_TIME", -1);
            if (lastSyncTime > 0) {
                ListIterator<EquipmentCategory> listIterator = categoryList.listIterator();
                while (listIterator.hasNext()) {
                    EquipmentCategory category = listIterator.next();
                    if (category.getRecordStatus() != null && category.getRecordStatus() == EquipmentCategory.RecordStatus.DELETED.ordinal()) {
                        // Removing through the iterator avoids ConcurrentModificationException and
                        // keeps deleted records out of the save below.
                        listIterator.remove();
                        // delete previously saved category
                        DatabaseManager.getInstance().delete(category);
                    }
                }
            }

            long generatedAt = response.get("generatedAt").getAsLong();
            FileLogger.debug("EtCategoryListCommTask", " saving last sync time " + generatedAt);
            // The sync time is written before the save, so it is already stored if the save then
            // fails.
            AppPreferences.getInstance().setLong("ET_LAST_CATEGORY_SYNC_TIME", generatedAt);
            DatabaseManager.getInstance().save(categoryList);
        }
    }

    public List getCategoryList() {
        return categoryList;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
