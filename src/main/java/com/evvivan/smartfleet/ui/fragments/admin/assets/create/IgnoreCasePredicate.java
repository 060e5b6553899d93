/*
 * Tests strings for case-insensitive equality with a fixed value. A null argument returns false,
 * while a null fixed value throws.
 */
package com.evvivan.smartfleet.ui.fragments.admin.assets.create;

import java.util.function.Predicate;

public final class IgnoreCasePredicate implements Predicate<String> {
    public final String value;

    public IgnoreCasePredicate(String str) {
        this.value = str;
    }

    @Override
    public final boolean test(String obj) {
        return this.value.equalsIgnoreCase(obj);
    }
}
