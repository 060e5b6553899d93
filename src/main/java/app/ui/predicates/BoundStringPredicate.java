/*
 * Predicate bound to a fixed string that tests each candidate with
 * EditDriverWorkFragment.isSameText against that string; and, negate and or just forward to
 * Predicate's default composition.
 */
package app.ui.predicates;

import com.evvivan.smartfleet.ui.fragments.admin.drivers.edit.EditDriverWorkFragment;

import java.util.function.Predicate;

public final class BoundStringPredicate implements Predicate {
    public final String text;

    public BoundStringPredicate(String text) {
        this.text = text;
    }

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
        // The argument is cast, so a non-String input throws ClassCastException.
        return EditDriverWorkFragment.isSameText(this.text, (String) obj);
    }
}
