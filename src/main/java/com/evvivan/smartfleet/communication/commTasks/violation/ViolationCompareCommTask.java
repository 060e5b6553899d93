/*
 * Fetches violation count summaries for one user over a time range and keeps them in memory for
 * the caller. It posts a JSON body with from, to and userId to the counts endpoint, with JSON
 * content headers and two authorization headers. onResponse decodes the reply and reads its "data"
 * object. From that it builds a list of exactly two ViolationSummary entries, FMF first and PSL
 * second. A missing or null entry becomes an empty summary carrying only its type, so callers can
 * rely on both positions being filled. getCompareData returns that list once a response has been
 * handled.
 */
package com.evvivan.smartfleet.communication.commTasks.violation;

import com.evvivan.framework.communication.EvvivanHttpRequest;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.utility.ViolationType;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import violation.Violation;

public class ViolationCompareCommTask extends EvvivanHttpRequest
{
    private final long startTime;

    private final long endTime;

    private final String userId;

    /**
     * Null until onResponse finishes the header parse, then replaced by a fresh two-entry list on
     * each response.
     */
    private ArrayList<Violation.ViolationSummary> compareData;

    public ViolationCompareCommTask(final long startTime, final long endTime, final String userId,
        final CommunicationHandler commHandler)
    {
        super(null, commHandler);
        this.startTime = startTime;
        this.endTime = endTime;
        this.userId = userId;
    }

    /**
     * Returns the raw list: null before any response, otherwise [FMF summary, PSL summary].
     */
    public ArrayList getCompareData()
    {
        return compareData;
    }

    @Override
    public NetworkUtils.ServiceType getResponseType()
    {
        // No service type is given; unlike the TrackMe tasks, no version segment is built into the
        // URL here.
        return null;
    }

    @Override
    public String getBaseUrl()
    {
        // The base URL already holds the full endpoint path, so getPath only adds the query
        // string.
        return com.evvivan.framework.communication.CommunicationService.getInstance().getFleetWsUrl() + "make_it_faster/afm/events/counts/";
    }

    @Override
    public int getHttpMethod()
    {
        return 2;
    }

    @Override
    public String getPath()
    {
        // Sends isStaging=0 in the production environment and isStaging=1 everywhere else.
        return AppUtils.isProdEnvironment() ? "?isStaging=" + "0" : "?isStaging=" + "1";
    }

    @Override
    public String getPayload()
    {
        // Example body: startTime 1000, endTime 2000, userId "u1" give
        // {"from":1000,"to":2000,"userId":"u1"}.
        final JsonObject fromObj = new JsonObject();
        fromObj.addProperty("from", startTime);
        fromObj.addProperty("to", endTime);
        fromObj.addProperty("userId", userId);
        return fromObj.toString();
    }

    @Override
    public void configureConnection(final HttpURLConnection conn)
    {
        // Two separate credentials go out: an app-level Authorization header and a user-level
        // User-Auth header.
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Authorization", AppUtils.getAuthorizationHeader());
        conn.setRequestProperty("User-Auth", UserManager.getAuthorizationHeader());
    }

    @Override
    public void onResponse(final int statusCode, final ByteArrayOutputStream reply, final String charset)
    {
        String replyStr;

        try
        {
            // An unsupported or null charset throws here and the reply is decoded again in the
            // platform default charset.
            replyStr = reply.toString(charset);
        }
        catch (Exception e)
        {
            FileLogger.error("ViolationCompareCommTask", "Error reading response from bytes, with charSet : " +
                charset, e);
            replyStr = reply.toString(); // This should use device default charset
        }

        // The reply must be a JSON object whose "data" is an object, or these calls throw. Because
        // this happens before compareData is reassigned, a malformed reply leaves the previous
        // list in place.
        final JsonElement jsonElement = JsonParser.parseString(replyStr);
        final JsonObject jsonObj = jsonElement.getAsJsonObject().get("data").getAsJsonObject();
        final Gson gson = new Gson();
        compareData = new ArrayList<>();
        Type typeOfT;
        // FMF is always added first, so index 0 is FMF whichever branch runs.
        if (jsonObj.has("FMFViolations") && !jsonObj.get("FMFViolations").isJsonNull())
        {
            final Violation.ViolationSummary violation =
                gson.fromJson(jsonObj.get("FMFViolations"), Violation.ViolationSummary.class);
            violation.setEventType(ViolationType.FMF);
            // Groups are filled only when FMFGroupData is present and not null; otherwise the
            // summary keeps whatever Gson produced.
            if (jsonObj.has("FMFGroupData") && !jsonObj.get("FMFGroupData").isJsonNull())
            {
                // TypeToken keeps the generic element type, so Gson builds GroupStats objects
                // instead of untyped maps.
                typeOfT = new TypeToken<ArrayList<Violation.GroupStats>>()
                {
                }.getType();
                violation.setGroups(gson.fromJson(jsonObj.get("FMFGroupData").getAsJsonArray(), typeOfT));
            }
            compareData.add(violation);
        }
        else
        {
            // Placeholder for a missing or null FMFViolations entry, so that the list still has
            // two entries.
            final Violation.ViolationSummary violation = new Violation.ViolationSummary();
            violation.setEventType(ViolationType.FMF);
            compareData.add(violation);
        }

        // PSL is always added second, with the same present-or-placeholder rule as FMF.
        if (jsonObj.has("PSLViolations") && !jsonObj.get("PSLViolations").isJsonNull())
        {
            final Violation.ViolationSummary violation;
            violation = gson.fromJson(jsonObj.get("PSLViolations"), Violation.ViolationSummary.class);
            violation.setEventType(ViolationType.PSL);
            if (jsonObj.has("PSLGroupData") && !jsonObj.get("PSLGroupData").isJsonNull())
            {
                typeOfT = new TypeToken<ArrayList<Violation.GroupStats>>()
                {
                }.getType();
                violation.setGroups(gson.fromJson(jsonObj.get("PSLGroupData").getAsJsonArray(), typeOfT));
            }
            compareData.add(violation);
        }
        else
        {
            final Violation.ViolationSummary violation = new Violation.ViolationSummary();
            violation.setEventType(ViolationType.PSL);
            compareData.add(violation);
        }
    }
}
