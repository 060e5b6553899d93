/*
 * Wraps one tag, fixed at construction, as a Predicate, so filter or stream code can test each
 * string against it through EditVehicleDeviceFragment.isSameIgnoreCase.
 */
package app.ui.filter;

import com.evvivan.smartfleet.ui.fragments.admin.vehicles.edit.EditVehicleDeviceFragment;

import java.util.function.Predicate;

/**
 * A tag equal to the given one, ignoring case.
 */
public final class VehicleDeviceStringPredicate implements Predicate<String> {
    private final String tag;

    public VehicleDeviceStringPredicate(String tag) {
        this.tag = tag;
    }

    @Override
    public boolean test(String other) {
        return EditVehicleDeviceFragment.isSameIgnoreCase(tag, other);
    }
}
