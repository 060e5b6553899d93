/*
 * Callback pair that receives accepted GPS fixes or an error string from the GPS filter.
 */
package app.gps2;

import android.location.Location;

public interface GpsListener {
    void onGpsError(String error);

    void onGpsLocation(Location location);
}
