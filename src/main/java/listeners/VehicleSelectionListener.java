package listeners;

import com.evvivan.smartfleet.dbobjects.Trackee;

/**
 * Receives the vehicle picked in VehicleSearchFragment when a caller handles the selection itself.
 */
public interface VehicleSelectionListener {
    void onVehicleSelected(Trackee vehicle);
}
