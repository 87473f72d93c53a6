package org.zenrilix.notices;

public final class R {
    private R() {
    }
}
