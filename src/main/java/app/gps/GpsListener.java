/*
 * Callbacks for location updates and error messages; onLocationUnavailable does nothing unless
 * overridden.
 */
package app.gps;

import android.location.Location;

public interface GpsListener {
    public void onLocation(Location location);
    public void onError(String msg);
    default void onLocationUnavailable() {
    }
}
