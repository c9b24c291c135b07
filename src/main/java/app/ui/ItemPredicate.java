/*
 * Raw Predicate whose test casts its argument to Outfits.Entity and returns
 * Outfits.PredicateFactory.matchesEntity for it; and, negate and or only forward to Predicate's
 * default methods.
 */
package app.ui;

import java.util.function.Predicate;

public final class ItemPredicate implements Predicate {
    @Override
    public final boolean test(Object value) {
        return Outfits.PredicateFactory.matchesEntity((Outfits.Entity) value);
    }

    public Predicate and(Predicate other) {
        return Predicate.super.and(other);
    }

    public Predicate negate() {
        return Predicate.super.negate();
    }

    public Predicate or(Predicate other) {
        return Predicate.super.or(other);
    }
}
