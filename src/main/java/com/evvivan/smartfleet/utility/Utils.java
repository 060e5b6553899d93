package com.evvivan.smartfleet.utility;

/**
 * The app's shared helpers under their other name; every member is {@link AppUtils}'s.
 */
public final class Utils extends AppUtils {

    private Utils() {
    }
}
