/*
 * Runs one shared listener on the platform GPS provider, filters each fix and passes the accepted
 * ones to every registered GpsListener. Adding a listener starts updates and removing the last one
 * stops them. Each incoming fix gets a wall-clock timestamp and must pass an accuracy gate and
 * carry a speed. isValidLocation then applies a hard speed cap, a 200 ms minimum spacing and a
 * drift check against the last accepted point. Too many over-cap readings raise a TOO_HIGH_SPEED
 * error. The recent-point cache, drift run and over-speed count are shared between
 * onLocationChanged and isValidLocation and are reset by stopGps.
 */
package app.gps2;

import androidx.core.content.ContextCompat;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.evvivan.mopho.MophoClient;
import com.evvivan.mopho.utilities.AppConstants;
import com.evvivan.mopho.utilities.AppUtils;
import com.evvivan.mopho.utilities.FileLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

public class GpsSatelliteService implements LocationListener {
    /**
     * Created lazily by getInstance; stopGps sets it back to null, so the next getInstance call
     * builds a fresh service with empty filter state.
     */
    private static GpsSatelliteService instance;
    /**
     * A copy-on-write set, so notifyError and sendGpsPoint iterate over a snapshot even if
     * listeners are added or removed during a callback; adding the same listener twice keeps one
     * entry.
     */
    private final CopyOnWriteArraySet gpsListeners;
    /**
     * Counts over-cap speed rejections since the last accepted point or the last TOO_HIGH_SPEED
     * error; stopGps also resets it.
     */
    private int invalidSpeedCount;
    /**
     * Holds at most three accepted fixes; the last one is the reference that each new fix is
     * measured against.
     */
    private final ArrayList recentLocations;
    /**
     * Holds the current run of fixes rejected as drift (at most five); any normally accepted point
     * empties it.
     */
    private final ArrayList driftPoints;
    private LocationManager locationManager;
    /**
     * True only after a successful requestLocationUpdates; it is cleared when startGps fails or
     * the last listener is removed.
     */
    private boolean requestingUpdates;

    private GpsSatelliteService() {
        ArrayList recentList = new ArrayList(3);
        this.recentLocations = recentList;
        ArrayList driftList = new ArrayList(5);
        this.driftPoints = driftList;
        this.invalidSpeedCount = 0;
        this.gpsListeners = new CopyOnWriteArraySet();
    }

    public static GpsSatelliteService getInstance() {
        // Creation happens under a lock on a constant string, so concurrent first calls build a
        // single instance.
        synchronized ("MophoGpsSatelliteService") {
            if (instance == null) {
                FileLogger.debug("MophoGpsSatelliteService", "initialized");
                instance = new GpsSatelliteService();
            }
        }
        return instance;
    }

    private void notifyError(String error) {
        FileLogger.error("MophoGpsSatelliteService", "Error occured. " + error);
        Iterator it = this.gpsListeners.iterator();
        while (it.hasNext()) {
            ((GpsListener) it.next()).onGpsError(error);
        }
    }

