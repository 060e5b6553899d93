/*
 * Predicate holding one EditDriverWorkFragment, which it passes together with each candidate
 * string to EditDriverWorkFragment.tagExists. The and, negate and or methods forward to
 * Predicate's default composition.
 */
package app.ui.predicates;

import com.evvivan.smartfleet.ui.fragments.admin.drivers.edit.EditDriverWorkFragment;

import java.util.function.Predicate;

public final class TagExistsPredicate implements Predicate {
    public final EditDriverWorkFragment fragment;

    public TagExistsPredicate(EditDriverWorkFragment editDriverWorkFragment) {
        this.fragment = editDriverWorkFragment;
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
        return EditDriverWorkFragment.tagExists(this.fragment, (String) obj);
    }
}
