package com.evvivan.smartfleet.ui.fragments.admin.assets.create;

import com.evvivan.smartfleet.dbobjects.Trackee;

import java.util.function.Function;

/**
 * The sort key of a stock vehicle icon: its name as shown in the icon picker.
 */
public class CaseInsensitiveKeyExtractor implements Function<Trackee.VehicleIcon, String> {
    @Override
    public String apply(Trackee.VehicleIcon icon) {
        return icon.getDescription();
    }
}
