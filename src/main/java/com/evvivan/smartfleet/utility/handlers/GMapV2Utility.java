/*
 * Collects static helpers for a Google map screen: camera moves that set tilt and bearing, a
 * delayed hide of a compass-style view once the map faces north again, and the building, fetching
 * and parsing of Directions and Foursquare requests. URL builders read base addresses through
 * getSetting, which loads communication.properties once into the shared settings field. fetchUrl
 * performs the GET, and the parse methods turn the returned JSON into DirectionsResponse or
 * FourSquarePlace objects. The overloads taking a GoogleMapWrapper unwrap it and call the
 * GoogleMap versions, so a null map is ignored either way.
 */
package com.evvivan.smartfleet.utility.handlers;

import android.animation.Animator;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.evvivan.framework.communication.CommunicationException;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.pojo.DirectionsResponse;
import com.evvivan.smartfleet.utility.pojo.FourSquarePlace;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import maps.GoogleMapWrapper;

import app.BaseApplication;

public class GMapV2Utility
{
    private static final String TAG = "GMapV2Utility";
    /**
     * Loaded lazily by getSetting and then reused for the life of the process.
     */
    private static Properties settings;

    /**
     * A setting of the asset communication.properties (the map services, the reachability check, the
     * assistant service); a system property of the same name wins, as for the back-end URLs.
     */
    public static synchronized String getSetting(String key, String fallback)
    {
        // The method is synchronized, so concurrent first calls load the file only once.
        if (settings == null)
        {
            // Assigned before loading, so if the asset cannot be read the field stays an empty set
            // rather than null, the load is not retried, and later lookups fall through to the
            // fallback.
            settings = new Properties();
            try (InputStream in = BaseApplication.getAppContext().getAssets().open("communication.properties"))
            {
                settings.load(in);
            }
            catch (IOException e)
            {
                FileLogger.logError(TAG, "communication.properties", e);
            }
        }
        // Lookup order is system property, then the file's value, then fallback; e.g. with neither
        // a system property nor a file entry, getSetting("X", "d") returns "d".
        return System.getProperty(key, settings.getProperty(key, fallback));
    }

