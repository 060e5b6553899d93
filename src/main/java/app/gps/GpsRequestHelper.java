/*
 * Shares one set of platform location updates among many listeners. Adding the first listener
 * starts updates from each enabled provider, and removing the last one stops them. Every fix is
 * passed to each listener in turn. Listeners added through requestLocation are also kept in a
 * one-shot set and removed right after their first fix. The register, requestUpdates, unregister
 * and similar methods simply forward to addListener or removeListener.
 */
package app.gps;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.BaseApplication;

import com.evvivan.framework.util.FileLogger;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Location fixes from the platform's GPS and network providers for the listeners that ask. The
 * providers run while any listener is registered. A one-shot request ({@link #requestLocation})
 * ends with its first fix.
 */
public final class GpsRequestHelper implements LocationListener {

    private static final String TAG = "GpsRequestHelper";

    private static GpsRequestHelper instance;

    /**
     * Copy-on-write, so onLocationChanged can iterate while a one-shot listener is removed inside
     * the loop, with no ConcurrentModificationException.
     */
    private final CopyOnWriteArraySet<GpsListener> listeners = new CopyOnWriteArraySet<>();

    private final Set<GpsListener> oneShot = new HashSet<>();

    /**
     * True once at least one provider has accepted the request. It stops start from registering
     * twice and stops stop from unregistering when nothing is registered.
     */
    private boolean updating;

    private GpsRequestHelper() {
    }

    public static synchronized GpsRequestHelper getInstance() {
        if (instance == null) {
            instance = new GpsRequestHelper();
        }
        return instance;
    }

    private static Context context() {
        return BaseApplication.getAppContext();
    }

    /**
     * Sends every new fix to the listener until it is removed.
     */
    public synchronized void addListener(GpsListener listener) {
        if (listener == null) {
            return;
        }
        // Either fine or coarse permission is enough; with neither, the listener gets the error
        // and is not registered.
        if (ContextCompat.checkSelfPermission(context(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context(), Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            listener.onError("Location permission is not granted.");
            return;
        }
        listeners.add(listener);
        start();
    }

    public void register(GpsListener listener) {
        addListener(listener);
    }

    public void requestUpdates(GpsListener listener) {
        addListener(listener);
    }

    public void requestLocationUpdates(GpsListener listener) {
        addListener(listener);
    }

    /**
     * Sends the next fix to the listener, then removes it.
     */
    public synchronized void requestLocation(GpsListener listener) {
        // Marked before addListener, so a fix that arrives as soon as updates start already finds
        // the listener in the one-shot set.
        oneShot.add(listener);
        addListener(listener);
    }

    public synchronized void removeListener(GpsListener listener) {
        listeners.remove(listener);
        oneShot.remove(listener);
        // The providers stop only when no listener is left; stop returns at once if nothing is
        // running.
        if (listeners.isEmpty()) {
            stop();
        }
    }

    public void unregister(GpsListener listener) {
        removeListener(listener);
    }

    public void removeUpdates(GpsListener listener) {
        removeListener(listener);
    }

    public void removeLocationUpdates(GpsListener listener) {
        removeListener(listener);
    }

    public void cancelRequest(GpsListener listener) {
        removeListener(listener);
    }

    /**
     * Drops every listener and stops the providers.
     */
    public synchronized void release() {
        listeners.clear();
        oneShot.clear();
        stop();
    }

    /**
     * Opens the location settings when the GPS provider is off.
     */
    public void requestGpsEnable(Object screen) {
        LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        if (lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // From a fragment, the settings screen opens in that fragment's activity. Otherwise it
        // opens from the application context, which needs FLAG_ACTIVITY_NEW_TASK.
        if (screen instanceof Fragment && ((Fragment) screen).getActivity() != null) {
            ((Fragment) screen).getActivity().startActivity(intent);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context().startActivity(intent);
        }
    }

    @SuppressLint("MissingPermission")
    private void start() {
        // A listener added while updates are already running gets no cached fix; it waits for the
        // next provider update.
        if (updating) {
            return;
        }
        LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return;
        }
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (lm.isProviderEnabled(provider)) {
                    // Asks for a fix at most about every 1000 ms, with no minimum distance (0 m),
                    // delivered on the main looper.
                    lm.requestLocationUpdates(provider, 1000L, 0f, this, Looper.getMainLooper());
                    updating = true;
                    Location last = lm.getLastKnownLocation(provider);
                    // Only a cached fix younger than 60000 ms is replayed. For example, a fix
                    // taken 45 s ago is sent, but one from 2 minutes ago is not.
                    if (last != null && System.currentTimeMillis() - last.getTime() < 60000L) {
                        // On the main looper, as the providers' own fixes: a caller that waits
                        // after its request (StitchThread) is woken by it.
                        new Handler(Looper.getMainLooper()).post(() -> onLocationChanged(last));
                    }
                }
            }
        } catch (SecurityException e) {
            FileLogger.error(TAG, "No location permission", e);
        }
        // When neither provider is enabled, every registered listener gets the error, and all of
        // them stay registered.
        if (!updating) {
            for (GpsListener listener : listeners) {
                listener.onError("Location is switched off.");
            }
        }
    }

    private void stop() {
        if (!updating) {
            return;
        }
        LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            lm.removeUpdates(this);
        }
        updating = false;
    }

    @Override
    public void onLocationChanged(Location location) {
        for (GpsListener listener : listeners) {
            listener.onLocation(location);
            // removeListener also synchronizes on this, and the lock is reentrant. Removing the
            // last listener here stops the providers.
            synchronized (this) {
                if (oneShot.remove(listener)) {
                    removeListener(listener);
                }
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
