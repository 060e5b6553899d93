package app.ui.filter;

import com.evvivan.smartfleet.ui.fragments.admin.vehicles.edit.EditVehicleDeviceFragment;

import java.util.function.Predicate;

/**
 * A stored vehicle tag that holds a value (not blank).
 */
public final class VehicleDeviceMatcher implements Predicate<String> {
    @Override
    public boolean test(String tag) {
        return EditVehicleDeviceFragment.hasValue(tag);
    }
}
