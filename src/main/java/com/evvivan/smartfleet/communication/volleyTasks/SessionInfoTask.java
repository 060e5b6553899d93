/*
 * Uploads stored session snapshots to the fleet web service, one POST per finished session, and
 * deletes each row once its upload succeeds. Rows whose upload fails stay in the database and are
 * picked up again by the next call.
 */
package com.evvivan.smartfleet.communication.volleyTasks;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.dbobjects.SessionInfo;
import com.evvivan.smartfleet.utility.AnalyticsUtils;
import com.evvivan.smartfleet.utility.Utils;
import com.google.gson.Gson;

import java.util.ArrayList;

import database.DatabaseManager;

public class SessionInfoTask {

    public void sendSessionSnapshots() {
        // Only sessions with APP_TERMINATE_TIME above 0 are sent, oldest SESSION_ID first; an
        // empty result queues nothing.
        ArrayList<SessionInfo> sessions = DatabaseManager.getInstance().getRecords(SessionInfo.class, "APP_TERMINATE_TIME > 0", "SESSION_ID ASC");
        Gson gson = new Gson();

        String url;

        // url is assigned once on each branch, keeping it effectively final for the error
        // listener.
        if (Utils.isProdEnvironment()) {
            url = com.evvivan.framework.communication.CommunicationService.getInstance().getFleetWsUrl() + "make_it_faster/afm/session/snapshot/?isStaging=" + 0;
        } else {
            url = com.evvivan.framework.communication.CommunicationService.getInstance().getFleetWsUrl() + "make_it_faster/afm/session/snapshot/?isStaging=" + 1;
        }

        for (final SessionInfo info : sessions) {

            AuthJsonRequest request = new AuthJsonRequest(Request.Method.POST, url, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    handleResponse((String)response);
                }

                private void handleResponse(String response) {
                    FileLogger.debug("SessionInfoRequest", "Response" + response);
                    // Deletion happens only after the server answers, so a call made while earlier
                    // uploads are still pending selects and sends those rows again.
                    DatabaseManager.getInstance().delete(info);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    FileLogger.error("SessionInfoRequest", "Error while sending session info", error);
                    AnalyticsUtils.getInstance().logNetworkError(url, error);
                }
            }) {

                @Override
                public byte[] getBody() {
                    // Each body is the Gson serialization of that row, built when Volley requests
                    // the body.
                    return gson.toJson(info).getBytes();
                }
            };

            // 30000 ms timeout with one retry at 60000 ms.
            request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 1, 1f));
            Utils.getRequestQueue().add(request);
        }
    }
}
