package com.evvivan.smartfleet.ui.fragments.breadcrumb;

import com.evvivan.smartfleet.dbobjects.Trackee;

import java.util.Comparator;

/**
 * Tie-break of the trackee lists sorted by name: trackees with the same name in the order of
 * their ids (a trackee without an id first).
 */
class VehicleNameComparator implements Comparator<Trackee> {
    @Override
    public int compare(Trackee lhs, Trackee rhs) {
        String left = lhs.getTrackeeId() == null ? "" : lhs.getTrackeeId();
        String right = rhs.getTrackeeId() == null ? "" : rhs.getTrackeeId();
        return left.compareTo(right);
    }
}
