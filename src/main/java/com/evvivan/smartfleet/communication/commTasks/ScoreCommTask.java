/*
 * Fetches a page of score entries and score trends from the fleet web service and stores them
 * locally. getPayload builds the query from preferences and settings: the averaging period, the
 * compare pool, the paging values and, for a first page, how many days of trend data to ask for. A
 * first page is one whose startIndex is null or 0; for it parseResponse replaces the stored
 * scores, resets the fetched counter and caches the current user's fleet score. Every page adds to
 * the fetched counter, and any trend feed is inserted and then pruned.
 */
package com.evvivan.smartfleet.communication.commTasks;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.base.AbstractInstant;
import org.joda.time.base.BaseDateTime;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.dbobjects.Score;
import com.evvivan.smartfleet.dbobjects.ScoreTrend;
import com.evvivan.smartfleet.utility.ApiEndpoint;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.AveragingPeriod;
import com.evvivan.smartfleet.utility.UserType;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTimeZone;

import database.DatabaseManager;

public class ScoreCommTask extends CommunicationTask {

    /**
     * Null with the handler-only constructor, which is then treated as the first page.
     */
    private Integer startIndex;
    /**
     * Defaults to 10, which the handler-only constructor keeps and sends as limit=10.
     */
    private Integer limit = 10;

    public ScoreCommTask(CommunicationHandler handler) {
        super(null, handler);
    }

    public ScoreCommTask(int startIndex, int limit, CommunicationHandler handler) {
        super(null, handler);
        this.startIndex = startIndex;
        this.limit = limit;
    }

    @Override
    public NetworkUtils.ServiceType getResponseType() {
        return NetworkUtils.ServiceType.v1;
    }

    @Override
    public String getExtraData() {
        return "scoreFeed";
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
        return getResponseType().name() + "/score/list.json";
    }

    @Override
    public String getPayload() {
        StringBuilder payload = new StringBuilder();
        payload.append("averageDays").append("=").append(AppPreferences.getInstance().getInt("SETTINGS_AVG_SCORE_PERIOD", AveragingPeriod.WEEKELY.avgPeriod()));


        // Only a driver with comparison allowed keeps a self-chosen compare setting; every other
        // case overwrites SETTINGS_COMPARE_WITH_GROUP from score.compare.type, making it false
        // only when that setting is 2.
        if (UserManager.getUserRole() == UserType.DRIVER && AppSettings.getInstance().getBoolean("SCORE_ALLOW_COMPARE", false)) {
            // do nothing ... already set according to settings
        } else {
            // the compare pool follows the server setting
            AppPreferences.getInstance().putBoolean("SETTINGS_COMPARE_WITH_GROUP", AppSettings.getInstance().getInt("score.compare.type", 0) != 2);

        }
        // comparingPool is the inverse of the preference: a stored false sends 1, while true or a
        // missing preference sends 0.
        payload.append("&")
                .append("comparingPool").append("=")
                .append(!AppPreferences.getInstance().getBoolean("SETTINGS_COMPARE_WITH_GROUP", true) ? 1 : 0);

        if (startIndex != null) {
            payload.append("&")
                    .append("startIndex").append("=").append(startIndex);
        }

        if (limit != null) {
            payload.append("&")
                    .append("limit").append("=").append(limit);
        }

        // trendForDays is sent only for a first page. With no stored trends it asks for 90;
        // otherwise it counts days from the newest stored trend's date to the start of yesterday
        // in UTC, so a newest trend ten days old gives 9 and one dated yesterday or later gives 0.
        // The count is capped at 90.
        if (startIndex == null || startIndex == 0) {
            int trendDays = 0;
            if (DatabaseManager.getInstance().count(ScoreTrend.class, null) != 0) {

                ArrayList<ScoreTrend> trends = DatabaseManager.getInstance().query(ScoreTrend.class, null, "DATE DESC", "1");

                BaseDateTime minDate = DateTime.now(DateTimeZone.UTC).withTimeAtStartOfDay().minusDays(1);
                AbstractInstant maxAvaliableDate = new DateTime(trends.get(0).date, DateTimeZone.UTC).withTimeAtStartOfDay();

                if (minDate.isAfter(maxAvaliableDate.getMillis())) {
                    trendDays = Math.abs(Days.daysBetween(maxAvaliableDate, minDate).getDays());

                    if (trendDays > 90) {
                        trendDays = 90;
                    }
                }
            } else {
                trendDays = 90;
            }
            payload.append("&")
                    .append("trendForDays").append("=").append(trendDays);
        }

        return payload.toString();
    }

