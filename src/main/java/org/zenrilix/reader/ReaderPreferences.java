/*
 * Keeps the reader's durable settings in the private "reader-settings" preferences file. These
 * cover sync toggles and interval, cache limits, per-profile sync outcomes, the portal session
 * profile with its generation counter, and per-owner reminder flags. Every write goes through
 * apply(), which updates the in-memory values at once and writes them to disk later. Profile-keyed
 * reads first check NotificationHistory.validProfile and return 0 or an empty string when it
 * fails. The portal-session methods share one static lock, so a clear and a conditional mark
 * cannot interleave.
 */
package org.zenrilix.reader;

import android.content.Context;
import android.content.SharedPreferences;

import org.zenrilix.config.CampusSite;

/** Durable local settings. */
public final class ReaderPreferences {
    /**
     * Static, so every instance serialises portal-session updates through the same monitor, even
     * though each instance opens the file separately.
     */
    private static final Object SESSION_LOCK = new Object();

    private final Context context;
    private final SharedPreferences prefs;

    public ReaderPreferences(Context context) {
        // Keeping the application context lets the stored context outlive any Activity that built
        // this object.
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences("reader-settings", Context.MODE_PRIVATE);
    }

    public boolean isBackgroundEnabled() { return prefs.getBoolean("background", true); }
    public boolean isRefreshOnOpen() { return prefs.getBoolean("refreshOnOpen", true); }
    public void setRefreshOnOpen(boolean enabled) { prefs.edit().putBoolean("refreshOnOpen", enabled).apply(); }
    public boolean isPortalAutoRestoreEnabled() { return prefs.getBoolean("portalAutoRestore", true); }
    public void setPortalAutoRestoreEnabled(boolean enabled) {
        prefs.edit().putBoolean("portalAutoRestore", enabled).apply();
    }
    public void setBackgroundEnabled(boolean enabled) { prefs.edit().putBoolean("background", enabled).apply(); }
    /**
     * The stored value, or 30 when absent, passes through SyncGate.intervalMinutes on read as well
     * as on write.
     */
    public int getIntervalMinutes() { return SyncGate.intervalMinutes(prefs.getInt("interval", 30)); }
    public void setIntervalMinutes(int minutes) { prefs.edit().putInt("interval", SyncGate.intervalMinutes(minutes)).apply(); }

    public boolean isWifiOnly() { return prefs.getBoolean("wifiOnly", false); }
    public void setWifiOnly(boolean wifiOnly) { prefs.edit().putBoolean("wifiOnly", wifiOnly).apply(); }
    public boolean isNotificationsEnabled() { return prefs.getBoolean("notifications", true); }
    public void setNotificationsEnabled(boolean enabled) { prefs.edit().putBoolean("notifications", enabled).apply(); }

    public int getMaxCachedEntries() { return prefs.getInt("maxEntries", 300); }
    public void setMaxCachedEntries(int value) {
        if (value < 0) throw new IllegalArgumentException("Negative capacity");
        prefs.edit().putInt("maxEntries", value).apply();
    }
    /**
     * The default is 20 MiB: 20 × 1024 × 1024 = 20,971,520 bytes. The setter accepts zero.
     */
    public long getMaxBodyBytes() { return prefs.getLong("maxBodyBytes", 20L * 1024 * 1024); }
    public void setMaxBodyBytes(long value) {
        if (value < 0) throw new IllegalArgumentException("Negative bytes");
        prefs.edit().putLong("maxBodyBytes", value).apply();
    }
    /**
     * The default is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms. The setter accepts -1 as well
     * as any non-negative value and rejects anything lower.
     */
    public long getReadRetentionMs() { return prefs.getLong("readRetentionMs", 24L * 60 * 60 * 1000); }
    public void setReadRetentionMs(long value) {
        if (value < -1) throw new IllegalArgumentException("Invalid age");
        prefs.edit().putLong("readRetentionMs", value).apply();
    }
    /**
     * The default is 40 MiB, which is 41,943,040 bytes.
     */
    public long getImageCacheLimitBytes() { return prefs.getLong("imageCacheLimit", 40L * 1024 * 1024); }
    public void setImageCacheLimitBytes(long value) {
        if (value < 0) throw new IllegalArgumentException("Negative bytes");
        prefs.edit().putLong("imageCacheLimit", value).apply();
    }

