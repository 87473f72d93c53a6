package org.zenrilix.reader;

import java.util.concurrent.atomic.AtomicBoolean;

/** Process-wide gate that lets only one lease holder sync at a time. */
public final class SyncGate {
    private static final AtomicBoolean BUSY = new AtomicBoolean();

    private SyncGate() {}

    public static boolean isBusy() { return BUSY.get(); }

    /** Clamps the interval to between 15 minutes and one week. */
    public static int intervalMinutes(int requested) {
        // For example, 5 becomes 15 and 20000 becomes 10080.
        return Math.max(15, Math.min(10080, requested));
    }

    public static Lease tryAcquire(String profile) {
        if (profile == null || profile.trim().isEmpty())
            throw new IllegalArgumentException("Missing profile");
        // Returns null while another lease holds the gate. The profile is only checked, not
        // stored.
        return BUSY.compareAndSet(false, true) ? new Lease() : null;
    }

    public static final class Lease implements AutoCloseable {
        private final AtomicBoolean held = new AtomicBoolean(true);

        private Lease() {}

        @Override
        public void close() {
            // Only the first close releases the gate, so a second close is harmless.
            if (held.compareAndSet(true, false)) BUSY.set(false);
        }
    }
}
