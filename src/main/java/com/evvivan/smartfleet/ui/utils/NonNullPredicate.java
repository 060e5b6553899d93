package com.evvivan.smartfleet.ui.utils;

import java.util.function.Predicate;

/**
 * Keeps the non-null entries of a stream (ProfilePicUtils: the transformations given).
 */
final class NonNullPredicate implements Predicate<Object> {
    @Override
    public boolean test(Object o) {
        return o != null;
    }
}
