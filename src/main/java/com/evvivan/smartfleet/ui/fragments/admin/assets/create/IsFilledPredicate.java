package com.evvivan.smartfleet.ui.fragments.admin.assets.create;

import java.util.function.Predicate;

/**
 * Predicate adapter that delegates to CreateAssetDeviceFragment.hasText for use in stream
 * filters.
 */
public final class IsFilledPredicate implements Predicate<String> {
    @Override
    public final boolean test(String obj) {
        return CreateAssetDeviceFragment.hasText(obj);
    }
}
