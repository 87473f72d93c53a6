/*
 * Limits automatic portal session recovery. Only one profile in the process may be active at a
 * time, and each profile hash has a next-attempt time and a paused flag in SharedPreferences.
 * acquire claims the slot and moves the next attempt 5 minutes ahead, and finished releases it.
 * success clears the pause and sets a 1-minute gap.
 */
package org.zenrilix.reader;

import android.content.Context;
import android.content.SharedPreferences;

import org.zenrilix.notices.SummaryInput;

public final class PortalSessionCoordinator {
    private static String active = "";

    private PortalSessionCoordinator() {}

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("portal-recovery", Context.MODE_PRIVATE);
    }

    private static String key(String profile) { return SummaryInput.hash(profile); }

    public static synchronized boolean shouldAttempt(Context context, String profile) {
        if (profile == null || !profile.matches("campus:[a-f0-9]{64}") || !active.isEmpty()
                || !new ReaderPreferences(context).isPortalAutoRestoreEnabled()) return false;
        long next = prefs(context).getLong("next:" + key(profile), 0L);
        long now = System.currentTimeMillis();
        // A next time more than 24 hours ahead counts as stale and is allowed. For example, if the
        // clock moves back two days, a stored time 2 days plus 5 minutes ahead no longer blocks
        // attempts.
        return !prefs(context).getBoolean("paused:" + key(profile), false)
                && (now >= next || next - now > 86_400_000L);
    }

    static synchronized boolean acquire(Context context, String profile,
                                        boolean requireEligibility) {
        if (!active.isEmpty() || requireEligibility && !shouldAttempt(context, profile))
            return false;
        active = profile;
        prefs(context).edit().putLong("next:" + key(profile),
                System.currentTimeMillis() + 300_000L).apply();
        return true;
    }

    public static synchronized void finished(String profile) {
        if (active.equals(profile)) active = "";
    }

    static void pause(Context context, String profile) {
        prefs(context).edit().putBoolean("paused:" + key(profile), true).apply();
    }

    static void success(Context context, String profile) {
        prefs(context).edit().remove("paused:" + key(profile))
                .putLong("next:" + key(profile), System.currentTimeMillis() + 60_000L).apply();
    }
}
