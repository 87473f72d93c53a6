// Stand-in for the SDK's clipboard isolation config: direction bits (15 = no isolation) and the copy size limit.
package com.garsadex.sdk.sandbox.config;

public class ClipboardConfig extends Config {

    /** Direction bit: clips of other apps may be pasted here. */
    public static final int DIRECTION_IN = 1;
    /** Direction bit: clips of this app may go to other apps. */
    public static final int DIRECTION_OUT = 2;
    /** The direction the parser gives a policy that is off. */
    public static final int DIRECTION_ALL = 15;

    public volatile int direction = DIRECTION_ALL;
    /** The longest text that may go out; 0 means no limit. */
    public volatile int lengthLimit;

    /** Whether this app's clipboard is kept apart from the system's. */
    public boolean isIsolated() {
        return isEnabled() && direction != DIRECTION_ALL;
    }

    @Override
    public String toString() {
        return super.toString() + " {direction=" + direction + ", lengthLimit=" + lengthLimit + '}';
    }
}
