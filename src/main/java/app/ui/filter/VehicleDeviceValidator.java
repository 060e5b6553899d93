package app.ui.filter;

import com.evvivan.smartfleet.ui.fragments.admin.vehicles.edit.EditVehicleDeviceFragment;

import java.util.function.Predicate;

/**
 * A stored vehicle tag that is not blank.
 */
public final class VehicleDeviceValidator implements Predicate<String> {
    @Override
    public boolean test(String tag) {
        return EditVehicleDeviceFragment.isNotBlank(tag);
    }
}