    @Override
    public void parseResponse(JsonObject data) {
        Gson gson = new Gson();

        Type listType = new TypeToken<ArrayList<Score>>() {
        }.getType();
        List<Score> scores = gson.fromJson(data.get("scores").getAsJsonArray(), listType);

        // On a first page the stored scores are removed before this page's are inserted, the
        // endpoint timestamp is recorded and the fetched counter restarts from zero.
        if (startIndex == null || startIndex == 0) {
            DatabaseManager.getInstance().deleteWhere(Score.class, null);
            AppUtils.setTimestampPref(ApiEndpoint.SCORE, UserManager.getUserName(null));

            AppPreferences.getInstance().remove("SCORE_USER_FETCHED");
        }
        // The counter grows by at most limit per page: a reply of 12 scores with limit 10 adds 10,
        // and a missing list adds 0.
        int batchSize = scores == null ? 0 : (Math.min(scores.size(), limit));
        int listAdded = AppPreferences.getInstance().getInt("SCORE_USER_FETCHED", 0) + batchSize;
        AppPreferences.getInstance().putInt("SCORE_USER_FETCHED", listAdded);

        if (data.has("userCount")) {
            int userCount = data.get("userCount").getAsInt();
            AppPreferences.getInstance().putInt("SCORE_USER_COUNT", userCount);
        }

        DatabaseManager.getInstance().insertAll(scores);

        // Runs after the insert so the current user's fresh row is read; a non-zero fleetScore is
        // rounded and cached, so 83.6 stores 84, while null or 0 removes the cached value. With no
        // row for the user the cached value stays as it was.
        if (startIndex == null || startIndex == 0) {
            DatabaseManager dm = DatabaseManager.getInstance();
            String columnValue = UserManager.getCurrentUser().userId;
            String where = "USER_ID='" + columnValue + "'";

            ArrayList<Score> scoreList = dm.select(Score.class, where);
            if (scoreList != null && !scoreList.isEmpty()) {
                Score currScore = scoreList.get(0);

                if (currScore != null && currScore.fleetScore != null && currScore.fleetScore != 0) {
                    AppPreferences.getInstance().putInt("FLEET_SCORE_LATEST", (int) Math.round(currScore.fleetScore));
                } else {
                    AppPreferences.getInstance().remove("FLEET_SCORE_LATEST");
                }
            }
        }

        // set trend data
        if (data.has("trendFeed") && !data.get("trendFeed").isJsonNull() && data.get("trendFeed").isJsonArray()) {
            // Trends are added to the stored ones rather than replacing them, and pruning runs
            // only when the feed had entries.
            Type trenListType = new TypeToken<ArrayList<ScoreTrend>>() {
            }.getType();
            List<ScoreTrend> scoreTrend = gson.fromJson(data.get("trendFeed").getAsJsonArray(), trenListType);
            if (scoreTrend != null && !scoreTrend.isEmpty()) {
                DatabaseManager.getInstance().insertAll(scoreTrend);

                // keep only the latest 90 trend entries
                ArrayList<ScoreTrend> graphData = DatabaseManager.getInstance().query(ScoreTrend.class, null, "DATE DESC", "90,1000");
                if (graphData != null && !graphData.isEmpty()) {
                    DatabaseManager.getInstance().deleteAll(graphData);
                }
            }

        }
    }
}
