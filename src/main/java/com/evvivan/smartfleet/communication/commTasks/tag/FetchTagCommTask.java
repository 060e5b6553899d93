/*
 * Downloads every tag of one type from the fleet service in pages of up to 100 and stores them in
 * the local database. Each task requests one page at the current offset. parseResponse clears the
 * type's old rows on the first page, stores the page's rows and advances the shared static
 * counters. The internal handler then either queues a follow-up task that reuses the same handler,
 * or, after a short page, saves the stored count and fetch time to preferences and forwards the
 * message to the caller.
 */
package com.evvivan.smartfleet.communication.commTasks.tag;

import android.os.Looper;
import android.os.Message;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils.ServiceType;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.StringUtils;
import com.evvivan.smartfleet.dbobjects.Tag;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import database.DatabaseManager;

class FetchTagCommTask extends CommunicationTask {

    private final String tagType;

    // Paging state shared by the chain of tasks fetching one tag type.
    private static int fetchedCount;

    private static final int limit = 100;

    private final CommunicationHandler callerHandler;

    /**
     * Set when the first page is parsed, and saved as the type's last sync time once paging ends;
     * -1 before that.
     */
    private static long lastFetchTime;

    /**
     * Size of the latest parsed page; it is reset to -1 each time a request payload is built.
     */
    private static int lastBatchSize = -1;

    private final CommunicationHandler internalHandler;

    private final String fetchKey;

    private final String totalKey;

    private final String lastSyncTimeKey;

    /**
     * Starts a new paging chain by resetting the static offset to 0 and the fetch time to -1.
     */
    FetchTagCommTask(String tagType, CommunicationHandler callerHandler) {
        super(null);

        internalHandler = createInternalHandler();
        // Results reach the inherited handler field, so it points at the internal handler rather
        // than the caller's.
        handler = internalHandler;

        this.tagType = tagType;
        fetchedCount = 0;
        this.callerHandler = callerHandler;
        lastFetchTime = -1;

        fetchKey = tagType + "_TAG_FETCHED_COUNT";
        totalKey = tagType + "_TAG_TOTAL_COUNT";
        lastSyncTimeKey = tagType + "_TAG_LAST_FETCH_TIME";
    }

    private CommunicationHandler createInternalHandler() {
        return new CommunicationHandler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        if(callerHandler != null) {
                            callerHandler.handleMessage(msg);
                        }
                        break;

                    case 1:
                        // A full page means more tags may remain. For example, 250 tags arrive as
                        // pages of 100, 100 and 50, so the third response ends the chain; an exact
                        // multiple of 100 costs one extra request that returns 0 tags.
                        if(lastBatchSize >= 100) {
                            FileLogger.error("FetchTagCommTask", "More Tags to download. Send next call.");
                            // The chaining constructor leaves fetchedCount untouched, so the next
                            // request continues from the current offset.
                            CommunicationService.getInstance().enqueue(new FetchTagCommTask(tagType, callerHandler, internalHandler));
                        } else {
                            FileLogger.error("FetchTagCommTask", "All Tags downloaded.");
                            // Setting both counters to the stored row count makes
                            // TagManager.isFetchComplete report this type as done.
                            int count = DatabaseManager.getInstance().count(Tag.class, "TYPE='" + tagType + "'");
                            AppPreferences.getInstance().setInt(fetchKey, count);
                            AppPreferences.getInstance().setInt(totalKey, count);
                            AppPreferences.getInstance().setLong(lastSyncTimeKey, lastFetchTime);

                            if (callerHandler != null) {
                                callerHandler.handleMessage(msg);
                            }


                        }
                        break;
                }
            }
        };
    }

    @Override
    public ServiceType getResponseType() {
        return ServiceType.v3;
    }

    @Override
    public String getBaseUrl() {
        return CommunicationService.getInstance().getFleetWsUrl();
    }

    @Override
    public int getHttpMethod() {
        return 1;
    }

    @Override
    public String getPath() {
        // The offset is the running fetchedCount, for example 200 after two full pages.
        String fetchUrl =  getResponseType().name() + "/tags/info?fetchInactive=true&limit=" + limit + "&offset=" + fetchedCount;

        if(!StringUtils.isNullOrEmpty(tagType))
            fetchUrl += "&tagType=" + tagType;

        return fetchUrl;
    }

    @Override
    public String getPayload() {
        lastBatchSize = -1;
        return null;
    }

    @Override
    public void parseResponse(JsonObject inElement) {
        // Only the first page of a chain clears the stored rows. Setting the total to 1000 and
        // removing the fetched count (which then reads as -1) keeps isFetchComplete false until
        // paging finishes.
        if(fetchedCount == 0) {
            FileLogger.error("FetchTagCommTask", "First call deleting all tags.");
            DatabaseManager.getInstance().delete(Tag.class, "TYPE='" + tagType + "'");
            AppPreferences.getInstance().remove(fetchKey);

            AppPreferences.getInstance().setInt(totalKey, 1000);
            lastFetchTime = System.currentTimeMillis();
        }

        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<Tag>>() {}.getType();
        List<Tag> tags = gson.fromJson(inElement.get("data").getAsJsonArray(), listType);
        // The page size feeds both the next offset and the handler's check for more pages.
        lastBatchSize = tags.size();
        fetchedCount += lastBatchSize;

        if(!tags.isEmpty()) {
            for (Tag tag : tags) {
                // Each row is stamped with the requested type, because every query in this package
                // filters on the TYPE column.
                tag.setType(tagType);
            }

            DatabaseManager.getInstance().insertAll(tags);
        }
    }

    // Continues paging with the existing handler; the shared counters are kept.
    FetchTagCommTask(String tagType, CommunicationHandler callerHandler, CommunicationHandler internalHandler) {
        super(null);

        this.tagType = tagType;
        this.callerHandler = callerHandler;
        this.internalHandler = internalHandler;
        handler = internalHandler;

        fetchKey = tagType + "_TAG_FETCHED_COUNT";
        totalKey = tagType + "_TAG_TOTAL_COUNT";
        lastSyncTimeKey = tagType + "_TAG_LAST_FETCH_TIME";
    }
}
