package com.evvivan.smartfleet.ui.fragments.admin.assets.create;

import java.util.function.Predicate;

/**
 * Predicate adapter that delegates to CreateAssetDeviceFragment.hasValue for use in stream
 * filters.
 */
public final class IsPresentPredicate implements Predicate<String> {
    @Override
    public final boolean test(String obj) {
        return CreateAssetDeviceFragment.hasValue(obj);
    }
}
