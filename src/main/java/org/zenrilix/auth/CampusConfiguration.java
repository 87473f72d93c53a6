/*
 * Keeps the chosen school access profile and the connection consent in one private
 * SharedPreferences store, and mirrors them in static flags that decide whether service use is
 * allowed. load runs once per process. It restores the saved profile only when the preset accepts
 * it; otherwise it drops consent and installs the preset profile. A change runs on the main thread
 * in two steps: beginChange marks changing and stops the auth service, then save writes the new
 * profile or abortChange ends the change. If SDK initialization was already attempted in this
 * process, save stores the profile but does not install it, and isConfigured stays false until the
 * app restarts.
 */
package org.zenrilix.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.zenrilix.config.BuptPreset;
import org.zenrilix.config.CampusSite;

/** Durable school access selection. */
public final class CampusConfiguration {
    private static final String STORE = "campus-configuration";
    private static volatile boolean loaded;
    private static volatile boolean changing;
    private static volatile boolean restartRequired;
    private static volatile boolean consent;

    private CampusConfiguration() {
    }

    public static synchronized void load(Context context) {
        if (loaded) return;
        // The flag is set before reading, so a later exception still stops load from running
        // again; synchronized means concurrent callers run the body only once.
        loaded = true;
        // Clearing first means no earlier site state survives into this load.
        CampusSite.clear();
        SharedPreferences prefs = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
        consent = prefs.getBoolean("connection_sdk_consent", false);
        try {
            CampusSite.Profile saved = CampusSite.create(
                    prefs.getString("domain", ""),
                    prefs.getString("vpn_url", ""),
                    prefs.getString("portal_list_url", ""),
                    prefs.getString("login_url", ""));
            // Stored consent belongs to the stored profile, so it is dropped whenever that profile
            // is not the one the preset accepts.
            if (BuptPreset.matches(saved)) CampusSite.install(saved); else consent = false;
        } catch (IllegalArgumentException ignored) {
            // A profile that create rejects also revokes consent.
            consent = false;
        }
        // The preset is installed as a fallback but consent stays false, so connections are still
        // refused until acceptConnectionConsent runs.
        if (!CampusSite.isConfigured()) CampusSite.install(BuptPreset.profile());
    }

    public static boolean isConfigured() {
        // CampusSite may still hold the old profile during a change or a pending restart, yet this
        // reports false in both cases.
        return CampusSite.isConfigured() && !changing && !restartRequired;
    }

    public static boolean hasConsent() { return consent; }

    public static boolean isChanging() { return changing; }

    public static boolean requiresRestart() { return restartRequired; }

    public static boolean isUnchanged(CampusSite.Profile profile) {
        // For example, choosing the school that is already installed again gives true because the
        // scopeIds match, so no change sequence is needed.
        return isConfigured() && profile != null && profile.configured
                && CampusSite.scopeId().equals(profile.scopeId);
    }

    /** Throws unless the configuration is ready and connection consent has been given. */
    public static void requireConnectionAllowed() {
        // Both failures share one check; the message points to a restart when one is pending, and
        // otherwise asks for consent.
        if (!isConfigured() || !consent) throw new IllegalStateException(restartRequired
                ? "校园配置已保存，请关闭应用后重新打开" : "请先同意 VPN 连接服务说明");
    }

    /** Records consent only for the already configured school domain. */
    public static void acceptConnectionConsent(Context context) {
        requireMain();
        if (!isConfigured()) throw new IllegalStateException("服务尚未就绪");
        CampusSite.Profile profile = CampusSite.requireConfigured();
        SharedPreferences prefs = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
        // The installed profile is rewritten together with the consent flag in a single commit, so
        // a later load sees both or neither.
        if (!prefs.edit().putString("domain", profile.domain).putString("vpn_url", profile.vpnUrl)
                .putString("portal_list_url", profile.portalListUrl)
                .putString("login_url", profile.loginUrl)
                .putBoolean("connection_sdk_consent", true).commit()) {
            throw new IllegalStateException("无法保存服务选择");
        }
        // The in-memory flag is updated only after the synchronous commit has succeeded.
        consent = true;
    }

    /** Stops service activity before the configuration is changed. */
    static void beginChange(Context context) {
        requireMain();
        // Rejects nested changes, and any new change once a restart is pending in this process.
        if (changing || restartRequired) throw new IllegalStateException("请完成当前配置操作");
        changing = true;
        // CampusSdk refuses a second initialization attempt, so once one has been made a new
        // profile can only take effect in a new process.
        restartRequired = CampusSdk.wasInitializationAttempted();
        CampusApplication.auth().stopForConfigurationChange();
    }

    /** Saves the new profile; returns whether a restart is needed before it takes effect. */
    static boolean save(Context context, CampusSite.Profile profile, boolean eraseAccounts) {
        requireMain();
        // Requires a prior beginChange and an explicit eraseAccounts of true.
        if (!changing || !eraseAccounts || profile == null || !profile.configured) {
            throw new IllegalStateException("请检查校园配置");
        }
        SharedPreferences prefs = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
        SharedPreferences accounts = accountPreferences(context, profile.scopeId);
        // The new scope's account store is marked non-restorable and user-stopped before the
        // profile is written. If either commit fails, changing stays true, so the caller can retry
        // or call abortChange.
        if (!accounts.edit().putBoolean("restore_allowed", false)
                .putBoolean("user_stopped", true).commit()) {
            throw new IllegalStateException("无法保存校园配置，请重试");
        }
        if (!prefs.edit().putString("domain", profile.domain)
                .putString("vpn_url", profile.vpnUrl).putString("portal_list_url", profile.portalListUrl)
                .putString("login_url", profile.loginUrl).putBoolean("connection_sdk_consent", true)
                .remove("sdk_scope").commit()) {
            throw new IllegalStateException("无法保存校园配置，请重试");
        }
        consent = true;
        // When a restart is required, the new profile stays only on disk and load installs it in
        // the next process.
        if (!restartRequired) {
            CampusSite.install(profile);
            CampusApplication.auth().onConfigurationInstalled();
        }
        // Reached only after both commits succeed; a thrown exception leaves changing set.
        changing = false;
        return restartRequired;
    }

    /**
     * Clears only changing; a restartRequired set by beginChange remains, so isConfigured stays
     * false in this process.
     */
    static void abortChange() { changing = false; }

    static SharedPreferences accountPreferences(Context context, String scopeId) {
        // Each scope gets its own preferences file; scope "a" maps to "campus-account-a".
        return context.getSharedPreferences("campus-account-" + scopeId, Context.MODE_PRIVATE);
    }

    static boolean ownsSdkTicket(Context context, String scope) {
        // Compares against the scope saved by recordSdkTicket; scope must not be null.
        return scope.equals(context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
                .getString("sdk_scope", ""));
    }

    static void recordSdkTicket(Context context, String scope) {
        // Unlike the commits above, apply writes to disk asynchronously, though later reads in
        // this process already see the value.
        context.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit()
                .putString("sdk_scope", scope).apply();
    }

    private static void requireMain() {
        if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("Call from main thread");
    }
}
