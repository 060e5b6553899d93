/*
 * Runs road-snapping requests one after another on one background thread that the single shared
 * instance owns, and reports each outcome through the caller's CommunicationHandler. snapToRoads
 * copies the points and cuts them into overlapping windows. snapChunk turns each window into one
 * HTTP GET and parses the JSON answer into LatLng values, which are appended in request order.
 */
package com.evvivan.smartfleet.utility.handlers;

import android.os.Message;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.utility.AppSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Snaps a route to roads with the Roads API, in chunks of at most 100 points (the API's limit),
 * each chunk starting at the previous one's last point so the pieces join. The handler gets
 * what 1 with the snapped List of LatLng, or what 0 when any chunk fails. The API base and key are
 * settings ("roads.api.url", "roads.api.key"); without a base, communication.properties' ROADS_API_URL.
 */
public class RouteChunker {

    /**
     * The step between window starts is CHUNK - 1, so each window repeats the previous window's
     * last point.
     */
    private static final int CHUNK = 100;
    private static RouteChunker instance;

    /**
     * With a single thread, later calls wait until earlier snaps have finished, so results reach
     * their handlers in call order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static synchronized RouteChunker getInstance() {
        if (instance == null) {
            instance = new RouteChunker();
        }
        return instance;
    }

    /** startTime only names the request in the log. */
    public void snapToRoads(final List points, final long startTime, final CommunicationHandler handler) {
        // The copy is taken before the task is queued, so later changes to the caller's list do
        // not reach the background pass. The elements are only cast to LatLng inside snapChunk,
        // where a wrong element type becomes a failure message.
        final List<LatLng> path = new ArrayList<>(points);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage();
                try {
                    List<LatLng> snapped = new ArrayList<>();
                    // For 250 points, start takes the values 0, 99 and 198, giving the windows
                    // 0-99, 99-198 and 198-249. Because the loop needs start < size - 1, an empty
                    // or single-point path sends no request and still reports what 1 with an empty
                    // list.
                    for (int start = 0; start < path.size() - 1; start += CHUNK - 1) {
                        // Each chunk's snapped points are appended exactly as the API returns
                        // them.
                        snapped.addAll(snapChunk(path.subList(start, Math.min(path.size(), start + CHUNK))));
                    }
                    msg.what = 1;
                    msg.obj = snapped;
                } catch (Exception e) {
                    FileLogger.error("RouteChunker", "snapToRoads failed for trip at " + startTime + ": " + e.getMessage());
                    msg.what = 0;
                }
                handler.sendMessage(msg);
            }
        });
    }

    private static List<LatLng> snapChunk(List<LatLng> chunk) throws Exception {
        StringBuilder pathParam = new StringBuilder();
        for (LatLng p : chunk) {
            if (pathParam.length() > 0) {
                pathParam.append('|');
            }
            // Locale.US keeps the decimal separator a dot whatever the device locale, at six
            // decimals per coordinate.
            pathParam.append(String.format(Locale.US, "%.6f,%.6f", p.latitude, p.longitude));
        }
        String base = AppSettings.getInstance().getString("roads.api.url", GMapV2Utility.getSetting("ROADS_API_URL", "https://roads.googleapis.com/v1/"));
        String key = AppSettings.getInstance().getString("roads.api.key", "");
        // The whole path is URL-encoded, so the '|' and ',' separators reach the API escaped.
        URL url = new URL(base + "snapToRoads?interpolate=true&path=" + java.net.URLEncoder.encode(pathParam.toString(), "UTF-8")
                + "&key=" + key);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        // getInputStream throws for an HTTP error status, so an error body is never parsed as a
        // result.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            JsonObject root = JsonParser.parseString(new String(bytes.toByteArray(), StandardCharsets.UTF_8)).getAsJsonObject();
            List<LatLng> snapped = new ArrayList<>();
            // If snappedPoints is absent, getAsJsonArray returns null and the loop throws, which
            // the caller reports as what 0.
            for (JsonElement e : root.getAsJsonArray("snappedPoints")) {
                JsonObject location = e.getAsJsonObject().getAsJsonObject("location");
                snapped.add(new LatLng(location.get("latitude").getAsDouble(), location.get("longitude").getAsDouble()));
            }
            return snapped;
        } finally {
            // Disconnecting in finally releases the connection on both success and failure.
            connection.disconnect();
        }
    }
}
