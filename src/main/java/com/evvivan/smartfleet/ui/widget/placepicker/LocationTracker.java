/*
 * Feeds fixes from the app's GPS helper into the map's my-location layer and, optionally, into one
 * extra listener. The map calls activate, which stores its callback and registers with
 * GpsRequestHelper; deactivate unregisters. Each onLocation fix is cached for getLastLocation and
 * forwarded to both targets.
 */
package com.evvivan.smartfleet.ui.widget.placepicker;

import android.location.Location;

import app.gps.GpsListener;
import app.gps.GpsRequestHelper;

import com.google.android.gms.location.LocationListener;

import com.google.android.gms.maps.LocationSource;

/**
 * Hook between GpsRequestHelper and the map.
 */

public class LocationTracker implements LocationSource, LocationListener, GpsListener {

    private OnLocationChangedListener mapListener;

    private Location lastLocation;

    private LocationListener externalListener;

    public LocationTracker()
    {}

    LocationTracker(LocationListener listener)
    {
        this.externalListener = listener;
    }

    /**
     * Fixes arrive only through onLocation, so this callback is left empty.
     */
    @Override
    public void onLocationChanged(Location location)
    {
        // do nothing
    }

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener)
    {
        this.mapListener = onLocationChangedListener;
        GpsRequestHelper.getInstance().addListener(this);
    }

    public Location getLastLocation()
    {
        return lastLocation;
    }

    @Override
    public void deactivate()
    {
        // mapListener is kept, so a caller can pass getMapListener back to activate to resume
        // updates.
        GpsRequestHelper.getInstance().removeListener(this);
    }

    public OnLocationChangedListener getMapListener()
    {
        return mapListener;
    }

    @Override
    public void onLocation(Location result)
    {
        this.lastLocation = result;
        if (mapListener != null) {
            mapListener.onLocationChanged(result);
        }

        if (externalListener != null) {
            externalListener.onLocationChanged(result);
        }
    }

    @Override
    public void onError(String error)
    {}
}
