package org.zenrilix.reader;

import j$.util.function.Predicate$_CC;

import java.util.function.Predicate;

import org.zenrilix.notices.CachedNotice;

/**
 * Predicate bound to an activity, a string and the keyword rules; test forwards all three together
 * with the notice.
 */
public final /* synthetic */ class ReaderActivity$$ExternalSyntheticLambda43 implements Predicate {
    public final /* synthetic */ ReaderActivity f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ KeywordRules f$2;

    public /* synthetic */ ReaderActivity$$ExternalSyntheticLambda43(ReaderActivity readerActivity, String str, KeywordRules keywordRules) {
        this.f$0 = readerActivity;
        this.f$1 = str;
        this.f$2 = keywordRules;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        // Anything other than a CachedNotice throws ClassCastException.
        return this.f$0._lambda$loadCache$50$org_zenrilix_reader_ReaderActivity(this.f$1, this.f$2, (CachedNotice) obj);
    }

    @Override // java.util.function.Predicate
    public /* synthetic */ Predicate and(Predicate predicate) {
        // and, negate and or compose through the shared defaults, matching standard Predicate
        // composition.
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
