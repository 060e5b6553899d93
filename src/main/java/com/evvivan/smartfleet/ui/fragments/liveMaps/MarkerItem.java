/*
 * Wraps one tracked vehicle as a map clustering item. It is placed at the vehicle's current fix
 * or, failing that, its last known location. The title is chosen by a stored preference. Equality
 * combines the position with a content comparison of the vehicle, while the hash combines the
 * vehicle's own hash with the position.
 */
package com.evvivan.smartfleet.ui.fragments.liveMaps;

import com.evvivan.framework.util.AppPreferences;
import com.google.android.gms.maps.model.LatLng;

import java.util.Objects;

import com.google.maps.android.clustering.ClusterItem;

public class MarkerItem implements ClusterItem {
    private LatLng position;
    private final Trackee vehicle;

    /**
     * The position is set only here; if the vehicle has neither a valid fix nor a last known
     * location, it stays null and getPosition returns null.
     */
    MarkerItem(Trackee vehicle) {
        this.vehicle = vehicle;

        // Prefer the current location, fall back to the last known one
        if (vehicle.hasValidFix()) {
            position = new LatLng(vehicle.lat, vehicle.lng);
        } else if (vehicle.hasLastKnownLocation()) {
            position = new LatLng(vehicle.lastKnownLat, vehicle.lastKnownLon);
        }
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    public Float getZIndex() {
        return null;
    }

    @Override
    public String getSnippet() {
        return null;
    }

    public Trackee getVehicle() {
        return vehicle;
    }

    public Trackee getTrackedVehicle() {
        return vehicle;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final MarkerItem that = (MarkerItem) o;
        if (!Objects.equals(position, that.position)) {
            return false;
        }
        // Vehicles are compared with isSameContent, not equals, so two items match when they have
        // the same position and vehicles with the same content.
        return vehicle != null ? vehicle.isSameContent(that.vehicle) : that.vehicle == null;
    }

    @Override
    public String getTitle() {
        AppPreferences appPreferences = AppPreferences.getInstance();
        // A stored value of 1 picks the display name unless the vehicle has no name; any other
        // value, including the default 0, uses trackeeName.
        int titleCode = appPreferences.getInt("LIVE_MAP_INFO_WINDOW_TITLE", 0);

        if (titleCode == 1 && !vehicle.hasNoName()) {
            return vehicle.getDisplayName();
        } else {
            return vehicle.trackeeName;
        }
    }

    @Override
    public int hashCode() {
        int result = vehicle != null ? vehicle.hashCode() : 0;
        // Uses the usual multiply-by-31 combination, so the same vehicle at a different position
        // usually hashes differently.
        result = 31 * result + (position != null ? position.hashCode() : 0);
        return result;
    }
}
