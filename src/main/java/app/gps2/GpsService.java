/*
 * Runs fused location updates only while listeners exist and passes each fix on to them. The first
 * addGpsListener starts high-accuracy requests through a FusedLocationProviderClient that is built
 * on first use. Removing the last listener, or calling shutdown, removes those requests again. The
 * requestingUpdates flag is set once a request is submitted and cleared on failure or stop, so
 * repeated adds do not register the callback twice. Fixes arrive on the main looper, and a
 * permission error or resolvable settings error is broadcast to the app as an intent with title,
 * message and error-code extras.
 */
package app.gps2;

import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.evvivan.mopho.MophoClient;
import com.evvivan.mopho.utilities.AppUtils;
import com.evvivan.mopho.utilities.FileLogger;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The fused location source (Play services) beside the satellite one (GpsSatelliteService):
 * forwards its fixes to the listeners while at least one is registered.
 */
public class GpsService
{
    private static final String TAG = "MophoGpsService";

    /**
     * Created on the first getInstance call; the synchronized method keeps two threads from
     * building two instances.
     */
    private static GpsService instance;

    /**
     * The callback loops over a copy-on-write snapshot, so adding or removing a listener during
     * delivery throws no ConcurrentModificationException. Adding the same listener twice keeps one
     * entry.
     */
    private final CopyOnWriteArraySet gpsListeners = new CopyOnWriteArraySet();

    private FusedLocationProviderClient client;

    private boolean requestingUpdates;

    private final LocationCallback callback = new LocationCallback()
    {
        @Override
        public void onLocationResult(LocationResult result)
        {
            // One result can batch several fixes; each one goes to every listener, in the list's
            // order.
            for (Location location : result.getLocations()) {
                for (Object listener : gpsListeners) {
                    ((GpsListener) listener).onGpsLocation(location);
                }
            }
        }
    };

    private GpsService()
    {
    }

    public static synchronized GpsService getInstance()
    {
        if (instance == null) {
            instance = new GpsService();
        }
        return instance;
    }

    public boolean hasGpsListeners()
    {
        return !gpsListeners.isEmpty();
    }

    public void addGpsListener(GpsListener listener)
    {
        if (listener == null) {
            return;
        }
        gpsListeners.add(listener);
        // Only the first listener starts a request, as does the first one after a stop or failure;
        // later listeners share the running request.
        if (!requestingUpdates) {
            startUpdates();
        }
    }

    public void removeGpsListener(GpsListener listener)
    {
        if (listener == null) {
            return;
        }
        gpsListeners.remove(listener);
        // Removing the last listener stops updates; stopUpdates checks the flag itself, so calling
        // it when nothing runs only clears the flag.
        if (gpsListeners.isEmpty()) {
            stopUpdates();
        }
    }

    /**
     * Stops updates and drops every listener.
     */
    public void shutdown()
    {
        gpsListeners.clear();
        stopUpdates();
        // Dropping the client makes the next startUpdates build a new one from MophoClient's
        // context.
        client = null;
    }

    private void startUpdates()
    {
        FileLogger.info(TAG, "startUpdates");
        // High accuracy with a 1000 ms interval, so about one fix per second.
        LocationRequest request = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000L).build();
        try {
            if (client == null) {
                client = LocationServices.getFusedLocationProviderClient(MophoClient.getContext());
            }
            // Registration completes asynchronously. The failure listener may run after the flag
            // below is set, and it clears the flag so the next addGpsListener tries again.
            client.requestLocationUpdates(request, callback, Looper.getMainLooper())
                    .addOnFailureListener(exception -> {
                        FileLogger.error(TAG, "requestLocationUpdates failed " + exception);
                        requestingUpdates = false;
                        // A failure the user can resolve (location settings) goes to the app as
                        // GPS failure with the resolution to start.
                        if (exception instanceof ResolvableApiException) {
                            Intent intent = new Intent("com.evvivan.mopho.broadcast");
                            intent.putExtra("sse-title", "Check Location Settings");
                            intent.putExtra("sse-message", "Please turn on location to use this feature");
                            intent.putExtra("sse-error-code", 1);
                            intent.putExtra("sse-data", ((ResolvableApiException) exception).getResolution());
                            AppUtils.broadcastToSelf(MophoClient.getContext(), intent);
                        }
                    });
            // Set when the request is submitted, not when it succeeds. Both catch paths skip this
            // line, which leaves updates marked as not running.
            requestingUpdates = true;
        } catch (SecurityException exception) {
            Intent intent = new Intent("com.evvivan.mopho.broadcast");
            intent.putExtra("sse-title", "Error");
            intent.putExtra("sse-message", "Location permission denied.");
            intent.putExtra("sse-error-code", 3);
            AppUtils.broadcastToSelf(MophoClient.getContext(), intent);
        } catch (RuntimeException exception) {
            // No Play services on this device.
            FileLogger.error(TAG, "Fused location unavailable " + exception);
        }
    }

    private void stopUpdates()
    {
        // removeLocationUpdates runs only when a request was submitted and a client exists; the
        // flag is cleared either way.
        if (requestingUpdates && client != null) {
            client.removeLocationUpdates(callback);
        }
        requestingUpdates = false;
    }
}
