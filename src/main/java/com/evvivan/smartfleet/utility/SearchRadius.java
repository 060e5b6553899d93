package com.evvivan.smartfleet.utility;

/**
 * The search radii of Find It Forward, in the user's distance unit, smallest first. The stored
 * choice (FIF_SEARCH_RADIUS_INDEX, default 1) indexes this array.
 */
public final class SearchRadius {

    public static final int[] RADII = {1, 5, 10, 25};

    private SearchRadius() {
    }
}
