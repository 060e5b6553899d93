/*
 * Fetches one page of groups from the fleet web service, sorted by name in ascending order and
 * optionally filtered by a search string. Paging goes in the query string, while sorting and
 * search go in a raw JSON body. parseResponse stores the page as UserGroup objects along with the
 * filtered total, and callers read both through getGroupList and getTotalCount after completion. A
 * timestamp preference is also recorded for the current user name once a response has been parsed.
 */
package com.evvivan.smartfleet.communication.commTasks.groups;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.dbobjects.UserGroup;
import com.evvivan.smartfleet.utility.ApiEndpoint;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class FleetGroupListCommTask extends CommunicationTask {

    private final String searchString;
    private final int offset;
    /**
     * With offset 20 and pageLimit 10 the path becomes "v3/groups?limit=10&offset=20".
     */
    private final int pageLimit;
    private List<UserGroup> groupList;
    /**
     * -1 means not yet known. It is set only by the first parse on this instance, and later parses
     * keep that value.
     */
    private int totalCount = -1;

    public FleetGroupListCommTask(int offset, int pagelimit, String searchString, CommunicationHandler handler) {
        super(null, handler);
        this.offset = offset;
        this.pageLimit = pagelimit;
        this.searchString = searchString;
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
    protected int getTimeoutMillis() {
        // 60 * 1000 = 60000 milliseconds, a one-minute timeout.
        return 60 * 1000;
    }

    @Override
    public int getHttpMethod() {
        return 2;
    }

    @Override
    public String getPath() {
        return getResponseType().name() + "/groups?limit=" + pageLimit + "&offset=" + offset;
    }

    @Override
    public boolean usesRawBody() {
        return true;
    }

    @Override
    public String getPayload() {
        JsonObject job = new JsonObject();
        // The four search fields are added only for a non-blank search string, so a null or blank
        // search sends just the sort settings.
        if (!AppUtils.isBlankString(searchString)) {
            job.addProperty("searchstring", searchString);
            job.addProperty("searchkey", "name");
            job.addProperty("searchable", true);
            job.addProperty("isregexenabled", true);
        }
        job.addProperty("orderbykey", "name");
        job.addProperty("sortable", true);
        job.addProperty("direction", "ASC");
        String data = job.toString();
        FileLogger.debug("FleetGroupListCommTask", "marshalRequest data " + data);
        return data;
    }

    @Override
    public void parseResponse(JsonObject response) {
        Gson gson = new Gson();
        Type groupListType = new TypeToken<ArrayList<UserGroup>>() {
        }.getType();
        // The "data" array becomes a list of UserGroup through Gson, with the TypeToken keeping
        // the element type.
        groupList = gson.fromJson(response.get("data").getAsJsonArray(), groupListType);
        if (totalCount < 0) {
            // The total is taken from "recordsFiltered", so it reflects the search filter and not
            // the page size.
            totalCount = response.get("recordsFiltered").getAsInt();
        }
        // Runs only after the list and count have been read, so a parse that throws earlier
        // records no timestamp.
        AppUtils.setTimestampPref(ApiEndpoint.USER_LITE, UserManager.getUserName(null));
    }

    public List getGroupList() {
        return groupList;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
