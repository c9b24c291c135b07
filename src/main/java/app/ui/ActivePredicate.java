package app.ui;

import j$.util.function.Predicate$_CC;

import java.util.function.Predicate;

/**
 * Predicate that applies the Outfits.PredicateFactory component match; only Outfits.Component
 * values are accepted.
 */
public final class ActivePredicate implements Predicate {
    @Override
    public final boolean test(Object value) {
        return Outfits.PredicateFactory.matchesComponent((Outfits.Component) value);
    }

    /**
     * The combinators delegate to desugared default implementations for platforms without them.
     */
    public Predicate and(Predicate other) {
        return Predicate$_CC.$default$and(this, other);
    }

    public Predicate negate() {
        return Predicate$_CC.$default$negate(this);
    }

    public Predicate or(Predicate other) {
        return Predicate$_CC.$default$or(this, other);
    }
}
