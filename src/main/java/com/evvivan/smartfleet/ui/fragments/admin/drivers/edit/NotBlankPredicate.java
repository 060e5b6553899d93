/*
 * Passes a value, cast to String, when DriverStateObserver.isNotBlankField accepts it.
 */
package com.evvivan.smartfleet.ui.fragments.admin.drivers.edit;

import java.util.function.Predicate;

public final class NotBlankPredicate implements Predicate {
    @Override
    public final boolean test(Object f) {
        return DriverStateObserver.isNotBlankField((String) f);
    }
}
