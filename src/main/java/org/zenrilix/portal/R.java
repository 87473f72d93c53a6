package org.zenrilix.portal;

public final class R {
    private R() {}
}
