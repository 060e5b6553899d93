package com.evvivan.smartfleet.utility;

/**
 * The search radii of {@link SearchRadius} as the settings spinner lists them.
 */
public final class SearchRadiusOptions {

    public static final String[] OPTIONS = new String[SearchRadius.RADII.length];

    static {
        for (int i = 0; i < SearchRadius.RADII.length; i++) {
            OPTIONS[i] = String.valueOf(SearchRadius.RADII[i]);
        }
    }

    private SearchRadiusOptions() {
    }
}
