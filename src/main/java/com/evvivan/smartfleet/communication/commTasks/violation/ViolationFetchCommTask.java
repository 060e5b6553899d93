/*
 * Fetches the detailed violation lists for one user and time range and stores them in the local
 * database. The request setup matches ViolationCompareCommTask: JSON body with from, to and
 * userId, JSON headers and two authorization headers, but at the events endpoint. onResponse
 * decodes the reply and reaches data.violations. It then calls deleteWhere on Violation with no
 * condition, and saves the PSL and FMF arrays parsed as PslViolation and FmfViolation rows.
 * Nothing is kept in fields; the database is the only output.
 */
package com.evvivan.smartfleet.communication.commTasks.violation;

import com.evvivan.framework.communication.EvvivanHttpRequest;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.auth.UserManager;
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

import violation.FmfViolation;
import violation.PslViolation;
import violation.Violation;

import database.DatabaseManager;

public class ViolationFetchCommTask extends EvvivanHttpRequest
{
    private final long startTime;

    private final long endTime;

    private final String userId;

    public ViolationFetchCommTask(final long startTime, final long endTime, final String userId,
        final CommunicationHandler commHandler)
    {
        super(null, commHandler);
        this.startTime = startTime;
        this.endTime = endTime;
        this.userId = userId;

    }

    @Override
    public NetworkUtils.ServiceType getResponseType()
    {
        return null;
    }

    @Override
    public String getBaseUrl()
    {
        // Full endpoint path in the base URL; getPath contributes only the isStaging query.
        return com.evvivan.framework.communication.CommunicationService.getInstance().getFleetWsUrl() + "make_it_faster/afm/events/";
    }

    @Override
    public int getHttpMethod()
    {
        return 2;
    }

    @Override
    public String getPath()
    {
        // Sends isStaging=0 in the production environment and isStaging=1 otherwise.
        return AppUtils.isProdEnvironment() ? "?isStaging=" + "0" : "?isStaging=" + "1";
    }

    @Override
    public String getPayload()
    {
        // Example body: {"from":1000,"to":2000,"userId":"u1"} for startTime 1000, endTime 2000 and
        // userId "u1".
        final JsonObject fromObj = new JsonObject();
        fromObj.addProperty("from", startTime);
        fromObj.addProperty("to", endTime);
        fromObj.addProperty("userId", userId);
        return fromObj.toString();
    }

    @Override
    public void configureConnection(final HttpURLConnection conn)
    {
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
            // If decoding with the given charset throws, the fallback below uses the platform
            // default.
            replyStr = reply.toString(charset);
        }
        catch (Exception e)
        {
            FileLogger.error("ViolationFetchCommTask", "Error reading response from bytes, with charSet : " + charset,
                e);
            replyStr = reply.toString(); // This should use device default charset
        }

        final JsonElement jsonElement = JsonParser.parseString(replyStr);
        // The reply must hold data.violations as an object. Any break in that chain throws here,
        // before the delete, so stored rows are untouched by a malformed reply.
        final JsonObject jsonObj = jsonElement.getAsJsonObject().get("data").getAsJsonObject().get("violations")
            .getAsJsonObject();
        // Runs before either list is saved, so this step can't remove rows written from the
        // current reply.
        DatabaseManager.getInstance().deleteWhere(Violation.class, null);

        // Wildcard type, so the same variable can hold the PSL list and later the FMF list.
        ArrayList<? extends Violation> list;
        Type typeOfT;
        final Gson gson = new Gson();

        // A missing or JSON-null PSLViolations skips saving PSL rows; the delete above has already
        // run.
        if (jsonObj.has("PSLViolations") && !jsonObj.get("PSLViolations").isJsonNull())
        {
            typeOfT = new TypeToken<ArrayList<PslViolation>>()
            {
            }.getType();
            // getAsJsonArray throws if PSLViolations is not an array, which stops the method
            // before the FMF list is saved.
            list = gson.fromJson(jsonObj.get("PSLViolations").getAsJsonArray(), typeOfT);
            DatabaseManager.getInstance().saveAll(list);
        }

        // FMF rows are saved after PSL rows, under the same present-and-not-null rule.
        if (jsonObj.has("FMFViolations") && !jsonObj.get("FMFViolations").isJsonNull())
        {
            typeOfT = new TypeToken<ArrayList<FmfViolation>>()
            {
            }.getType();
            list = gson.fromJson(jsonObj.get("FMFViolations").getAsJsonArray(), typeOfT);
            DatabaseManager.getInstance().saveAll(list);
        }
    }
}
