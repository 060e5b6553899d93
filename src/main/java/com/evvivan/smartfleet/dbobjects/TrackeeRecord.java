package com.evvivan.smartfleet.dbobjects;

/**
 * A stored vehicle or asset ({@link Trackee}), under the name that screens use where another
 * Trackee class is in scope.
 */
public interface TrackeeRecord {

    String getTrackeeName();
}
