/*
 * Returns each trackee's id as stored, with no default, so a trackee without an id yields null.
 */
package com.evvivan.smartfleet.ui.fragments.breadcrumb;

import com.evvivan.smartfleet.dbobjects.Trackee;

import java.util.function.Function;

/**
 * Maps a trackee to its id.
 */
class VehicleIdFunction implements Function<Trackee, String> {
    @Override
    public String apply(Trackee trackee) {
        return trackee.getTrackeeId();
    }
}
