package com.evvivan.smartfleet.utility;

/**
 * The waits of the rating prompt (AppRater): after the first setup, after "remind me later",
 * and between periodic prompts.
 */
public final class FilterAdapter {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    public static final long FIRST_PROMPT_DELAY_MILLIS = 7 * DAY_MILLIS;
    public static final long REMINDER_DELAY_MILLIS = 3 * DAY_MILLIS;
    public static final long PERIODIC_DELAY_MILLIS = 30 * DAY_MILLIS;

    private FilterAdapter() {
    }
}
