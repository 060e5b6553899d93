package com.evvivan.smartfleet.utility;

/**
 * Quick filter of equipment locations by association; sent as its lower-case name.
 */
public enum AssociationFilter {
    ASSOCIATED
}
