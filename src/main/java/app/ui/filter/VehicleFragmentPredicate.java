package app.ui.filter;

import com.evvivan.smartfleet.ui.fragments.admin.vehicles.edit.EditVehicleDeviceFragment;

import java.util.function.Predicate;

/**
 * A tag that is among the screen's selected tags (ignoring case).
 */
public final class VehicleFragmentPredicate implements Predicate<String> {
    private final EditVehicleDeviceFragment fragment;

    public VehicleFragmentPredicate(EditVehicleDeviceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean test(String tag) {
        return EditVehicleDeviceFragment.matchesSelectedTag(fragment, tag);
    }
}
