// Stand-in for the SDK's share restriction config: switch, direction bits and in/out white lists.
package com.garsadex.sdk.sandbox.config;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ShareConfig extends Config {

    /** Direction bit: content may come in from any app. */
    public static final int DIRECTION_IN = 1;
    /** Direction bit: content may go out to any app. */
    public static final int DIRECTION_OUT = 2;

    public volatile int direction;
    public volatile Set<String> shareInWhiteList = Collections.emptySet();
    public volatile Set<String> shareOutWhiteList = Collections.emptySet();

    public void setWhiteLists(Set<String> in, Set<String> out) {
        shareInWhiteList = Collections.unmodifiableSet(new HashSet<>(in));
        shareOutWhiteList = Collections.unmodifiableSet(new HashSet<>(out));
    }

    @Override
    public String toString() {
        return super.toString() + " {direction=" + direction + ", in=" + shareInWhiteList + ", out=" + shareOutWhiteList + '}';
    }
}
