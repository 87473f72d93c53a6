package org.zenrilix.reader;

import j$.util.function.Consumer$_CC;

import java.util.function.Consumer;

/**
 * Keeps a strong reference to the activity for as long as this consumer is held.
 */
public final /* synthetic */ class ReaderActivity$$ExternalSyntheticLambda103 implements Consumer {
    public final /* synthetic */ ReaderActivity f$0;

    public /* synthetic */ ReaderActivity$$ExternalSyntheticLambda103(ReaderActivity readerActivity) {
        this.f$0 = readerActivity;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // Casts to String, so any other type throws ClassCastException; null passes through.
        this.f$0._lambda$renderQuickTags$25$org_zenrilix_reader_ReaderActivity((String) obj);
    }

    @Override // java.util.function.Consumer
    public /* synthetic */ Consumer andThen(Consumer consumer) {
        return Consumer$_CC.$default$andThen(this, consumer);
    }
}
