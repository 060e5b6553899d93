package com.evvivan.smartfleet.communication.commTasks.trackee;

import com.evvivan.smartfleet.dbobjects.Trackee;

import java.util.function.Function;

/**
 * Sort key of a trackee list: the trackee's name (empty when it has none).
 */
public class TrackeeNameKeyExtractor implements Function<Trackee, String> {
    @Override
    public String apply(Trackee trackee) {
        return trackee.getTrackeeName() == null ? "" : trackee.getTrackeeName();
    }
}
