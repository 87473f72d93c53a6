package org.zenrilix.reader;

import j$.util.function.Predicate$_CC;

import java.util.function.Predicate;

import org.zenrilix.notices.CachedNotice;

/**
 * Captures only the string and calls a static method, so it keeps no activity alive.
 */
public final /* synthetic */ class ReaderActivity$$ExternalSyntheticLambda45 implements Predicate {
    public final /* synthetic */ String f$0;

    public /* synthetic */ ReaderActivity$$ExternalSyntheticLambda45(String str) {
        this.f$0 = str;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        // Anything other than a CachedNotice throws ClassCastException.
        return ReaderActivity._lambda$loadCache$51(this.f$0, (CachedNotice) obj);
    }

    @Override // java.util.function.Predicate
    public /* synthetic */ Predicate and(Predicate predicate) {
        return Predicate$_CC.$default$and(this, predicate);
    }

    @Override // java.util.function.Predicate
    public /* synthetic */ Predicate negate() {
        return Predicate$_CC.$default$negate(this);
    }

    @Override // java.util.function.Predicate
    public /* synthetic */ Predicate or(Predicate predicate) {
        return Predicate$_CC.$default$or(this, predicate);
    }
}
