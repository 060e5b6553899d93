/*
 * Stateless predicate that casts each candidate to String and passes it to
 * EditDriverWorkFragment.isFilledVehicle; and, negate and or forward to Predicate's default
 * composition unchanged.
 */
package app.ui.predicates;

import com.evvivan.smartfleet.ui.fragments.admin.drivers.edit.EditDriverWorkFragment;

import java.util.function.Predicate;

public final class VehicleFilledPredicate implements Predicate {
    public Predicate and(Predicate predicate) {
        return Predicate.super.and(predicate);
    }

    public Predicate negate() {
        return Predicate.super.negate();
    }

    public Predicate or(Predicate predicate) {
        return Predicate.super.or(predicate);
    }

    @Override
    public final boolean test(Object obj) {
        return EditDriverWorkFragment.isFilledVehicle((String) obj);
    }
}