    /**
     * Returns whether a fix should be forwarded, and updates the caches as a side effect;
     * onLocationChanged calls it only for fixes that already passed the accuracy and has-speed
     * gate.
     */
    private boolean isValidLocation(Location location) {
        FileLogger.debug("MophoGpsSatelliteService", "isValidLocation : Gps Point received. " + location);
        // getSpeed is in metres per second, so 67 is about 150 mph. On the fifth rejection since
        // the counter was reset, both caches are cleared so the next in-range fix is taken as a
        // new reference.
        if (location.getSpeed() > 67.0F) {
            this.invalidSpeedCount++;
            FileLogger.debug("MophoGpsSatelliteService", "isValidLocation : invalidOnRoadSpeedCounter " + this.invalidSpeedCount);
            if (this.invalidSpeedCount > 4) {
                this.driftPoints.clear();
                this.recentLocations.clear();
            }
            return false;
        }
        // With no reference point, the first fix is accepted unconditionally.
        if (this.recentLocations.size() == 0) {
            FileLogger.debug("MophoGpsSatelliteService", "isValidLocation : Cache is empty point is trated as valid.");
            this.recentLocations.add(location);
            return true;
        }
        ArrayList recent = this.recentLocations;
        Location lastLocation = (Location) recent.get(recent.size() - 1);
        // Fixes under 200 ms after the reference are dropped without touching any cache, which
        // also keeps the speed division below away from near-zero intervals.
        if (location.getTime() - lastLocation.getTime() < 200) {
            return false;
        }
        // Distance in miles and elapsed time in hours, giving a speed in mph.
        double distanceMiles = location.distanceTo(lastLocation) * 6.21371E-4d;
        // Example: 500 m in 1000 ms gives 0.3107 miles / 0.000278 hours, about 1118 mph.
        double timeDiffHours = (location.getTime() - lastLocation.getTime()) / 3600000.0d;
        FileLogger.debug("MophoGpsSatelliteService", "isValidLocation : distance : " + distanceMiles);
        FileLogger.debug("MophoGpsSatelliteService", "isValidLocation : timeDiff : " + timeDiffHours);
        double calculatedSpeed = distanceMiles / timeDiffHours;
        FileLogger.debug("MophoGpsSatelliteService", "isValidLocation : calculatedSpeed : " + calculatedSpeed);
        // Jumps at or below 40 mph are accepted without the drift check.
        if (calculatedSpeed > 40.0d) {
            // 2.23694 converts m/s to mph. Example: reported speeds of 10 and 12 m/s average to
            // 24.6 mph; a computed 60 mph exceeds that by more than 20, so the fix counts as
            // drift.
            double avgSpeed = ((location.getSpeed() + lastLocation.getSpeed()) * 2.23694d) / 2.0d;
            FileLogger.debug("MophoGpsSatelliteService", "isValidLocation : avgSpeed : " + avgSpeed);
            if (avgSpeed < calculatedSpeed - 20.0d) {
                // The reference does not move during a drift run, so every drift fix is measured
                // against the last good point. The first five are rejected, and the sixth becomes
                // the new reference.
                if (this.driftPoints.size() < 5) {
                    FileLogger.debug("MophoGpsSatelliteService", "isValidLocation : Found the drift point.");
                    this.driftPoints.add(location);
                    return false;
                }
                FileLogger.debug("MophoGpsSatelliteService", "isValidLocation : 5 drift points in a row. Resetting the ref point.");
                // The cache is reset to just this point, so later fixes are measured against the
                // new location and not against the stale one.
                this.driftPoints.clear();
                this.recentLocations.clear();
                this.recentLocations.add(location);
                return true;
            }
        }
        FileLogger.debug("MophoGpsSatelliteService", "isValidLocation : Found valid point.");
        this.recentLocations.add(location);
        // The oldest entry is trimmed, keeping the three newest.
        if (this.recentLocations.size() > 3) {
            this.recentLocations.remove(0);
        }
        // An accepted point ends any drift run.
        this.driftPoints.clear();
        return true;
    }

    private void sendGpsPoint(Location location) {
        FileLogger.debug("MophoGpsSatelliteService", "sendGpsPoint : Gps Point received. " + location);
        FileLogger.debug("MophoGpsSatelliteService", "sendGpsPoint : sending to " + this.gpsListeners.size() + " listeners.");
        Iterator it = this.gpsListeners.iterator();
        while (it.hasNext()) {
            ((GpsListener) it.next()).onGpsLocation(location);
        }
    }

    /**
     * A null listener is rejected. If the listener is already present and updates are running, it
     * returns false; otherwise it calls startGps, even when updates are already running for other
     * listeners, and returns that result.
     */
    public boolean addGpsListener(GpsListener gpsListener) {
        if (gpsListener == null) {
            return false;
        }
        FileLogger.debug("MophoGpsSatelliteService", "addGpsListener gpsListeners.size() " + this.gpsListeners.size());
        FileLogger.debug("MophoGpsSatelliteService", "addGpsListener isRequestingUpdates " + this.requestingUpdates);
        if (!this.gpsListeners.add(gpsListener) && this.requestingUpdates) {
            return false;
        }
        return startGps();
    }

    /**
     * Returns true only when the listener was present and the set is now empty, in which case GPS
     * is stopped. Removing one of several listeners returns false even though the listener was
     * removed.
     */
    public boolean removeGpsListener(GpsListener gpsListener) {
        FileLogger.debug("MophoGpsSatelliteService", "removeGpsListener listener " + gpsListener);
        if (gpsListener == null) {
            return false;
        }
        FileLogger.debug("MophoGpsSatelliteService", "removeGpsListener gpsListeners.size() " + this.gpsListeners.size());
        if (!this.gpsListeners.remove(gpsListener) || this.gpsListeners.size() != 0) {
            return false;
        }
        stopGps();
        this.requestingUpdates = false;
        return true;
    }

