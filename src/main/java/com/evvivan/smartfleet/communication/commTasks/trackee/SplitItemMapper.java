package com.evvivan.smartfleet.communication.commTasks.trackee;

import java.util.function.Function;

/**
 * Maps one item of a comma-separated id list, as stored in the preferences, to the id itself.
 */
public class SplitItemMapper implements Function<String, String> {
    @Override
    public String apply(String item) {
        return item.trim();
    }
}
