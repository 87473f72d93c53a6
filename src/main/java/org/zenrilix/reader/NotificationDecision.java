/*
 * Picks the single reason a notice notification is suppressed, or null when every condition allows
 * it.
 */
package org.zenrilix.reader;

final class NotificationDecision {
    /**
     * Checks run in a fixed priority: a notice both blocked and read reports BLOCKED, and an
     * account change overrides everything else.
     */
    static NotificationHistory.Reason suppressed(boolean accountCurrent, boolean present,
            boolean read, boolean blocked, boolean enabled, boolean permitted,
            boolean manager, boolean channel) {
        if (!accountCurrent) return NotificationHistory.Reason.ACCOUNT_CHANGED;
        if (!present) return NotificationHistory.Reason.MISSING;
        if (blocked) return NotificationHistory.Reason.BLOCKED;
        if (read) return NotificationHistory.Reason.ALREADY_READ;
        if (!enabled) return NotificationHistory.Reason.APP_DISABLED;
        if (!permitted) return NotificationHistory.Reason.PERMISSION_DENIED;
        if (!manager) return NotificationHistory.Reason.SYSTEM_DISABLED;
        if (!channel) return NotificationHistory.Reason.CHANNEL_DISABLED;
        return null;
    }
    private NotificationDecision() {
    }
}
