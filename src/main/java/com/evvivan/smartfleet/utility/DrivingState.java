/*
 * Lists the possible driving states; the constants carry no data.
 */
package com.evvivan.smartfleet.utility;

public enum DrivingState {

    IGNITION_OFF,
    ACTIVE,
    IDLING,
    OVER_SPEEDING;
}
