/*
 * Looks up landmarks around a point within a radius from the fleet web service. The query is sent
 * as a key=value payload of latitude, longitude and radius. The response's data array is turned
 * into Landmark objects. Each landmark's icon URL is then rewritten so that only its last path
 * segment is URL-encoded. The resulting list stays on the task for callers to read through
 * getLandmarkPlacesResult.
 */
package com.evvivan.smartfleet.communication.commTasks.utilities;

import android.text.TextUtils;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.Logger;
import com.evvivan.smartfleet.utility.pojo.Landmark;
import com.evvivan.smartfleet.utility.pojo.MapItem;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;

public class FIFLandmarksCommTask extends CommunicationTask {

    private final double radius;

    private final double longitude;

    private final double latitude;

    /**
     * Null until a response with a non-null data element is parsed. It holds Landmark instances,
     * which the loop below relies on when it casts.
     */
    ArrayList<MapItem> landmarkPlacesResult;

    public FIFLandmarksCommTask(double latitude, double longitude, double radius,
            CommunicationHandler handler) {

        super(null, handler);
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;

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
    public int getHttpMethod() {
        return 1;
    }

    @Override
    public String getPath() {
        // name() is the enum's own name, so this is always "v3/landmarks.json".
        return getResponseType().name() + "/landmarks.json";
    }

    @Override
    public String getPayload() {
        // Doubles are written with Java's default formatting, so latitude 12.5, longitude 77.25
        // and radius 5 give "lat=12.5&lon=77.25&radius=5.0".
        return "lat=" + latitude + "&lon=" + longitude + "&" + "radius=" + radius;
    }

    @Override
    public void parseResponse(JsonObject object) {

        if (object.has("data") && !object.get("data").isJsonNull()) {
            // An anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // Landmark objects rather than plain maps.
            Type landmarkType = new TypeToken<ArrayList<Landmark>>() {
            }.getType();

            Gson gs = new Gson();
            // getAsJsonArray throws if data is present but is not an array.
            landmarkPlacesResult = gs.fromJson(object.get("data").getAsJsonArray(),
                    landmarkType);

            // Counts in step with the loop, so get(i) always returns the same element as f.
            int i = 0;

            for (MapItem f : landmarkPlacesResult) {
                try {
                    String iconUrl = f.getIconUrl();

                    if (TextUtils.isEmpty(iconUrl)) {
                        // The skip path advances i itself, because continue jumps past the
                        // increment at the bottom of the loop.
                        i++;
                        continue;
                    }
                    // URL-encode only the file name part of the icon URL
                    String basename = iconUrl.substring(iconUrl.lastIndexOf('/') + 1);
                    // Only the segment after the last '/' is encoded. For example, "icons/gas
                    // station.png" becomes "icons/gas+station.png", because URLEncoder writes a
                    // space as '+'. A URL with no '/' gets lastIndexOf = -1, so the whole string
                    // is encoded and the prefix is empty.
                    String encodedBasename = URLEncoder.encode(basename, "UTF-8");
                    Landmark l = (Landmark) landmarkPlacesResult.get(i);
                    // Written through the Landmark field directly, so the landmark's stored URL is
                    // replaced in place.
                    l.iconUrl = iconUrl.substring(0, iconUrl.lastIndexOf('/') + 1) + encodedBasename;
                } catch (UnsupportedEncodingException e) {
                    // On failure the entry keeps its original icon URL and the loop continues.
                    Logger.error("FIFLandmarksCommTask", "Encoding error", e);
                }
                i++;

            }
        }
    }

    /**
     * Raw list type: callers get the same list object that parseResponse filled, or null before
     * any successful parse.
     */
    public ArrayList getLandmarkPlacesResult() {
        return landmarkPlacesResult;
    }

}