    /**
     * Fetches the LocationManager on first use. When GPS is off (code 2) or fine location
     * permission is missing (code 3), it broadcasts a title, message and error code within the
     * app, clears requestingUpdates and returns false.
     */
    public boolean startGps() {
        FileLogger.info("MophoGpsSatelliteService", "Starting the service");
        if (this.locationManager == null) {
            this.locationManager = (LocationManager) MophoClient.getContext().getSystemService("location");
        }
        boolean gpsEnabled = this.locationManager.isProviderEnabled("gps");
        FileLogger.info("MophoGpsSatelliteService", "getLocation isGPSEnabled " + gpsEnabled);
        if (!gpsEnabled) {
            this.requestingUpdates = false;
            Intent intent = new Intent("com.evvivan.mopho.broadcast");
            intent.putExtra("sse-title", "Check Location Settings");
            intent.putExtra("sse-message", "Please turn on GPS in Location Settings to use this feature");
            intent.putExtra("sse-error-code", 2);
            AppUtils.broadcastToSelf(MophoClient.getContext(), intent);
            return false;
        }
        // Fails unless fine location permission, which the GPS provider needs, is granted (0 means
        // granted).
        if (ContextCompat.checkSelfPermission(MophoClient.getContext(), "android.permission.ACCESS_FINE_LOCATION") != 0) {
            FileLogger.info("MophoGpsSatelliteService", "getLocation requestAllPermissions ");
            Intent permissionIntent = new Intent("com.evvivan.mopho.broadcast");
            permissionIntent.putExtra("sse-title", "Error");
            permissionIntent.putExtra("sse-message", "Location permission denied.");
            permissionIntent.putExtra("sse-error-code", 3);
            AppUtils.broadcastToSelf(MophoClient.getContext(), permissionIntent);
            this.requestingUpdates = false;
            return false;
        }
        FileLogger.info("MophoGpsSatelliteService", "getLocation requestLocationUpdates ");
        // Asks for a fix at most every 1000 ms with a 0 m minimum distance, so fixes arrive even
        // when the device is still.
        this.locationManager.requestLocationUpdates("gps", 1000L, 0.0f, this);
        this.requestingUpdates = true;
        FileLogger.debug("GPS Enabled", "GPS Enabled");
        return true;
    }

    /**
     * Unregisters this listener, drops the manager and clears all filter state and the singleton.
     * Listeners and requestingUpdates are left as they are; removeGpsListener clears the flag
     * itself.
     */
    public void stopGps() {
        FileLogger.info("MophoGpsSatelliteService", "Stop the service");
        LocationManager locationManager = this.locationManager;
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        this.locationManager = null;
        this.recentLocations.clear();
        this.driftPoints.clear();
        this.invalidSpeedCount = 0;
        instance = null;
    }

    @Override
    public void onLocationChanged(Location location) {
        FileLogger.info("MophoGpsSatelliteService", "onLocationChanged location " + location);
        FileLogger.debug("MophoGpsSatelliteService", "onLocationChanged location accuracy " + location.getAccuracy());
        // The provider timestamp is replaced with arrival time, so the 200 ms and elapsed-time
        // checks measure when fixes were received.
        location.setTime(System.currentTimeMillis());
        // Fixes whose accuracy is above AppConstants.speedThresholdKmh, or that carry no speed,
        // are ignored silently.
        if (!(location.getAccuracy() > AppConstants.speedThresholdKmh) && location.hasSpeed()) {
            // A fix that arrives with no listeners shuts GPS down.
            if (this.gpsListeners.size() <= 0) {
                stopGps();
                return;
            }
            if (isValidLocation(location)) {
                this.invalidSpeedCount = 0;
                sendGpsPoint(location);
                return;
            }
            // This matches the fifth over-cap rejection, where isValidLocation has already cleared
            // the caches; listeners get the error and counting starts again.
            if (this.invalidSpeedCount > 4) {
                this.invalidSpeedCount = 0;
                notifyError("TOO_HIGH_SPEED");
            }
        }
    }

    /**
     * Provider and status changes are ignored; a disabled provider is detected only when startGps
     * runs.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle bundle) {
    }
}