    /**
     * Turns the camera instantly to tilt 0 and bearing 0 while keeping its target and zoom; a null
     * map does nothing.
     */
    public static void resetCamera(GoogleMap mapwrapper)
    {
        if (mapwrapper == null)
        {
            return;
        }

        mapwrapper.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.builder(mapwrapper.getCameraPosition())
            .tilt(0f)
            .bearing(0)
            .build()));
    }

    /**
     * Performs a GET on url and returns the whole body as a trimmed string. Only HTTP 200 yields a
     * body; every failure surfaces as a CommunicationException carrying 121, 122 or 126, depending
     * on the cause.
     */
    public static String fetchUrl(final String url) throws CommunicationException
    {
        InputStream is = null;
        ByteArrayOutputStream bytearrayoutputstream = null;
        HttpURLConnection httpconnection = null;
        int returnCode = -1;

        try
        {
            // Wraps the connection in Firebase Performance instrumentation so the request is
            // recorded; the cast needs an http or https URL.
            httpconnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
            // Connect and read are each capped at 30 s, and an expiry lands in the
            // SocketTimeoutException branch as code 122.
            httpconnection.setConnectTimeout(30000);
            httpconnection.setReadTimeout(30000);

            httpconnection.setDoInput(true);
            httpconnection.setRequestMethod("GET");
            httpconnection.setUseCaches(false);

            // getResponseCode sends the request and blocks until the status arrives, so this
            // method must run off the Android main thread.
            returnCode = httpconnection.getResponseCode();
            FileLogger.logDebug(TAG, "process, HTTP Response code received : " + returnCode);

            if (returnCode == 200)
            {
                byte[] buffer = new byte[1024];
                // If the normal stream cannot be opened, the error stream is read instead.
                try
                {
                    is = httpconnection.getInputStream();
                }
                catch (Exception e)
                {
                    is = httpconnection.getErrorStream();
                }

                bytearrayoutputstream = new ByteArrayOutputStream();

                int read;
                // Copies 1 KB at a time until the end of the stream.
                while (-1 != (read = is.read(buffer)))
                {
                    bytearrayoutputstream.write(buffer, 0, read);
                }

                // toString decodes with the platform default charset, and surrounding whitespace
                // is trimmed.
                return bytearrayoutputstream.toString().trim();
            }
            else
            {
                // Any status other than 200, including other 2xx codes, fails with code 126 and an
                // empty message.
                throw new CommunicationException(126, "");
            }
        }
        catch (MalformedURLException me)
        {
            // This branch is caught ahead of the IOException branch, of which it is a subtype, so
            // a bad URL keeps code 121; the same holds for the timeout branch and code 122.
            FileLogger.logError(TAG, "Error in call.", me);
            throw new CommunicationException(121, me.getMessage());
        }
        catch (SocketTimeoutException me)
        {
            FileLogger.logError(TAG, "Error in call.", me);
            throw new CommunicationException(122, me.getMessage());
        }
        catch (IOException ioe)
        {
            FileLogger.logError(TAG, "Error in call.", ioe);
            throw new CommunicationException(126, ioe.getMessage());
        }
        finally
        {
            // Runs on every path, closing both streams and releasing the connection even after a
            // throw.
            NetworkUtils.closeQuietly(bytearrayoutputstream);
            NetworkUtils.closeQuietly(is);

            if (httpconnection != null)
            {
                httpconnection.disconnect();
            }
        }
    }

    static int countRoutes(String directionsJson)
    {
        // Input that is not a JSON object makes getAsJsonObject throw; a missing routes key gives
        // 0.
        JsonObject object = JsonParser.parseString(directionsJson).getAsJsonObject();

        if (object.has("routes"))
        {
            return object.get("routes")
                .getAsJsonArray()
                .size();
        }

        return 0;
    }

    static DirectionsResponse parseDirections(String directionsJson)
    {
        JsonObject jObject = JsonParser.parseString(directionsJson)
            .getAsJsonObject();
        String status = jObject.get("status")
            .getAsString();
        DirectionsResponse directionsResponse;
        // Maps the whole response with Gson only when status is exactly "OK"; any other status
        // returns null, so callers must check for null before use.
        if (status.equals("OK"))
        {
            directionsResponse = new Gson().fromJson(directionsJson, DirectionsResponse.class);
            return directionsResponse;
        }

        return null;
    }

    static String getErrorMessage(String directionsJson)
    {
        JsonObject jObject = JsonParser.parseString(directionsJson)
            .getAsJsonObject();

        // Returns the top-level error_message text, or null when the response has none.
        if (jObject.has("error_message"))
        {
            return jObject.get("error_message").getAsString();
        }

        return null;
    }

    // Decodes an encoded polyline string into a list of points.
    public static ArrayList<LatLng> decodePolyline(final String encoded)
    {
        final ArrayList<LatLng> poly = new ArrayList<>();
        int index = 0;
        final int len = encoded.length();
        int lat = 0;
        int lng = 0;

        // Each point is two numbers, latitude then longitude, each stored in 5-bit chunks with the
        // lowest chunk first; every character is offset by 63, and bit 0x20 marks that another
        // chunk follows.
        while (index < len)
        {
            int b;
            int shift = 0;
            int result = 0;
            do
            {
                // A string cut off in the middle of a number makes charAt throw
                // StringIndexOutOfBoundsException.
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            }
            while (b >= 0x20);
            // The low bit carries the sign, so an odd result is negative and becomes ~(result >>
            // 1). Values are deltas from the previous point, which is why lat and lng accumulate
            // across iterations.
            final int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lat += dlat;
            shift = 0;
            result = 0;
            do
            {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            }
            while (b >= 0x20);
            final int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lng += dlng;

            // Scales from 1e5 fixed point. For example, in "A@" the 'A' gives b 2, result 2 and
            // dlat 1, and the '@' gives b 1, result 1 and dlng -1, so the single point is
            // (0.00001, -0.00001).
            final LatLng p = new LatLng(lat / 1E5d, lng / 1E5d);
            poly.add(p);
        }

        return poly;
    }

    public static String buildDirectionsUrl(LatLng srcPoint, LatLng destPoint, String mode, String unit, List<LatLng> waypoints)
    {
        // The configured base must already end in "?" or "&", since "origin=" is appended straight
        // after it.
        final StringBuilder sb = new StringBuilder(getSetting("GOOGLE_DIRECTIONS_URL", "https://maps.googleapis.com/maps/api/directions/json?"));
        sb.append("origin=").append(srcPoint.latitude).append(",").append(srcPoint.longitude);
        sb.append("&destination=").append(destPoint.latitude).append(",").append(destPoint.longitude);

        if (waypoints != null && !waypoints.isEmpty())
        {
            // Waypoints are joined with "|" and no trailing separator, e.g. (1,2) and (3,4) give
            // waypoints=1.0,2.0|3.0,4.0; a null or empty list adds no parameter.
            sb.append("&waypoints=");
            for (int i = 0; i < waypoints.size(); i++)
            {
                final LatLng p = waypoints.get(i);
                sb.append(p.latitude).append(",").append(p.longitude);
                if (i < waypoints.size() - 1)
                {
                    sb.append("|");
                }
            }
        }

        final String key = AppUtils.getMetaData("com.evvivan.smartfleet.DIRECTION_API_KEY");

        // unit and mode are appended as given, without URL encoding.
        sb.append("&sensor=false&units=").append(unit).append("&mode=").append(mode).append("&key=").append(key);

        return sb.toString();
    }

    public static String buildFoursquareVenueUrl(String name, String id)
    {
        final StringBuilder sb = new StringBuilder("https://foursquare.com/v/");
        sb.append(name.replace(' ', '-'));
        sb.append("/").append(id);

        return sb.toString();
    }

    public static String buildFoursquareSearchUrl(double lat, double lon, String type, String term, float radius)
    {
        // Searches around lat,lon within radius, capped at 50 results.
        final StringBuilder sb = new StringBuilder(getSetting("FOURSQUARE_SEARCH_URL", "https://api.foursquare.com/v2/venues/search?"));
        sb.append("ll=").append(lat).append(",").append(lon);
        // radius is a float, so 500 prints as 500.0.
        sb.append("&limit=50&radius=").append(radius);
        sb.append("&client_id=").append("YOUR_FOURSQUARE_CLIENT_ID");
        sb.append("&client_secret=").append("YOUR_FOURSQUARE_CLIENT_SECRET");
        sb.append("&v=20140310&intent=browse");

        // A null type searches by the free-text term; otherwise type is sent as the category id
        // and term is ignored.
        if (type == null)
        {
            String encodedTerm = term;

            try
            {
                // UTF-8 is a charset Java always supports, but the checked exception is still
                // handled by falling back to the raw text.
                encodedTerm = URLEncoder.encode(term, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                FileLogger.logError(TAG, "Failed to make FS Url for search text: UnsupportedEncoding: ", e);
            }

            sb.append("&query=").append(encodedTerm);
        }
        else
        {
            String encodedType = type;

            try
            {
                encodedType = URLEncoder.encode(type, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                FileLogger.logError(TAG, "Failed to make FS Url for selected Type: UnsupportedEncoding: ", e);
            }

            sb.append("&categoryId=").append(encodedType);
        }

        return sb.toString();
    }

    /**
     * Rotates the camera instantly to bearing, keeping target, zoom and tilt; the double is
     * narrowed to float, and a null map does nothing.
     */
    public static void setCameraBearing(GoogleMap map, double bearing)
    {
        if (map != null)
        {
            map.moveCamera(CameraUpdateFactory.newCameraPosition(
                CameraPosition.builder(map.getCameraPosition()).bearing((float) bearing).build()));
        }
    }

    public static void resetBearingAndHide(final GoogleMap map, final ImageView imageView, boolean fadeOut)
    {
        // The bearing is set to 0 first so that the delayed check in hideAfterDelay sees a
        // north-facing camera and hides the view.
        setCameraBearing(map, 0);
        hideAfterDelay(map, imageView, fadeOut);
    }

    // The map screens call the compass acts above under these names.

    public static void resetBearing(GoogleMap map, ImageView compass, boolean fadeOut)
    {
        resetBearingAndHide(map, compass, fadeOut);
    }

    public static void resetCompass(GoogleMap map, ImageView compass, boolean fadeOut)
    {
        resetBearingAndHide(map, compass, fadeOut);
    }

    /**
     * Unlike the two methods above, this leaves the bearing alone; the view is hidden only if the
     * map already faces exactly north when the delay ends.
     */
    public static void updateCompass(GoogleMap map, ImageView compass, boolean fadeOut)
    {
        hideAfterDelay(map, compass, fadeOut);
    }

    /**
     * Tilts the camera to 40 degrees and turns it to the direction of travel from the map's
     * my-location fix, or to 0 when the map has no fix.
     */
    public static void followBearing(final GoogleMap map)
    {
        if (map == null)
        {
            return;
        }

        float bearing = 0;
        if ( map.getMyLocation() != null )
        {
            bearing = map.getMyLocation().getBearing();
        }

        map.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.builder(map.getCameraPosition())
            .tilt(40f)
            .bearing(bearing)
            .build()));
    }

    /**
     * Schedules a check 2000 ms later that hides the view only if it is still visible and the
     * camera bearing is exactly 0 at that moment; if the map was rotated in between, the view
     * stays.
     */
    public static void hideAfterDelay(final GoogleMap map, final ImageView syncLocation, final boolean fadeOut)
    {
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the main thread.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (syncLocation != null && syncLocation.getVisibility() == View.VISIBLE && map != null && map.getCameraPosition().bearing == 0f)
                {
                    if (!fadeOut)
                    {
                        syncLocation.setVisibility(View.GONE);
                        return;
                    }

                    // Fades alpha to 0 over 500 ms and hides the view when the fade ends.
                    syncLocation.animate()
                        .alpha(0f)
                        .setDuration(500)
                        .setListener(new Animator.AnimatorListener()
                        {
                            @Override
                            public void onAnimationStart(Animator animator)
                            {

                            }

                            @Override
                            public void onAnimationEnd(Animator animator)
                            {
                                syncLocation.setVisibility(View.GONE);
                                // Alpha is restored to 1 after hiding so the view is opaque when
                                // it is next made visible.
                                syncLocation.setAlpha(1.0f);
                            }

                            @Override
                            public void onAnimationCancel(Animator animator)
                            {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animator)
                            {

                            }
                        });
                }
            }
        }, 2000);
    }

    public static ArrayList<FourSquarePlace> parsePlaces(String placesJson)
    {
        // Returns null for empty input, and also when meta.code is not 200; otherwise it maps
        // response.venues into FourSquarePlace objects.
        if (AppUtils.isEmpty(placesJson))
        {
            FileLogger.logInfo(TAG, "No data returned for GetPlacesTask..");
            return null;
        }

        JsonObject jObject = JsonParser.parseString(placesJson)
            .getAsJsonObject();

        JsonObject meta = jObject.get("meta")
            .getAsJsonObject();
        int code = meta.get("code")
            .getAsInt();

        ArrayList<FourSquarePlace> places = null;
        if (code == 200)
        {
            JsonArray venues = jObject.get("response")
                .getAsJsonObject()
                .get("venues")
                .getAsJsonArray();

            // The anonymous TypeToken subclass keeps the ArrayList<FourSquarePlace> element type
            // at runtime, which Gson needs to build the right objects.
            places = new Gson().fromJson(venues, new TypeToken<ArrayList<FourSquarePlace>>()
            {

            }.getType());
        }

        return places;
    }

    // The screens that hold the map in a GoogleMapWrapper call the camera acts above with it.

    private static GoogleMap unwrap(GoogleMapWrapper map)
    {
        // Null-safe, so each wrapper overload below can pass a missing map straight on to the
        // GoogleMap versions, which ignore null.
        return map == null ? null : map.getMap();
    }

    public static void setCameraBearing(GoogleMapWrapper map, double bearing)
    {
        setCameraBearing(unwrap(map), bearing);
    }

    public static void rotateCamera(GoogleMapWrapper map, double bearing)
    {
        // Does the same thing as setCameraBearing under another name.
        setCameraBearing(unwrap(map), bearing);
    }

    public static void followBearing(GoogleMapWrapper map)
    {
        followBearing(unwrap(map));
    }

    public static void resetBearingAndHide(GoogleMapWrapper map, ImageView imageView, boolean fadeOut)
    {
        resetBearingAndHide(unwrap(map), imageView, fadeOut);
    }

    public static void hideAfterDelay(GoogleMapWrapper map, ImageView imageView, boolean fadeOut)
    {
        hideAfterDelay(unwrap(map), imageView, fadeOut);
    }

    /** Looks straight down with north up. */
    public static void showFlatView(GoogleMapWrapper map)
    {
        // A null wrapper does nothing; target and zoom are kept.
        if (map != null)
        {
            map.moveCamera(CameraUpdateFactory.newCameraPosition(
                CameraPosition.builder(map.getCameraPosition()).tilt(0f).bearing(0f).build()));
        }
    }

    /** The tilted view of followBearing, keeping the current bearing. */
    public static void showTiltedView(GoogleMapWrapper map)
    {
        // A null wrapper does nothing; target, zoom and bearing are kept.
        if (map != null)
        {
            map.moveCamera(CameraUpdateFactory.newCameraPosition(
                CameraPosition.builder(map.getCameraPosition()).tilt(40f).build()));
        }
    }
}
