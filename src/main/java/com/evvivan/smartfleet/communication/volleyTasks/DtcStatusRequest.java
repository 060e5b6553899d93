/*
 * Builds one authenticated GET from the VIN and codes and queues it. On success, onDetails copies
 * each answered code's details into the local DtcStatus rows and then signals the handler.
 * Failures are only logged, so the handler gets nothing on a network error or an unreadable reply.
 */
package com.evvivan.smartfleet.communication.volleyTasks;

import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.dbobjects.DtcStatus;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import database.DatabaseManager;

/**
 * Asks the server what the trouble codes read from a vehicle mean (title, description, causes,
 * symptoms, severity, repair importance): GET v3/dtc/status?vin=&codes=A,B. Each answered code's
 * stored row (same code and VIN) gets the details and is marked as sent; then the handler gets
 * what 1 so the screen reloads the list. Codes the server does not answer stay unsent.
 */
public class DtcStatusRequest {

    private static final String TAG = "DtcStatusRequest";

    private final List<String> codes;
    private final String vin;
    private final CommunicationHandler handler;

    public DtcStatusRequest(List<String> codes, String vin, CommunicationHandler handler) {
        this.codes = codes;
        this.vin = vin;
        this.handler = handler;
    }

    public void sendRequest() {
        // The URI builder encodes each value, so the comma-joined list, for example P0300,P0171,
        // travels as one codes parameter; an empty list sends that parameter empty.
        String url = Uri.parse(CommunicationService.getInstance().getFleetWsUrl() + "v3/dtc/status").buildUpon()
                .appendQueryParameter("vin", vin)
                .appendQueryParameter("codes", TextUtils.join(",", codes))
                .build().toString();
        AuthJsonRequest request = new AuthJsonRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                onDetails(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure is only logged, so the screen keeps the rows it already shows.
                FileLogger.error(TAG, "DTC status request failed", error);
            }
        });
        AppUtils.getRequestQueue().add(request);
    }

    private void onDetails(String response) {
        try {
            JsonObject body = JsonParser.parseString(response).getAsJsonObject();
            // A reply without a dtcStatusList array ends here, with no database change and no
            // handler message.
            if (!body.has("dtcStatusList") || !body.get("dtcStatusList").isJsonArray()) {
                return;
            }
            List<DtcStatus> answered = new Gson().fromJson(body.get("dtcStatusList"),
                    new TypeToken<ArrayList<DtcStatus>>() {
                    }.getType());
            DatabaseManager db = DatabaseManager.getInstance();
            for (DtcStatus details : answered) {
                ContentValues values = new ContentValues();
                values.put("TITLE", details.title);
                values.put("DESCRIPTION", details.description);
                values.put("CAUSES", details.causes);
                values.put("SYMPTOMS", details.symptoms);
                values.put("OCCURRENCE", details.occurrence);
                values.put("SEVERITY_LEVEL", details.severityLevel);
                values.put("REPAIR_IMP", details.repairImpact);
                // Stored as the text true; rows for codes the server left out keep their previous
                // value.
                values.put("IS_SERVER_CALLED", "true");
                // Rows are matched on the answered code and this request's VIN, not a VIN from the
                // reply; an answered code with no stored row updates nothing.
                db.update(DtcStatus.class, values, "DTC_CODE = ? AND VIN = ?", new String[] {details.dtcCode, vin});
            }
            // Sent once, after every row is updated, and only when nothing threw.
            handler.sendEmptyMessage(1);
        } catch (RuntimeException e) {
            // Malformed JSON or a Gson type error lands here; rows updated before the failure stay
            // written, but the handler is not told.
            FileLogger.error(TAG, "Bad DTC status answer", e);
        }
    }
}
