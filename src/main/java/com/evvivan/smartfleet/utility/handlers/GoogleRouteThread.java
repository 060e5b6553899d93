package com.evvivan.smartfleet.utility.handlers;

import android.os.Handler;
import android.os.Message;

import com.evvivan.framework.communication.CommunicationException;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.pojo.DirectionsResponse;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Fetches a walking route between two points from the directions service and hands it to the
 * handler: what 1 with the route's first leg (the only scope the screens ask for); what 1 with no
 * object and arg1 0 when it found no route; what 0 with the CommunicationException when the call
 * failed.
 */
public class GoogleRouteThread extends Thread {

    private static final String TAG = "GoogleRouteThread";

    public enum RouteScope {
        FIRST_LEG_ONLY
    }

    private final LatLng origin;
    private final LatLng destination;
    private final RouteScope scope;
    private final Handler handler;

    public GoogleRouteThread(LatLng origin, LatLng destination, RouteScope scope, Handler handler) {
        this.origin = origin;
        this.destination = destination;
        this.scope = scope;
        this.handler = handler;
    }

    @Override
    public void run() {
        String unit = "MILES".equalsIgnoreCase(AppSettings.getInstance().getString("distance", "MILES")) ? "imperial" : "metric";
        Message msg = handler.obtainMessage(1);
        try {
            String body = GMapV2Utility.fetchUrl(GMapV2Utility.buildDirectionsUrl(origin, destination, "walking", unit, null));
            DirectionsResponse response = new Gson().fromJson(body, DirectionsResponse.class);
            if (response != null && response.routes != null && !response.routes.isEmpty()
                    && response.routes.get(0).legs != null && !response.routes.get(0).legs.isEmpty()) {
                msg.obj = response.routes.get(0).legs.get(0);
            } else {
                msg.arg1 = 0;
            }
        } catch (CommunicationException e) {
            msg.what = 0;
            msg.obj = e;
        } catch (JsonParseException e) {
            FileLogger.error(TAG, "Bad directions answer", e);
            msg.arg1 = 0;
        }
        handler.sendMessage(msg);
    }
}
