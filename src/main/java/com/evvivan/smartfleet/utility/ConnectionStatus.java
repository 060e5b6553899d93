/*
 * Turns status text into a connection state by matching constant names, ignoring case.
 */
package com.evvivan.smartfleet.utility;

public enum ConnectionStatus {
    UNKNOWN, With, Dropped;


    /**
     * Null or unmatched text, including "UNKNOWN" itself, falls through to UNKNOWN.
     */
    public static ConnectionStatus fromText(String status) {
        if (With.name().equalsIgnoreCase(status)) {
            return With;
        }

        if (Dropped.name().equalsIgnoreCase(status)) {
            return Dropped;
        }

        return UNKNOWN;
    }
}