    /**
     * These no-argument forms resolve the profile through visibleProfile on every call, so their
     * answer follows profile changes.
     */
    public long getLastAttemptMillis() { return getLastAttemptMillis(visibleProfile()); }
    public String getLastResult() { return getLastResult(visibleProfile()); }

    /**
     * Keys take the form "lastAttempt:<profile>". An invalid profile yields 0 without reading the
     * file.
     */
    public long getLastAttemptMillis(String profile) {
        return NotificationHistory.validProfile(profile)
            ? prefs.getLong("lastAttempt:" + profile, 0L) : 0L;
    }

    public String getLastResult(String profile) {
        return NotificationHistory.validProfile(profile)
            ? prefs.getString("lastResult:" + profile, "") : "";
    }

    public long getLastSuccessfulMillis(String profile) {
        return NotificationHistory.validProfile(profile)
            ? prefs.getLong("lastSuccess:" + profile, 0L) : 0L;
    }
    public long getLastSuccessfulMillis() { return getLastSuccessfulMillis(visibleProfile()); }

    /**
     * Prefers the sync engine's current profile. When that is empty, it falls back to the scoped
     * last-profile entry in the separate "reader-local" file, and then to "local".
     */
    private String visibleProfile() {
        String current = CampusSyncEngine.currentProfile();
        if (!current.isEmpty()) return current;
        return context.getSharedPreferences("reader-local", Context.MODE_PRIVATE)
            .getString(lastProfileKey(), "local");
    }

    /**
     * Including CampusSite.scopeId in the key gives each scope its own remembered profile.
     */
    public static String lastProfileKey() { return "lastProfile:" + CampusSite.scopeId(); }

    /** Stores the time and outcome of the latest sync attempt for the result's profile. */
    void recordResult(CampusSyncEngine.Result result) {
        if (!NotificationHistory.validProfile(result.profile)) return;
        // One timestamp serves both keys, so after a SUCCESS the attempt and success times are
        // equal. A single editor applies the two or three entries together.
        long now = System.currentTimeMillis();
        SharedPreferences.Editor edit = prefs.edit()
            .putLong("lastAttempt:" + result.profile, now)
            .putString("lastResult:" + result.profile, result.status.name());
        if (result.status == CampusSyncEngine.Status.SUCCESS) {
            edit.putLong("lastSuccess:" + result.profile, now);
        }
        edit.apply();
    }

    public String getPortalProfile() { return prefs.getString("portalProfile", ""); }

    public long getPortalGeneration() { return prefs.getLong("portalGeneration", 0L); }

    /**
     * Removing the profile and bumping the generation in one edit under the lock invalidates any
     * pending conditional mark. For example, a caller that read generation 4 before this clear
     * (which makes it 5) then gets false from markPortalSessionIfCurrent.
     */
    public void clearPortalSession() {
        synchronized (SESSION_LOCK) {
            prefs.edit()
                .remove("portalProfile")
                .putLong("portalGeneration", getPortalGeneration() + 1L)
                .apply();
        }
    }

    /**
     * Unconditional: it never consults the generation.
     */
    public void markPortalSession(String profile) {
        synchronized (SESSION_LOCK) {
            prefs.edit().putString("portalProfile", profile).apply();
        }
    }

    /**
     * Compare-and-set under the lock. Because apply() updates memory immediately, the generation
     * read here reflects any clear that finished first. The nested call re-enters the same
     * monitor, which Java allows.
     */
    boolean markPortalSessionIfCurrent(String profile, long expectedGeneration) {
        synchronized (SESSION_LOCK) {
            if (getPortalGeneration() != expectedGeneration) return false;
            markPortalSession(profile);
            return true;
        }
    }

    /** Reminder flags are stored per owner key. */
    boolean hasReminder(String ownerId) { return prefs.getBoolean("reminded:" + ownerId, false); }
    /**
     * clearReminder removes the key rather than storing false, so hasReminder falls back to its
     * default of false.
     */
    void markReminder(String ownerId) { prefs.edit().putBoolean("reminded:" + ownerId, true).apply(); }
    void clearReminder(String ownerId) { prefs.edit().remove("reminded:" + ownerId).apply(); }
}
