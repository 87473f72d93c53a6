/*
 * Implements the notice reader screen. It lists cached campus-portal and RSS notices from a
 * per-profile local store, shows one notice in a detail WebView, and offers a side drawer with
 * sources, counts, tags and campus access, plus dialogs for filters, tags, reminders and
 * subscriptions. Store work runs on `worker`, portal sync and feed or body fetches on `network`,
 * and thumbnail decoding on `images`. Results come back through `ui`, which checks `generation`,
 * or through `refreshUi`, which checks `refreshSequence` and the profile. Most view-state changes
 * bump `generation` and call showList; showList rebuilds the content view and ends in loadCache,
 * which queries the store and fills `rows`. While the activity is resumed, the `readiness`
 * runnable polls portal reachability each second and drains a deferred portal refresh once nothing
 * else is busy.
 */
package org.zenrilix.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.LruCache;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.zenrilix.auth.CampusApplication;
import org.zenrilix.auth.CampusConfigActivity;
import org.zenrilix.auth.CampusConfiguration;
import org.zenrilix.notices.CachedNotice;
import org.zenrilix.notices.CampusNotice;
import org.zenrilix.notices.CampusNoticeStore;
import org.zenrilix.notices.NoticeKey;
import org.zenrilix.notices.NoticeQuery;
import org.zenrilix.notices.NoticeTag;
import org.zenrilix.portal.CampusPortalParser;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity switches between two content views through setContentView: the list built by
 * showList and the notice page built by showDetail. `detailVisible` records which one is on
 * screen, and many async callbacks check it before touching list views that may no longer be
 * attached.
 */
public class ReaderActivity extends Activity {
    /**
     * ARGB colours. BLUE marks selected or active items and buttons, INK is primary text, and
     * MUTED is secondary text such as dates, counts and hints.
     */
    private static final int BLUE = 0xff245bc4, INK = 0xff19232d, MUTED = 0xff56616f;
    /**
     * Single thread, so store reads and writes run in submission order. For example, a setFlag
     * write queued before a loadCache finishes before that reload queries the store.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Single thread shared by portal refreshes, feed fetches, body refetches and subscription
     * checks, so each waits for the one before it. onDestroy calls shutdownNow, which interrupts
     * the running task.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Two threads for decoding list thumbnails, kept separate so image work does not wait behind
     * store queries on `worker`.
     */
    private final ExecutorService images = Executors.newFixedThreadPool(2);
    /**
     * Main-thread handler used for the one-second readiness poll, the 250 ms search debounce and
     * the delayed process kill after a configuration restart.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private DrawerLayout nativeDrawer;
    private ScrollView drawerScroll;
    private LinearLayout drawerPanel, quickTags;
    /**
     * Incremented on each populateDrawer. The async count callback compares its captured value so
     * that only the latest drawer build receives counts and tag rows.
     */
    private int drawerSequence;
    private EditText searchInput;
    private Toolbar toolbar;
    private ListView list;
    private SwipeRefreshLayout swipeRefresh;
    private TextView heading, laterCount;
    private TextView emptyTitle, emptyHint;
    private Button emptyAction, emptyMore;
    private Button more;
    private ProgressBar syncProgress;
    private NoticeAdapter adapter;
    private final CampusPortalParser parser = new CampusPortalParser();
    /**
     * Backing list for NoticeAdapter, replaced only on the UI thread inside the loadCache
     * callback. Item click handlers index into it directly, so positions at or past its size
     * belong to the footer and are ignored.
     */
    private final List<CachedNotice> rows = new ArrayList<>();
    private final List<Subscription> subscriptions = new ArrayList<>();
    private SharedPreferences preferences;
    /**
     * `source` is either the portal key or `RssParser.source(url)` of a subscription. `profile`
     * selects which per-account store, filters and rules apply. `sourceTitle` labels the toolbar
     * and the drawer selection.
     */
    private String profile, viewMode, source = "campus:portal:notices", sourceTitle = "校内通知";
    /**
     * Kept in step with viewMode by onCreate and setViewMode; it is true only for the card mode.
     */
    private boolean cardStyle;
    private boolean priorityOnly;
    /**
     * Volatile because the image threads read it. It is bumped whenever the list's inputs change,
     * and ui() drops any callback whose captured stamp no longer matches.
     */
    private volatile int generation = 0;
    /**
     * List filter: 0 shows all, 1 unread only, 2 read-later only. These values match both the
     * discovery bar mapping and the three options in the reading menu.
     */
    private int filter = 0;
    /**
     * Number of rows loadCache shows. It grows in steps of 100 (or by the number of rows a sync
     * saved) up to 1000, and is reset to 100 on a source or account change. For example, 250
     * matching rows show 100, then 200, then all 250.
     */
    private int visibleLimit = 100;
    /**
     * Continuation request returned by the last portal sync. When it is null there is no known
     * next page, so refresh(true) refuses and the empty-state "load more" button is hidden.
     */
    private CampusPortalParser.MoreRequest nextPage;
    /**
     * `busy` stays true from the start of refresh until its finally callback runs on the UI
     * thread. It blocks new refreshes, load-more, campus configuration and the portal button.
     */
    private boolean busy = false, detailVisible = false;
    private Dialog previewDialog;
    /**
     * True only while applyAccount synchronously rebuilds the list. refresh, portal login and
     * configuration refuse to start during that window.
     */
    private boolean clearingSession = false;
    /**
     * Persisted per profile under the "recommended:" key. Ranking applies only when it is set
     * together with the unfiltered portal list.
     */
    private boolean recommended = true;
    private boolean preferencesPrompted = false;
    /**
     * Limits refresh-on-open to once. It is cleared after a pause of at least a minute, on account
     * switch and after configuration, and set by every campus refresh.
     */
    private boolean attemptedAutoRefresh = false;
    /**
     * The profile and source of the refresh that is running, so the status text and swipe spinner
     * show progress only while the user views that same profile and source. `lastMessage` is what
     * the drawer status shows otherwise.
     */
    private String refreshingProfile = "", refreshingSource = "", refreshMessage = "", lastMessage = "已缓存的通知可离线阅读。";
    /**
     * Value from the previous readiness poll, used to react only when reachability changes rather
     * than on every tick.
     */
    private boolean resumed = false, lastAccessReady = false;
    /**
     * `portalVerified` feeds the drawer status line and is set by a successful sync or its
     * progress callback. `portalPrompted` limits the automatic portal login to once per resume
     * period.
     */
    private boolean portalVerified = false, portalPrompted = false;
    /**
     * Set just before PortalLoginActivity is launched and cleared when its result arrives. It
     * prevents a second launch and suppresses auto refresh and tunnel reconnects in the meantime.
     */
    private boolean portalLoginInFlight;
    private final DeferredPortalRefresh deferredPortalRefresh = new DeferredPortalRefresh();
    /**
     * Polls portal reachability each second while the activity is resumed. On a false-to-true
     * change it re-applies the account and reloads the list; on true-to-false it clears the
     * verified flag and tells the user the cache remains readable.
     */
    private final Runnable readiness = new Runnable() {
        @Override public void run() {
            if (!resumed) return;
            boolean ready = PortalAccess.isReady(ReaderActivity.this);
            if (ready && !lastAccessReady) {
                applyAccount();
                if (!detailVisible) loadCache();
            }
            if (!ready && lastAccessReady) {
                portalVerified = false;
                message("当前网络暂时无法访问门户，缓存仍可阅读。");
            }
            lastAccessReady = ready;
            updateConnectionStatus();
            // A deferred refresh is tried on every tick while the portal is reachable, so a
            // request queued during a busy period starts soon after it ends.
            if (ready) drainPortalRefresh();
            // Self-reposting. onResume removes the runnable before posting it, so only one chain
            // runs; onPause and onDestroy stop it.
            mainHandler.postDelayed(this, 1000);
        }
    };
    /**
     * Empty means no topic. The topic is filtered in memory after the store query in loadCache,
     * not inside NoticeQuery, so counts for topic views come from the filtered list.
     */
    private String selectedTopic = "";
    private ReaderFilterState libraryFilter;
    private KeywordRules keywordRules;
    /**
     * The three maps are keyed by notice key, rebuilt for the visible rows on each loadCache, and
     * read by noticeRow; summarySnippets is also cleared on account change.
     */
    private final Map<NoticeKey, String> summarySnippets = new HashMap<>();
    private final Map<NoticeKey, String> recommendationReasons = new HashMap<>();
    private final Map<NoticeKey, String> topicLabels = new HashMap<>();
    /**
     * Set by showList so that the first loadCache result after a rebuild restores the saved scroll
     * position instead of jumping to the top.
     */
    private boolean restoreListPending;
    private int savedListPosition, savedListTop;
    /**
     * `savedListScope` is the scope captured with the saved position and `listScope` the scope of
     * the rows now shown. Position is restored only when the new load has the same scope.
     */
    private String savedListScope = "", listScope = "";
    /**
     * Held from opening campus configuration until its result or onDestroy. A null from
     * SyncGate.tryAcquire is treated as a background refresh in progress, and the screen is not
     * opened.
     */
    private SyncGate.Lease configurationLease;
    private boolean summaryReceiverRegistered;
    /**
     * Registered only between onResume and onPause. When summaries change, it reloads the list so
     * new snippets appear, unless a notice page is open.
     */
    private final BroadcastReceiver summaryUpdates = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (resumed && !detailVisible) loadCache();
        }
    };
    /**
     * Request codes for startActivityForResult: AUTH is handled in onActivityResult, CONFIG for
     * campus configuration, PORTAL for portal login.
     */
    private static final int AUTH = 100, CONFIG = 101, PORTAL = 102;
    /**
     * Capacity is counted in bytes: 4 × 1024 × 1024 = 4,194,304. Since sizeOf returns the byte
     * count, a 500×500 ARGB_8888 bitmap (1,000,000 bytes) takes about a quarter, so about four
     * such thumbnails fit before eviction.
     */
    private final LruCache<String, android.graphics.Bitmap> thumbnails =
            new LruCache<String, android.graphics.Bitmap>(4 * 1024 * 1024) {
                @Override protected int sizeOf(String key, android.graphics.Bitmap value) {
                    return value.getByteCount();
                }
            };
    /**
     * Current debounce runnable from the search box. It is cancelled when the list is rebuilt, a
     * notice is opened or the activity is destroyed, so a stale query never overwrites the filter.
     */
    private Runnable pendingSearch;
    /**
     * Notice to open once the list is built, set from a reminder intent and consumed by
     * openPendingNotice.
     */
    private NoticeKey pendingOpenKey;
    private long matchingCount;
    private WebView detailWeb;
    private TextView status;
    private Button refresh;
    /**
     * Incremented at each refresh start and on account or configuration switch. refreshUi runs a
     * callback only while this still equals the value captured when that refresh started.
     */
    private long refreshSequence;
    /**
     * Elapsed-realtime timestamp of the last pause. Resuming 60,000 ms or more later re-arms auto
     * refresh and the automatic portal prompt.
     */
    private long pausedAt;
    /**
     * Bumped in onPause and onDestroy. The cancel suppliers in refetchBody and imageData capture
     * it, so fetches begun before a pause report cancelled.
     */
    private volatile long foregroundRequestGeneration;
    private TextView allCount, priorityCount;

    /**
     * Redirects to login when no account exists. Otherwise it restores view preferences, profile,
     * filters and rules, starts notification and refresh scheduling, and builds the list.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // finish() with an early return leaves `preferences` null, which is why onResume checks it
        // before doing anything.
        if (PortalAccess.account(this).isEmpty()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        getWindow().setStatusBarColor(0xffffffff);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        preferences = getSharedPreferences("reader-local", MODE_PRIVATE);
        // Falls back to the older boolean key: true maps to "magazine" and false to "list", so a
        // stored card-style flag alone never selects "card".
        viewMode = preferences.getString("reader-view-mode", preferences.getBoolean("reader-card-style", true) ? "magazine" : "list");
        cardStyle = "card".equals(viewMode);
        profile = PortalAccess.currentProfile(this);
        // Used when the account has no current profile: the last profile saved in preferences,
        // otherwise "local".
        if (profile.isEmpty()) profile = preferences.getString(ReaderPreferences.lastProfileKey(), "local");
        recommended = preferences.getBoolean("recommended:" + profile, true);
        libraryFilter = ReaderFilterState.load(preferences, profile);
        keywordRules = KeywordRules.load(this, profile);
        ReaderNotifications.initialize(this);
        RefreshScheduler.schedule(this);
        loadSubscriptions();

        // Order matters. The notification's filter must be set before showList builds the first
        // list, and the pending notice opens after it, so the detail page replaces the list.
        acceptNotification(getIntent());
        showList();
        openPendingNotice();
    }

    @Override protected void onResume() {
        super.onResume();
        // Guards the case where onCreate redirected to login and returned before `preferences` was
        // set.
        if (isFinishing() || preferences == null) return;
        // The dialog cannot be cancelled, and the method returns before any polling or loading
        // starts, so the only way forward is closing the app.
        if (CampusConfiguration.requiresRestart()) {
            new AlertDialog.Builder(this)
                    .setTitle("配置已保存")
                    .setMessage("请关闭并重新打开应用，使新的校园配置生效。")
                    .setCancelable(false)
                    .setPositiveButton("关闭应用", (dialog, which) -> closeForConfiguration())
                    .show();
            return;
        }
        // A pause of at least a minute counts as a new session: auto refresh on open and the
        // automatic portal prompt may run again.
        if (pausedAt > 0 && SystemClock.elapsedRealtime() - pausedAt >= 60_000L) {
            attemptedAutoRefresh = false;
            portalPrompted = false;
        }
        resumed = true;
        // Removing before posting keeps a single readiness chain even when onResume runs twice
        // without an onPause in between.
        mainHandler.removeCallbacks(readiness);
        mainHandler.post(readiness);
        // The flag prevents double registration and pairs with the unregister in onPause and
        // onDestroy. From Android 13, RECEIVER_NOT_EXPORTED keeps the receiver to in-app
        // broadcasts.
        if (!summaryReceiverRegistered) {
            IntentFilter filter = new IntentFilter(AiAutoSummaries.ACTION_UPDATED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(summaryUpdates, filter, Context.RECEIVER_NOT_EXPORTED);
            else registerReceiver(summaryUpdates, filter);
            summaryReceiverRegistered = true;
        }
        AiAutoSummaries.kick(this);
        applyAccount();
        // Onboarding is shown at most once per activity instance, and only for campus profiles
        // that have not finished it. The method returns so no list load happens behind the
        // interests screen.
        if (!preferencesPrompted && profile.startsWith("campus:")
                && !PreferenceProfile.isOnboardingDone(this, profile)) {
            preferencesPrompted = true;
            startActivity(new Intent(this, InterestsActivity.class).putExtra("profile", profile));
            return;
        }
        // Keyword rules may have been edited in another screen. Comparing fingerprints detects
        // that without comparing rule contents.
        KeywordRules currentRules = KeywordRules.load(this, profile);
        boolean changed = !currentRules.fingerprint().equals(keywordRules.fingerprint());
        keywordRules = currentRules;
        // On a rule change, the list position is reset and the list rebuilt; returning avoids a
        // second loadCache, since showList already ends in one. While a notice is open, only the
        // generation bump takes effect.
        if (changed) { generation++; savedListPosition = savedListTop = 0; if (!detailVisible) { showList(); return; } }
        if (!detailVisible) loadCache();
    }

    @Override protected void onPause() {
        // Cancels any foreground body or image fetch started before this pause through their
        // captured request generation.
        foregroundRequestGeneration++;
        pausedAt = SystemClock.elapsedRealtime(); resumed = false;
        mainHandler.removeCallbacks(readiness);
        // Unregistered here so that summary broadcasts arriving while paused do not trigger
        // reloads.
        if (summaryReceiverRegistered) { unregisterReceiver(summaryUpdates); summaryReceiverRegistered = false; }
        closePreview();
        super.onPause();
    }

    /**
     * Does nothing when there is no account or the current profile is unchanged. Otherwise it
     * resets every per-profile field to the portal defaults and rebuilds the list for the new
     * profile.
     */
    private void applyAccount() {
        String account = PortalAccess.account(this);
        if (account == null || account.trim().isEmpty()) return;
        String next = PortalAccess.currentProfile(this);
        if (next.equals(profile)) return;
        closePreview();
        summarySnippets.clear();
        recommendationReasons.clear();
        selectedTopic = "";
        preferencesPrompted = false;
        profile = next;
        keywordRules = KeywordRules.load(this, profile);
        recommended = preferences.getBoolean("recommended:" + profile, true);
        priorityOnly = false;
        source = "campus:portal:notices";
        sourceTitle = "校内通知";
        filter = 0;
        visibleLimit = 100;
        // Persisting the profile lets onCreate and the CONFIG result fall back to it when
        // PortalAccess reports none.
        preferences.edit().putString(ReaderPreferences.lastProfileKey(), profile).apply();
        libraryFilter = ReaderFilterState.load(preferences, profile);
        // Bumping both counters drops every pending ui and refreshUi callback from the old
        // profile. That includes the finally block of a refresh still running, which is why `busy`
        // can be cleared right here.
        generation++;
        refreshSequence++;
        busy = false;
        refreshingProfile = refreshingSource = refreshMessage = "";
        nextPage = null;
        rows.clear();
        detailVisible = false;
        attemptedAutoRefresh = false;
        portalVerified = false;
        portalPrompted = false;
        // Only the synchronous part of showList sees this flag; the loadCache it starts finishes
        // later, after the flag is cleared.
        clearingSession = true;
        showList();
        clearingSession = false;
        updateConnectionStatus();
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code == PORTAL) {
            // Cleared before anything else so that a retry is possible whatever the result.
            portalLoginInFlight = false;
            // The returned profile is checked against the current one inside
            // refreshAfterPortalLogin.
            if (result == RESULT_OK && data != null) refreshAfterPortalLogin(data.getStringExtra("portal_profile"));
            else message("门户恢复未完成，缓存可继续阅读；可从侧栏重新登录。");
            return;
        }
        if (code == CONFIG) {
            // The lease is released whatever the result, so background syncs can take the gate
            // again once configuration closes.
            if (configurationLease != null) {
                configurationLease.close();
                configurationLease = null;
            }
            // Result code 1: the configuration needs a restart of the app.
            if (result == CampusConfigActivity.RESULT_RESTART_REQUIRED) {
                closeForConfiguration();
                return;
            }
            RefreshScheduler.schedule(this);
            // On success, notifications and the portal session are cleared, the profile is reread
            // from preferences, both counters are bumped and the list rebuilt, and then the login
            // screen opens for the new configuration.
            if (result == RESULT_OK) {
                ReaderNotifications.clearAll(this);
                new ReaderPreferences(this).clearPortalSession();
                profile = preferences.getString(ReaderPreferences.lastProfileKey(), "local");
                libraryFilter = ReaderFilterState.load(preferences, profile);
                keywordRules = KeywordRules.load(this, profile);
                generation++;
                refreshSequence++;
                nextPage = null;
                rows.clear();
                portalVerified = false;
                portalPrompted = false;
                attemptedAutoRefresh = false;
                showList();
                connect();
            }
            return;
        }
        // Only a successful AUTH result with a non-blank account proceeds. It resets to the portal
        // list, applies the account and starts a refresh.
        if (code != AUTH || result != RESULT_OK) return;
        String account = PortalAccess.account(this);
        if (account == null || account.trim().isEmpty()) return;
        source = "campus:portal:notices";
        sourceTitle = "校内通知";
        priorityOnly = false;
        filter = 0;
        applyAccount();
        showList();
        // If applyAccount left the session-clearing window open, the refresh is skipped.
        if (!clearingSession) refresh(false);
    }

    /**
     * Launches login without a result; state changes come back through onResume and the readiness
     * poll.
     */
    private void connect() { startActivity(new Intent(this, LoginActivity.class)); }

    private void openCampusConfiguration() {
        // A held lease means the configuration screen is already open.
        if (configurationLease != null) return;
        // Configuration is refused while a refresh runs or an account switch is in progress.
        if (busy || clearingSession) {
            message("请等待当前刷新或登录处理完成后再配置。");
            return;
        }
        // The lease key is "configuration". A null lease means the gate is held elsewhere,
        // reported to the user as a background refresh.
        configurationLease = SyncGate.tryAcquire("configuration");
        if (configurationLease == null) {
            message("后台正在刷新，请稍后再配置。");
            return;
        }
        startActivityForResult(new Intent(this, CampusConfigActivity.class), CONFIG);
    }

    /**
     * Cancels scheduled refreshes and notifications, finishes every activity in the task, then
     * kills the process after 150 ms so the next launch starts with the new campus configuration.
     */
    private void closeForConfiguration() {
        RefreshScheduler.cancel(this);
        ReaderNotifications.clearAll(this);
        finishAffinity();
        mainHandler.postDelayed(() -> Process.killProcess(Process.myPid()), 150);
    }

    @Override protected void onNewIntent(Intent intent) {
        // setIntent makes getIntent return this newest intent. The list is rebuilt so filters
        // taken from the notification apply, then any pending notice opens.
        super.onNewIntent(intent); setIntent(intent); acceptNotification(intent); showList(); openPendingNotice();
    }

    private void acceptNotification(Intent intent) {
        // Intents for another profile, or with no profile extra, are ignored completely, including
        // their reminder key and unread filter.
        if (intent == null || !profile.equals(intent.getStringExtra("campus_profile"))) return;
        if (intent.hasExtra("reminder_source") && intent.hasExtra("reminder_id")) {
            // A malformed reminder source or id only skips opening a notice; the unread filter
            // below still applies.
            try {
                pendingOpenKey = CampusNoticeStore.summaryKey(intent.getStringExtra("reminder_source"),
                        intent.getStringExtra("reminder_id"));
            } catch (RuntimeException ignored) { }
        }
        // A notification about unread notices switches to the portal list with the unread filter
        // (filter 1), optionally priority-only, and clears any saved search and tags so the
        // notified items are not hidden.
        if (intent.getBooleanExtra("campus_unread", false)) {
            source = "campus:portal:notices";
            priorityOnly = intent.getBooleanExtra("campus_priority", false);
            sourceTitle = priorityOnly ? "重点关注" : "校内通知";
            filter = 1;
            libraryFilter = new ReaderFilterState();
            libraryFilter.save(preferences, profile);
        }
    }

    private void openPendingNotice() {
        NoticeKey key = pendingOpenKey;
        if (key == null) return;
        // Cleared before opening so a later rebuild or new intent does not open the same notice
        // again.
        pendingOpenKey = null;
        openNotice(key);
    }

    private void rememberListPosition() {
        // Skipped while a notice is open, since the list is no longer on screen and its reading
        // would overwrite the position saved before the detail opened.
        if (list == null || detailVisible) return;
        savedListScope = listScope;
        // Stores the first visible row and its pixel offset. For example, row 12 scrolled up by 40
        // px is saved as position 12, top -40, and restored with setSelectionFromTop.
        savedListPosition = list.getFirstVisiblePosition();
        View first = list.getChildAt(0);
        savedListTop = first == null ? 0 : first.getTop();
    }

    /**
     * Joins every input that decides the list contents into one string. loadCache compares the
     * scope captured when its query started with the current one to drop stale results, and scroll
     * restore uses it to decide whether the saved position still applies.
     */
    private String scope() {
        return profile + "|" + source + "|" + priorityOnly + "|" + recommended + "|"
                + selectedTopic + "|" + keywordRules.fingerprint() + "|" + filter + "|"
                + libraryFilter.search + "|" + libraryFilter.include + "|"
                + libraryFilter.exclude + "|" + libraryFilter.tags;
    }

    /**
     * Rebuilds the whole list screen from scratch on every call: toolbar, discovery bar, search
     * row, list, empty view, pull-to-refresh and drawer. It ends with loadCache, which fills the
     * rows.
     */
    protected void showList() {
        // Must run first, while the old list is still attached, so the rebuilt list can return to
        // the same position.
        rememberListPosition();
        detailVisible = false;
        // The WebView of a closed notice is destroyed here because setContentView below drops the
        // detail layout.
        if (detailWeb != null) { detailWeb.destroy(); detailWeb = null; }
        // Without this, a debounced query typed just before the rebuild would fire against the new
        // list.
        if (pendingSearch != null) mainHandler.removeCallbacks(pendingSearch);
        setContentView(R.layout.reader_activity_reader);
        nativeDrawer = findViewById(R.id.reader_drawer_layout);
        toolbar = findViewById(R.id.reader_toolbar);
        toolbar.setTitle("campus:portal:notices".equals(source)
                ? "北邮人信息" : sourceTitle);
        toolbar.setTitleTextColor(INK);
        toolbar.setNavigationIcon(ReaderUi.icon(this, "menu", INK));
        toolbar.setNavigationContentDescription("打开导航");
        toolbar.setNavigationOnClickListener(v -> showSources());
        toolbar.getMenu().clear();
        // Item ids 1, 2 and 3 map in the click listener below to the reading menu, the search
        // toggle and mark-all-read.
        toolbar.getMenu().add(0, 1, 0, "阅读选项")
                .setIcon(ReaderUi.icon(this, "eye", INK)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        toolbar.getMenu().add(0, 2, 1, "搜索通知")
                .setIcon(ReaderUi.icon(this, "search", INK)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        toolbar.getMenu().add(0, 3, 2, "标为已读")
                .setIcon(ReaderUi.icon(this, "check", INK)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == 1) showReadingMenu(toolbar);
            else if (item.getItemId() == 2) toggleSearch();
            else markDisplayedRead();
            return true;
        });

        FrameLayout mainContent = findViewById(R.id.reader_main_content);
        LinearLayout panel = column();
        panel.setBackgroundColor(0xffffffff);
        mainContent.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The discovery bar and quick tags exist only for the portal source. The selected label is
        // taken from filter first, then from `recommended`.
        if ("campus:portal:notices".equals(source)) {
            String selected = filter == 2 ? "稍后读" : filter == 1 ? "未读"
                    : recommended ? "为你推荐" : "最新";
            panel.addView(ReaderDiscoveryBar.create(this,
                    java.util.Arrays.asList("为你推荐", "最新", "未读", "稍后读"),
                    selected, this::onDiscoveryFilterSelected));
            panel.addView(quickTags = column());
            // Rendered once with no tags so the bar appears immediately; loadCache renders it
            // again after its query.
            renderQuickTags(Collections.emptyList());
        } else {
            quickTags = null;
        }
        LinearLayout search = row();
        search.setPadding(dp(16), 0, dp(8), 0);
        search.setBackgroundColor(0xffffffff);
        searchInput = new EditText(this);
        searchInput.setSingleLine(true); searchInput.setTextSize(16);
        searchInput.setHint("搜索标题及缓存正文");
        searchInput.setTextColor(INK);
        searchInput.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        // The search box caps input at 256 characters.
        searchInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(256)});
        // Text is set before the watcher is attached, so restoring the saved search does not
        // trigger a new query.
        searchInput.setText(libraryFilter.search);
        search.addView(searchInput, new LinearLayout.LayoutParams(0, dp(48), 1));
        // Clearing the text goes through the watcher, so after the debounce an empty search is
        // saved and the list reloads.
        search.addView(icon("close", "清空并收起搜索", v -> {
            searchInput.setText("");
            search.setVisibility(View.GONE);
            hideKeyboard();
        }), new LinearLayout.LayoutParams(dp(48), dp(48)));
        // The search row stays visible on rebuild only while a search is active.
        search.setVisibility(libraryFilter.search.isEmpty() ? View.GONE : View.VISIBLE);
        panel.addView(search);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (pendingSearch != null) mainHandler.removeCallbacks(pendingSearch);
                String query = s.toString().trim();
                // Debounce typing before re-querying the cache.
                pendingSearch = () -> {
                    // The trimmed query is saved per profile and the scroll position reset, so
                    // results start at the top.
                    libraryFilter.search = query;
                    libraryFilter.save(preferences, profile); generation++;
                    savedListPosition = savedListTop = 0; loadCache();
                };
                mainHandler.postDelayed(pendingSearch, 250);
            }
            @Override public void afterTextChanged(Editable s) { }
        });
        // The IME action only hides the keyboard; the query is already applied by the debounce.
        searchInput.setOnEditorActionListener((v, action, event) -> {
            hideKeyboard(); return true; });

        list = new ListView(this);
        list.setBackgroundColor(0xffffffff);
        list.setClipToPadding(false);
        list.setDivider(new android.graphics.drawable.ColorDrawable(0xffdce2e8));
        list.setDividerHeight(dp(1));
        list.setSelector(new android.graphics.drawable.ColorDrawable(0xffedf3fb));
        LinearLayout loadMore = column(); loadMore.setPadding(dp(16), dp(12), dp(16), dp(12));
        heading = text("", 12, MUTED); heading.setGravity(Gravity.CENTER); loadMore.addView(heading);
        more = button("加载更多", v -> loadMoreNotices());
        loadMore.addView(more, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        // The footer is not selectable, and its position equals rows.size(), which the click
        // handlers exclude.
        list.addFooterView(loadMore, null, false);
        adapter = new NoticeAdapter(); list.setAdapter(adapter);
        // Set before loading so the first result's scope check and scroll restore compare against
        // this list.
        listScope = scope();
        LinearLayout empty = column();
        empty.setGravity(Gravity.CENTER); empty.setPadding(dp(28), dp(24), dp(28), dp(24));
        emptyTitle = text("", 20, INK); emptyTitle.setGravity(Gravity.CENTER);
        empty.addView(emptyTitle);
        emptyHint = text("", 14, MUTED); emptyHint.setGravity(Gravity.CENTER);
        emptyHint.setPadding(0, dp(12), 0, dp(18));
        empty.addView(emptyHint);
        emptyAction = button("", null);
        empty.addView(emptyAction, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)));
        emptyMore = button("加载更多", v -> loadMoreNotices());
        empty.addView(emptyMore, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)));
        FrameLayout content = new FrameLayout(this);
        content.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        content.addView(empty, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The empty view shows whenever the adapter has no rows, including while the first load is
        // pending.
        list.setEmptyView(empty);
        swipeRefresh = new SwipeRefreshLayout(this);
        swipeRefresh.setColorSchemeColors(BLUE);
        swipeRefresh.addView(content);
        // Pull-to-refresh starts only when the list itself is scrolled to the top, since the list
        // sits inside a FrameLayout the layout cannot inspect on its own.
        swipeRefresh.setOnChildScrollUpCallback((parent, child) ->
                list.canScrollVertically(-1));
        // While a refresh runs, a pull just keeps the spinner showing instead of starting a second
        // refresh.
        swipeRefresh.setOnRefreshListener(() -> {
            if (!busy) { refresh(false); updateBusy(); }
            else swipeRefresh.setRefreshing(true);
        });
        panel.addView(swipeRefresh, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Position is saved before the async lookup so that returning from the notice lands on
            // the same row.
            if (position < rows.size()) { rememberListPosition(); openNotice(rows.get(position).content.key); }
        });
        // A long press opens the preview sheet, which does not mark the notice read; footer
        // positions are not consumed.
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            if (position >= rows.size()) return false;
            showPreview(rows.get(position)); return true;
        });

        View drawerContent = findViewById(R.id.reader_drawer_content);
        // Uses the layout's drawer content as the scroll container when it is a ScrollView,
        // otherwise wraps a new one inside it.
        if (drawerContent instanceof ScrollView) {
            drawerScroll = (ScrollView) drawerContent;
        } else {
            drawerScroll = new ScrollView(this);
            ((ViewGroup) drawerContent).addView(drawerScroll);
        }
        drawerPanel = column(); drawerPanel.setBackgroundColor(0xffffffff);
        drawerScroll.addView(drawerPanel);
        populateDrawer();
        // The drawer is repopulated each time it opens so counts and status are current, and the
        // keyboard is hidden as soon as it starts sliding.
        nativeDrawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override public void onDrawerOpened(View drawerView) {
                hideKeyboard(); populateDrawer();
            }
            @Override public void onDrawerSlide(View drawerView, float slideOffset) {
                if (slideOffset > 0) hideKeyboard();
            }
        });
        refresh = null;
        syncProgress = null;
        // The next loadCache callback then restores the saved scroll position if the scope
        // matches.
        restoreListPending = true;
        updateBusy();
        updateConnectionStatus();
        loadCache();
    }

    /**
     * Maps the discovery label to state. For example, "未读" gives recommended false and filter 1,
     * while "为你推荐" gives recommended true and filter 0. The recommended choice is persisted per
     * profile before the list is rebuilt.
     */
    private void onDiscoveryFilterSelected(String mode) {
        recommended = mode.equals("为你推荐");
        filter = mode.equals("稍后读") ? 2 : mode.equals("未读") ? 1 : 0;
        priorityOnly = false;
        preferences.edit().putBoolean("recommended:" + profile, recommended).apply();
        generation++;
        showList();
    }

    private ImageButton icon(String name, String description, View.OnClickListener listener) {
        return ReaderUi.iconButton(this, name, description, listener);
    }

    /**
     * Hides the soft keyboard for the whole window, whichever view has focus.
     */
    private void hideKeyboard() {
        InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        input.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Toggles the search row (the parent of the input). Showing it focuses the input and asks for
     * the keyboard; hiding it leaves the saved query as it is.
     */
    private void toggleSearch() {
        if (searchInput == null) return;
        View container = (View) searchInput.getParent();
        if (container.getVisibility() == View.VISIBLE) {
            container.setVisibility(View.GONE);
            hideKeyboard();
            return;
        }
        container.setVisibility(View.VISIBLE);
        searchInput.requestFocus();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
    }

    private void setCardStyle(boolean card) { setViewMode(card ? "card" : "list"); }

    /**
     * Writes both the mode and the older boolean key so the two stay consistent, then rebuilds the
     * list with the new row layouts.
     */
    private void setViewMode(String mode) {
        viewMode = mode;
        cardStyle = "card".equals(mode);
        preferences.edit().putString("reader-view-mode", mode)
                .putBoolean("reader-card-style", cardStyle).apply();
        showList();
    }

    /**
     * Clears the topic, search and tags but leaves `filter` alone; callers that want a full reset
     * set filter to 0 first.
     */
    private void clearFilters() {
        selectedTopic = "";
        libraryFilter = new ReaderFilterState();
        libraryFilter.save(preferences, profile);
        generation++; showList();
    }

    /**
     * Chooses the empty-list title, hint and buttons. The checks go in priority order: unreadable
     * keyword rules, then missing campus configuration for the portal, then the normal empty
     * cases.
     */
    private void updateEmptyState() {
        if (emptyTitle == null) return;
        // Counts as filtered when any search, include, exclude or tag filter is active, or the
        // unread or later filter is selected.
        boolean filtered = libraryFilter.active() || filter != 0;
        if (keywordRules.loadFailed) {
            emptyTitle.setText("关键词规则暂时无法读取");
            emptyHint.setText("列表已暂停显示，缓存和阅读状态仍保留。可在关键词规则中重试读取或恢复上一版。");
            emptyAction.setText("检查关键词规则");
            emptyAction.setEnabled(true); emptyAction.setAlpha(1f);
            emptyAction.setOnClickListener(v -> openKeywordRules());
            emptyMore.setVisibility(View.GONE);
            return;
        }
        if ("campus:portal:notices".equals(source) && !CampusConfiguration.isConfigured()) {
            emptyTitle.setText("先配置校园访问");
            emptyHint.setText("填写校园入口和门户地址后，依次完成校园认证与信息门户登录。");
            emptyAction.setText("校园配置");
            emptyAction.setEnabled(true); emptyAction.setAlpha(1f);
            emptyAction.setOnClickListener(v -> openCampusConfiguration());
            emptyMore.setVisibility(View.GONE);
            return;
        }
        // The empty-state "load more" appears only for the portal source with a known next page,
        // and is disabled while busy.
        emptyMore.setVisibility("campus:portal:notices".equals(source) && nextPage != null
                ? View.VISIBLE : View.GONE);
        emptyMore.setEnabled(!busy); emptyMore.setAlpha(busy ? 0.4f : 1f);
        // Disabled only when the single remaining action would be refresh while a refresh is
        // already running. For example, with no filters and no blocked words while busy, the
        // button is dimmed to 0.4.
        emptyAction.setEnabled(filtered || priorityOnly || keywordRules.hasBlocked() || !busy);
        emptyAction.setAlpha(emptyAction.isEnabled() ? 1f : 0.4f);
        emptyTitle.setText(priorityOnly ? "暂无重点通知"
                : !filtered && !keywordRules.hasBlocked() ? "暂无通知" : "没有匹配的文章");
        emptyHint.setText(priorityOnly
                ? (keywordRules.hasPriority()
                        ? "当前缓存中没有匹配内容，可刷新或继续加载。屏蔽规则仍然优先。"
                        : "设置优先提醒词后，可在这里查看匹配内容。屏蔽规则仍然优先。")
                : keywordRules.hasBlocked()
                ? "屏蔽词已应用。可在侧栏调整关键词规则；内容和阅读状态仍保留。"
                : filtered ? "切换阅读选项，或清除搜索与标签筛选。"
                : "下拉刷新获取通知；校园连接入口位于侧栏。");
        // The action button opens keyword rules when priority or blocking may explain the empty
        // list, clears filters when a filter does, and otherwise refreshes.
        emptyAction.setText(priorityOnly || keywordRules.hasBlocked()
                ? "关键词规则" : filtered ? "显示全部通知" : "刷新通知");
        emptyAction.setOnClickListener(v -> {
            if (priorityOnly || keywordRules.hasBlocked()) openKeywordRules();
            else if (filtered) { filter = 0; clearFilters(); }
            else refresh(false);
        });
    }

    private void openKeywordRules() {
        startActivity(new Intent(this, KeywordRulesActivity.class)
                .putExtra("profile", profile));
    }

    /**
     * Switches to the priority view of the portal source. Filters, topic, recommendation and
     * paging are reset, and matching rows are chosen in memory by loadCache.
     */
    private void showPriority() {
        selectedTopic = "";
        recommended = false;
        priorityOnly = true;
        source = "campus:portal:notices";
        sourceTitle = "重点关注";
        filter = 0;
        libraryFilter = new ReaderFilterState();
        libraryFilter.save(preferences, profile);
        visibleLimit = 100;
        nextPage = null;
        generation++;
        showList();
    }

    private void showReadingMenu(View anchor) {
        View view = getLayoutInflater().inflate(R.layout.reader_art_options, null);
        // The popup is 308 dp wide, or the screen width minus 24 dp if narrower. On a 320 dp-wide
        // screen, for example, it is 296 dp.
        int width = Math.min(dp(308), getResources().getDisplayMetrics().widthPixels - dp(24));
        PopupWindow popup = new PopupWindow(view, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0xffffffff));
        popup.setElevation(dp(8));
        popup.setOutsideTouchable(true);
        int[] filterIds = {R.id.reader_all_txt, R.id.reader_unread_txt, R.id.reader_star_txt};
        // Option index i is also the filter value it selects: 0 all, 1 unread, 2 later.
        for (int i = 0; i < 3; i++) {
            TextView option = view.findViewById(filterIds[i]);
            option.setTextColor(filter == i ? BLUE : INK);
            option.setBackgroundColor(filter == i ? 0xffeaf1ff : 0);
            int selected = i;
            option.setOnClickListener(v -> { popup.dismiss(); filter = selected; generation++; showList(); });
        }
        int[] modeIds = {R.id.reader_list_button, R.id.reader_magazine_button, R.id.reader_card_button};
        String[] modes = {"list", "magazine", "card"};
        // The three buttons set the view mode, which is persisted and rebuilds the list.
        for (int i = 0; i < modes.length; i++) {
            String mode = modes[i];
            View button = view.findViewById(modeIds[i]);
            button.setSelected(viewMode.equals(mode));
            button.setBackgroundColor(viewMode.equals(mode) ? 0xffeaf1ff : 0);
            button.setOnClickListener(v -> { popup.dismiss(); setViewMode(mode); });
        }
        view.findViewById(R.id.reader_item_settings).setOnClickListener(v -> {
            popup.dismiss();
            showLocalReadingActions();
        });
        popup.showAtLocation(getWindow().getDecorView(), Gravity.TOP | Gravity.END,
                dp(8), dp(80));
    }

    private void showLocalReadingActions() {
        new AlertDialog.Builder(this)
                .setTitle("阅读设置")
                .setItems(new String[]{"刷新通知", "搜索与标签筛选", "清除当前筛选", "阅读与缓存设置"}, (dialog, which) -> {
                    // The action index picks: 0 refresh, 1 filter dialog, 2 clear filters with
                    // filter reset to 0, 3 settings.
                    if (which == 0) refresh(false);
                    else if (which == 1) showFilterDialog();
                    else if (which == 2) { filter = 0; clearFilters(); }
                    else openSettings();
                })
                .setNegativeButton("返回", null).show();
    }

    /**
     * Marks read only the unread rows currently loaded in `rows`, so at most visibleLimit notices,
     * not every unread notice in the store.
     */
    private void markDisplayedRead() {
        List<NoticeKey> unread = new ArrayList<>();
        for (CachedNotice row : rows) if (!row.read) unread.add(row.content.key);
        if (unread.isEmpty()) {
            Toast.makeText(this, "当前列表没有未读文章", Toast.LENGTH_SHORT).show();
            return;
        }
        // Profile and generation are captured before the dialog, so a confirmation after a switch
        // still writes to the old profile's store, but its UI callback is dropped.
        String activeProfile = profile;
        int stamp = generation;
        new AlertDialog.Builder(this)
                .setTitle("标为已读")
                .setMessage("将当前已加载列表中的 " + unread.size()
                        + " 篇未读文章标为已读？稍后读和标签保留。")
                .setPositiveButton("标为已读", (dialog, which) -> worker.execute(() -> {
                    try (CampusNoticeStore store = new CampusNoticeStore(this, activeProfile)) {
                        // An exception stops the loop; keys written before it stay read, and the
                        // message asks the user to refresh and check.
                        for (NoticeKey key : unread) store.setRead(key, true);
                        ui(stamp, () -> { loadCache(); populateDrawer(); });
                    } catch (Exception exception) {
                        ui(stamp, () -> message("部分阅读状态未能保存，请刷新列表确认。"));
                    }
                }))
                .setNegativeButton("取消", null).show();
    }

    private String statusText() {
        // Progress text is shown only while the running refresh belongs to the profile and source
        // on screen; otherwise the last message is shown.
        if (busy && profile.equals(refreshingProfile) && source.equals(refreshingSource)) return refreshMessage;
        return lastMessage;
    }

    private void renderStatus() {
        // The status view lives in the drawer and exists only after populateDrawer has run.
        if (status != null && !detailVisible) status.setText(statusText());
    }

    /**
     * Brings the swipe spinner, the footer button, the empty state, the connection status and the
     * status text in line with `busy`.
     */
    private void updateBusy() {
        if (swipeRefresh != null && !detailVisible)
            swipeRefresh.setRefreshing(busy && source.equals(refreshingSource));
        if (more != null) {
            more.setEnabled(!busy);
            more.setAlpha(busy ? 0.4f : 1f);
            more.setText(busy ? "正在更新…" : "加载更多");
        }
        updateEmptyState();
        updateConnectionStatus();
        renderStatus();
    }

    private void updateConnectionStatus() {
        // Drawer views are null until the first populateDrawer, so early calls return here.
        if (connectionStatus == null) return;
        boolean refreshing = busy && profile.equals(refreshingProfile)
                && "campus:portal:notices".equals(refreshingSource);
        boolean ready = PortalAccess.isReady(this);
        connectionStatus.setText(PortalAccess.routeLabel(this)
                + " · " + (refreshing ? "正在同步" : portalVerified ? "门户已验证" : "门户待检查"));
        if (connectionHint != null) {
            // A stored time of 0 or less means no complete sync yet, and the hint says so instead
            // of showing a date.
            long last = new ReaderPreferences(this).getLastSuccessfulMillis(profile);
            connectionHint.setText("校内优先直连，校外按需连接 VPN"
                    + (last > 0 ? "\n上次完整同步："
                    + DateFormat.format("MM-dd HH:mm", last) : "\n尚未完成一次同步"));
        }
        if (portalButton == null) return;
        portalButton.setEnabled(!busy && !clearingSession);
        portalButton.setAlpha(!busy && !clearingSession ? 1f : .38f);
        // Once the drawer is built, this listener replaces the one populateDrawer set: it checks
        // and refreshes when the portal is reachable and opens login when not.
        portalButton.setText(ready ? "检查并刷新门户" : "登录 / 恢复连接");
        portalButton.setOnClickListener(v -> {
            closeDrawer();
            if (ready) checkCampusPortal();
            else connect();
        });
    }

    /**
     * Rebuilds the topic bar. The selected label is the topic if one is set, otherwise "更多标签" when
     * a saved tag filter exists, otherwise "全部标签".
     */
    private void renderQuickTags(List<NoticeTag> tags) {
        if (quickTags == null) return;
        quickTags.removeAllViews();
        List<String> items = new ArrayList<>();
        items.add("全部标签");
        items.addAll(RecommendationEngine.TOPICS);
        items.add("更多标签");
        quickTags.addView(ReaderDiscoveryBar.create(this, items,
                selectedTopic.isEmpty() ? (libraryFilter.tags.isEmpty() ? "全部标签" : "更多标签")
                : selectedTopic, this::onQuickTagSelected));
    }

    private void onQuickTagSelected(String tag) {
        // "更多标签" opens the filter dialog instead of selecting a topic.
        if (tag.equals("更多标签")) { showFilterDialog(); return; }
        selectedTopic = tag.equals("全部标签") ? "" : tag;
        // Choosing a topic clears the tag filter, so the quick bar never combines a topic with
        // saved tags.
        libraryFilter.tags.clear();
        libraryFilter.save(preferences, profile);
        generation++;
        showList();
    }

    private void message(String text) {
        // Always stored so the drawer status shows it later. A toast appears only when the list is
        // visible, the activity is resumed and the drawer is closed.
        lastMessage = text;
        renderStatus();
        if (resumed && !detailVisible && nativeDrawer != null && !nativeDrawer.isDrawerOpen(GravityCompat.START))
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    // Ignores results of refreshes superseded by a newer one or an account switch.
    private void refreshUi(long stamp, String activeProfile, Runnable action) {
        runOnUiThread(() -> {
            if (!isDestroyed() && stamp == refreshSequence && activeProfile.equals(profile)) action.run();
        });
    }

    private void closeDrawer() {
        if (nativeDrawer != null) nativeDrawer.closeDrawer(GravityCompat.START);
    }

    /**
     * Switches to the portal source first if needed; that rebuilds the list, and then a full
     * refresh starts.
     */
    void checkCampusPortal() {
        if (!"campus:portal:notices".equals(source)) {
            selectSource("campus:portal:notices", "校内通知", 0);
        }
        refresh(false);
    }

    /**
     * Adds a small muted section label to a drawer panel.
     */
    private void drawerSection(LinearLayout parent, String label) {
        TextView heading = text(label, 12, MUTED);
        heading.setPadding(dp(16), dp(20), dp(16), dp(8));
        parent.addView(heading);
    }

    /**
     * Inflates one drawer row with a coloured icon, title and selection bar. It returns the empty
     * count view so the caller can fill it once the async counts arrive.
     */
    private TextView drawerItem(LinearLayout parent, String icon, String label,
            boolean selected, Runnable action) {
        View view = getLayoutInflater().inflate(R.layout.reader_item_list_group, parent, false);
        ((ImageView) view.findViewById(R.id.reader_image))
                .setImageDrawable(ReaderUi.icon(this, icon, selected ? BLUE : MUTED));
        TextView title = view.findViewById(R.id.reader_text);
        title.setText(label);
        title.setTextColor(selected ? BLUE : INK);
        TextView count = view.findViewById(R.id.reader_textCount);
        count.setText("");
        view.findViewById(R.id.reader_ll_selected).setBackgroundColor(BLUE);
        view.findViewById(R.id.reader_ll_selected).setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        ReaderUi.selectable(view, selected ? 0xffeaf0fc : 0xffffffff);
        view.setContentDescription(label);
        // Every drawer item closes the drawer before running its action.
        view.setOnClickListener(v -> { closeDrawer(); action.run(); });
        parent.addView(view);
        return count;
    }

    /**
     * Resets topic, recommendation, priority, paging and saved filters. newFilter is the filter
     * value for the new source.
     */
    private void selectSource(String next, String title, int newFilter) {
        selectedTopic = "";
        recommended = priorityOnly = false;
        source = next; sourceTitle = title; filter = newFilter; visibleLimit = 100;
        nextPage = null;
        libraryFilter = new ReaderFilterState();
        libraryFilter.save(preferences, profile);
        generation++; showList();
    }

    private void showSources() {
        // Ignored while a notice is open; the navigation button toggles the drawer and hides the
        // keyboard first.
        if (nativeDrawer == null || detailVisible) return;
        hideKeyboard();
        if (nativeDrawer.isDrawerOpen(GravityCompat.START)) closeDrawer();
        else nativeDrawer.openDrawer(GravityCompat.START);
    }

    /**
     * Builds one row for the given style: "card", "magazine" or list. Optional views missing from
     * a layout are null-checked, so the same code serves all three layouts.
     */
    private View noticeRow(CachedNotice item, String style, android.graphics.Bitmap photo) {
        boolean card = "card".equals(style);
        View row = getLayoutInflater().inflate(card ? R.layout.reader_item_article_card
                : "magazine".equals(style) ? R.layout.reader_item_article_magazine
                : R.layout.reader_item_article_list, list, false);
        TextView title = row.findViewById(R.id.reader_content_txt);
        title.setText(item.content.title);
        // Read rows use muted colour and normal weight; unread rows use ink and bold.
        title.setTextColor(item.read ? MUTED : INK);
        title.setTypeface(Typeface.create(
                "sans-serif", item.read ? Typeface.NORMAL : Typeface.BOLD));
        TextView summary = row.findViewById(R.id.reader_summary_txt);
        String snippet = summarySnippets.get(item.content.key);
        if (summary != null) {
            summary.setVisibility(snippet == null || snippet.isEmpty()
                    ? View.GONE : View.VISIBLE);
            // Shown only when a cached AI summary snippet exists for this notice.
            summary.setText(snippet == null ? "" : "AI · " + snippet);
        }
        TextView reason = row.findViewById(R.id.reader_reason_txt);
        String reasonText = recommendationReasons.get(item.content.key);
        String topicText = topicLabels.get(item.content.key);
        // A recommendation reason wins over topic labels, then tag names are appended. For
        // example, with no reason, topics "A · B" and tag "C", the line reads "A · B   #C".
        String displayText = reasonText != null ? reasonText : topicText != null ? topicText : "";
        displayText += tagText(item.tags);
        if (reason != null) {
            reason.setVisibility(displayText.isEmpty() ? View.GONE : View.VISIBLE);
            reason.setText(displayText);
        }
        TextView sourceLabel = row.findViewById(R.id.reader_title_txt);
        TextView date = row.findViewById(R.id.reader_date);
        if (sourceLabel != null) {
            // Rows from the portal source are labelled as campus notices; every other source is
            // labelled as a subscription.
            sourceLabel.setText("campus:portal:notices".equals(item.content.key.source)
                    ? "校内通知" : "订阅");
            sourceLabel.setTextColor(MUTED);
        }
        if (date != null) {
            date.setText(date(item.content.publishedAtMillis));
            date.setTextColor(MUTED);
        }
        ImageView starIcon = row.findViewById(R.id.reader_image_star_lg);
        if (starIcon != null) {
            starIcon.setVisibility(item.later ? View.VISIBLE : View.GONE);
            starIcon.setColorFilter(BLUE);
            starIcon.setContentDescription("稍后读");
        }
        View offline = row.findViewById(R.id.reader_image_offline);
        if (offline != null) {
            offline.setVisibility(View.GONE);
        }
        ImageView read = row.findViewById(R.id.reader_image_read_lg);
        if (read != null) {
            // The unread marker is visible only for unread rows.
            read.setVisibility(item.read ? View.GONE : View.VISIBLE);
            read.setColorFilter(0xffffffff);
        }
        ImageView photoView = row.findViewById(R.id.reader_photo_preview);
        // A photo is set only when a decoded thumbnail is passed; list-style rows get none.
        if (photoView != null && photo != null) photoView.setImageBitmap(photo);
        if (card) {
            View gradient = row.findViewById(R.id.reader_card_gradient);
            if (gradient != null) gradient.setVisibility(View.GONE);
        }
        // Accessibility text gathers title, date, read state, later flag and tags, because the
        // row's icons carry part of this state visually.
        row.setContentDescription(item.content.title + "，" + date(item.content.publishedAtMillis)
                + (item.read ? "，已读" : "，未读") + (item.later ? "，稍后读" : "") + tagText(item.tags));
        return row;
    }

    /**
     * Appends three spaces and "#" before each tag name; an empty list gives "", so no tag text is
     * added.
     */
    private static String tagText(List<NoticeTag> tags) {
        StringBuilder value = new StringBuilder();
        for (NoticeTag tag : tags) value.append("   #").append(tag.name);
        return value.toString();
    }

    /**
     * Created by populateDrawer and null before the drawer is first built, which is why
     * updateConnectionStatus checks them.
     */
    private TextView connectionStatus, connectionHint;
    private Button portalButton;

    /**
     * Rebuilds the drawer synchronously, then fills unread, later and priority counts plus tag
     * rows from a worker query. It does nothing while a notice is open.
     */
    private void populateDrawer() {
        if (drawerPanel == null || detailVisible) return;
        int stamp = ++drawerSequence;
        drawerPanel.removeAllViews();
        View header = getLayoutInflater().inflate(R.layout.reader_list_header, drawerPanel, false);
        ((TextView) header.findViewById(R.id.reader_user_name)).setText("北邮人信息");
        ((TextView) header.findViewById(R.id.reader_user_email)).setText("与你有关的校园信息");
        ((ImageView) header.findViewById(R.id.reader_user_image)).setImageDrawable(ReaderUi.icon(this, "book", BLUE));
        header.findViewById(R.id.reader_image_drop).setVisibility(View.GONE);
        drawerPanel.addView(header);
        // Both this item and the "校内通知" subscription item select the portal source with filter 0,
        // so sourceTitle is what decides which one is highlighted.
        allCount = drawerItem(drawerPanel, "book", "全部校内通知",
                "campus:portal:notices".equals(source) && filter == 0
                        && !priorityOnly && libraryFilter.tags.isEmpty()
                        && sourceTitle.equals("全部校内通知"),
                () -> selectSource("campus:portal:notices", "全部校内通知", 0));
        laterCount = drawerItem(drawerPanel, "star", "稍后读",
                filter == 2 && !priorityOnly, () -> selectSource("campus:portal:notices", "稍后读", 2));
        priorityCount = drawerItem(drawerPanel, "eye", "重点关注",
                priorityOnly, () -> showPriority());
        drawerItem(drawerPanel, "settings", "关键词规则", false, this::openKeywordRules);
        drawerItem(drawerPanel, "refresh", "刷新与提醒记录", false, () ->
                startActivity(new Intent(this, NotificationHistoryActivity.class)
                        .putExtra("profile", profile)));
        drawerItem(drawerPanel, "summary", "AI 摘要服务", false, () ->
                startActivity(new Intent(this, AiSettingsActivity.class)
                        .putExtra("profile", profile)));
        drawerItem(drawerPanel, "book", "政策资料库", false, () ->
                startActivity(new Intent(this, PolicyLibraryActivity.class)
                        .putExtra("profile", profile)));
        drawerSection(drawerPanel, "订阅");
        drawerItem(drawerPanel, "feed", "校内通知", "campus:portal:notices".equals(source)
                        && filter != 2 && !priorityOnly && libraryFilter.tags.isEmpty()
                        && !sourceTitle.equals("全部校内通知"),
                () -> selectSource("campus:portal:notices", "校内通知", 0));
        // One drawer row per saved subscription; its source key is derived from the feed URL.
        for (Subscription item : subscriptions) {
            drawerItem(drawerPanel, "feed", item.title, RssParser.source(item.url).equals(source),
                    () -> selectSource(RssParser.source(item.url), item.title, 0));
        }
        drawerItem(drawerPanel, "link", "添加 / 管理订阅", false, this::subscriptionMenu);
        drawerSection(drawerPanel, "标签");
        // An empty container that the async callback fills with one row per tag.
        LinearLayout tags = column();
        drawerPanel.addView(tags);
        drawerItem(drawerPanel, "tag", "管理标签", false, this::manageTags);
        drawerSection(drawerPanel, "校园访问");
        connectionStatus = text("", 12, MUTED);
        connectionStatus.setPadding(dp(16), 0, dp(16), dp(8));
        drawerPanel.addView(connectionStatus);
        connectionHint = text("", 12, MUTED);
        connectionHint.setPadding(dp(16), 0, dp(16), dp(8));
        drawerPanel.addView(connectionHint);
        drawerItem(drawerPanel, "settings", "关注偏好", false,
                () -> startActivity(new Intent(this, InterestsActivity.class).putExtra("profile", profile)));
        drawerItem(drawerPanel, "eye", "体验反馈", false,
                () -> startActivity(new Intent(this, SurveyActivity.class).putExtra("profile", profile)));
        drawerItem(drawerPanel, "link", "账号与校园连接", false,
                () -> startActivity(new Intent(this, LoginActivity.class).putExtra("login_manage", true)));
        // This initial listener is replaced by updateConnectionStatus at the end of this method.
        portalButton = button("检查 / 登录信息门户", v -> { closeDrawer(); portalLogin(); });
        portalButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        portalButton.setPadding(dp(56), 0, dp(16), 0);
        drawerPanel.addView(portalButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        drawerItem(drawerPanel, "refresh", "刷新通知", false, () -> refresh(false));
        status = text(statusText(), 12, MUTED);
        status.setPadding(dp(16), dp(4), dp(16), dp(12));
        drawerPanel.addView(status);
        View divider = new View(this);
        divider.setBackgroundColor(0xffdce2e8);
        drawerPanel.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
        drawerItem(drawerPanel, "download", "下载文件", false, () -> MediaActions.viewDownloads(this));
        View footer = getLayoutInflater().inflate(R.layout.reader_list_footer, drawerPanel, false);
        ((TextView) footer.findViewById(R.id.reader_text_settings)).setText("设置");
        footer.findViewById(R.id.reader_ll_settings).setOnClickListener(v -> {
            closeDrawer(); openSettings();
        });
        drawerPanel.addView(footer);

        // Generation, profile, panel and rules are captured so the async counts match the drawer
        // they were computed for.
        int expectedGeneration = generation;
        String activeProfile = profile;
        LinearLayout expectedPanel = drawerPanel;
        KeywordRules rulesSnapshot = keywordRules;
        worker.execute(() -> {
            try (CampusNoticeStore store = new CampusNoticeStore(this, activeProfile)) {
                List<NoticeTag> values = store.listTags();
                // Counts apply the keyword rules, so blocked notices are not counted as unread or
                // later.
                long unread = store.count(rulesSnapshot.apply(NoticeQuery.builder(
                        "campus:portal:notices").unreadOnly(true), false).build());
                long later = store.count(rulesSnapshot.apply(NoticeQuery.builder(
                        "campus:portal:notices").laterOnly(true), false).build());
                long priorityUnread = focusedCount(store, rulesSnapshot, activeProfile);
                ui(expectedGeneration, () -> {
                    // Skip if the drawer was rebuilt while counting.
                    if (drawerPanel != expectedPanel || detailVisible
                            || stamp != drawerSequence) return;
                    // A zero count is shown as blank instead of "0".
                    allCount.setText(unread == 0 ? "" : Long.toString(unread));
                    laterCount.setText(later == 0 ? "" : Long.toString(later));
                    priorityCount.setText(priorityUnread == 0 ? "" : Long.toString(priorityUnread));
                    for (NoticeTag tag : values) {
                        // Choosing a drawer tag replaces all saved filters with that one tag on
                        // the portal source.
                        drawerItem(tags, "tag", tag.name, libraryFilter.tags.contains(tag.id), () -> {
                            libraryFilter = new ReaderFilterState(); libraryFilter.tags.add(tag.id);
                            libraryFilter.save(preferences, profile); source = "campus:portal:notices";
                            sourceTitle = tag.name; priorityOnly = false;
                            filter = 0; generation++; showList();
                        });
                    }
                });
            } catch (Exception ignored) { }
        });
        updateConnectionStatus();
    }

    /**
     * Counts unread portal notices that have a priority reason. Only the first 1000 unread rows
     * are queried, so the count never exceeds 1000.
     */
    private long focusedCount(CampusNoticeStore store,
            KeywordRules rules, String profile) {
        List<CachedNotice> unread = store.query(rules.apply(NoticeQuery.builder(
                "campus:portal:notices").unreadOnly(true).page(1000, 0), false).build());
        long count = 0;
        for (CachedNotice notice : unread) {
            if (isUnprioritized(profile, rules, notice)) continue;
            count++;
        }
        return count;
    }

    private void subscriptionMenu() {
        List<String> labels = new ArrayList<>();
        for (Subscription item : subscriptions) labels.add(item.title);
        labels.add("添加 RSS / Atom 订阅");
        labels.add("管理本地订阅");
        new AlertDialog.Builder(this).setTitle("其他订阅")
                .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                    if (which < subscriptions.size()) {
                        Subscription item = subscriptions.get(which);
                        selectSource(RssParser.source(item.url), item.title, 0);
                    } else if (which == subscriptions.size()) addSubscription();
                    else manageSubscriptions();
                }).setNegativeButton("返回", null).show();
    }

    /**
     * Loads the visible rows on the worker: query, in-memory priority and topic filters, optional
     * ranking, truncation to visibleLimit, and summary, topic and reason lookups. It then applies
     * everything on the UI thread if the scope is unchanged.
     */
    private void loadCache() {
        // All inputs are captured up front so the background query and the final scope check refer
        // to one consistent state.
        String activeProfile = profile, activeSource = source, scope = scope();
        String topic = selectedTopic;
        int stamp = generation;
        // Ranking applies only to the unfiltered portal list in recommended mode, not to the
        // priority, unread or later views.
        boolean ranked = recommended && !priorityOnly && filter == 0
                && "campus:portal:notices".equals(activeSource);
        KeywordRules rules = keywordRules;
        boolean priorityRows = priorityOnly;
        // The query caps at 1000 rows; visibleLimit later takes a prefix of the filtered and
        // ranked result.
        NoticeQuery query = libraryFilter.query(activeSource, filter, 1000, rules, false);
        worker.execute(() -> {
            try (CampusNoticeStore store = new CampusNoticeStore(this, activeProfile)) {
                // Retention is enforced before reading, so rows it removes are not shown.
                store.enforceRetention();
                List<CachedNotice> found = store.query(query);
                if (priorityRows) {
                    found.removeIf(item -> isUnprioritized(activeProfile, rules, item));
                }
                if (!topic.isEmpty()) {
                    found.removeIf(item -> isOtherTopic(topic, item));
                }
                if (ranked) found = RecommendationEngine.sort(this, activeProfile, found);
                // With no in-memory filter, the store count covers all matches, including past the
                // 1000-row query cap. Otherwise the filtered size is used; for example, a topic
                // keeping 80 of 1000 fetched rows gives 80.
                long matching = topic.isEmpty() && !priorityRows ? store.count(query) : found.size();
                // A copy of the prefix, so the list handed to the UI does not depend on `found`.
                List<CachedNotice> visible = new ArrayList<>(found.subList(0, Math.min(visibleLimit, found.size())));
                Map<NoticeKey, String> snippets = new HashMap<>();
                Map<NoticeKey, String> reasons = new HashMap<>(), topics = new HashMap<>();
                List<NoticeKey> autoSummary = new ArrayList<>();
                for (CachedNotice item : visible) {
                    AiSummaryPresentation.Cached summary =
                            AiSummaryPresentation.loadCached(this, activeProfile, item.content.key);
                    if (summary != null && !summary.snippet.isEmpty())
                        snippets.put(item.content.key, summary.snippet);
                    topics.put(item.content.key, String.join(" · ",
                            RecommendationEngine.topics(item)));
                    if (ranked) reasons.put(item.content.key,
                            RecommendationEngine.reason(this, activeProfile, item));
                    // At most ten visible rows with a cached body are queued for automatic
                    // summaries.
                    if (autoSummary.size() < 10 && item.bodyCached) autoSummary.add(item.content.key);
                }
                List<NoticeTag> tags = store.listTags();
                AiAutoSummaries.enqueueVisible(this, activeProfile, autoSummary);
                CampusNoticeStore.ConnectionState connection = store.connectionState(activeSource);
                ui(stamp, () -> {
                    // Dropped while a notice is open or when any list input changed since the
                    // query began; a newer load will follow.
                    if (detailVisible || !scope.equals(scope())) return;
                    rows.clear(); rows.addAll(visible);
                    summarySnippets.clear(); summarySnippets.putAll(snippets);
                    recommendationReasons.clear(); recommendationReasons.putAll(reasons);
                    topicLabels.clear(); topicLabels.putAll(topics);
                    adapter.notifyDataSetChanged();
                    renderQuickTags(tags);
                    updateEmptyState();
                    // The re-login hint is shown only when no refresh is running. Its wording
                    // depends on whether a portal refresh is already waiting.
                    if (connection == CampusNoticeStore.ConnectionState.REAUTH_REQUIRED && !busy) {
                        message(deferredPortalRefresh.hasRequest()
                                ? "门户登录已返回，等待校园通道恢复后验证；缓存仍可阅读。"
                                : "信息门户需要单独登录，请点击“登录信息门户”。"
                                + "已缓存内容和阅读状态仍保留。");
                    }
                    matchingCount = matching;
                    heading.setText("已显示 " + visible.size() + " / " + matching + " 篇"
                            + (ranked ? " · 按关注推荐" : "")
                            + (!topic.isEmpty() ? " · " + topic : "")
                            + (libraryFilter.active() ? " · 已筛选" : "")
                            + (keywordRules.hasBlocked() ? " · 已应用屏蔽词" : ""));
                    // For the portal source the button always shows, since loadMoreNotices can
                    // fetch the next page; other sources show it only when more cached rows exist.
                    more.setVisibility(matching > visible.size()
                            || "campus:portal:notices".equals(activeSource)
                            ? View.VISIBLE : View.GONE);
                    // After a rebuild, the position is restored only if the scope matches the one
                    // saved; otherwise the list starts at the top. Later loads reset to the top
                    // only when the scope changed.
                    if (restoreListPending) {
                        restoreListPending = false;
                        if (scope.equals(savedListScope)) {
                            list.setSelectionFromTop(savedListPosition, savedListTop);
                        } else list.setSelection(0);
                    } else if (!scope.equals(listScope)) list.setSelection(0);
                    listScope = scope;
                    // Refresh on open runs at most once per session, only for the portal source,
                    // and only when nothing else (refresh, account switch, portal login) is in
                    // progress.
                    if (resumed && new ReaderPreferences(ReaderActivity.this).isRefreshOnOpen()
                            && "campus:portal:notices".equals(activeSource) && !busy
                            && !clearingSession && !portalLoginInFlight && !attemptedAutoRefresh) {
                        attemptedAutoRefresh = true;
                        refresh(false);
                    }
                });
            } catch (Exception exception) {
                ui(stamp, () -> message("读取本地缓存失败；未修改缓存。"));
            }
            // Image cache pruning runs after the load in its own try, so a pruning failure never
            // affects the list, and it runs even when the load failed.
            try {
                ImageCacheMaintenance.prune(this, activeProfile);
            } catch (Exception ignored) { }
        });
    }

    /**
     * A notice with an empty priority reason under the given rules is treated as not a priority
     * item.
     */
    boolean isUnprioritized(String sourceProfile, KeywordRules rules,
            CachedNotice item) {
        return RecommendationEngine.priorityReason(this, sourceProfile,
                item, rules).isEmpty();
    }

    /**
     * True when the notice does not match the selected topic; used to remove rows in memory.
     */
    static boolean isOtherTopic(String selected, CachedNotice item) {
        return !RecommendationEngine.matchesTopic(item, selected);
    }

    /**
     * Refuses a login result for another profile or a changed account. Otherwise it switches to
     * the portal list if needed, queues a deferred refresh and tries to start it at once.
     */
    private void refreshAfterPortalLogin(String eligibleProfile) {
        if (eligibleProfile == null || !eligibleProfile.equals(profile)
                || campusState(eligibleProfile)
                == PortalBatchDownloader.State.ACCOUNT_CHANGED) {
            message("校园账号已变化，请使用当前账号重新登录信息门户。");
            return;
        }
        if (!"campus:portal:notices".equals(source)) {
            source = "campus:portal:notices";
            sourceTitle = "校内通知";
            filter = 0;
            generation++;
            showList();
        }
        deferredPortalRefresh.request(eligibleProfile);
        message(PortalAccess.isReady(this)
                ? "门户登录已返回；正在等待当前请求结束后刷新通知…"
                : "校园通道尚未恢复；恢复后将刷新通知，现有缓存仍可阅读。");
        // If the portal is not yet reachable or something is busy, the readiness poll retries on
        // each tick.
        drainPortalRefresh();
    }

    /**
     * Starts the deferred portal refresh only when the activity is resumed, a request exists, the
     * sync gate is idle and takeIfReady accepts the current profile and state. It returns true
     * when a refresh was started.
     */
    private boolean drainPortalRefresh() {
        if (isDestroyed() || !resumed || !deferredPortalRefresh.hasRequest()
                || SyncGate.isBusy()) return false;
        if (!deferredPortalRefresh.takeIfReady(profile, busy, clearingSession,
                campusState(profile) == PortalBatchDownloader.State.READY)) return false;
        if (!"campus:portal:notices".equals(source)) {
            source = "campus:portal:notices";
            sourceTitle = "校内通知";
            filter = 0;
            generation++;
            showList();
        }
        refresh(false);
        return true;
    }

    /**
     * `more` false fetches the first portal page or the whole feed; `more` true fetches the next
     * portal page, or for a feed only shows 100 more cached rows. Only one refresh runs at a time.
     */
    protected void refresh(boolean more) {
        if (busy || clearingSession) return;
        boolean campus = "campus:portal:notices".equals(source);
        // An unconfigured campus opens the configuration screen instead of refreshing.
        if (campus && !CampusConfiguration.isConfigured()) {
            openCampusConfiguration();
            return;
        }
        if (campus) {
            applyAccount(); if (clearingSession) return;
        }
        if (campus) attemptedAutoRefresh = true;
        // For a feed there is no paging on the network, so "more" only raises the visible limit,
        // for example from 100 to 200, and reloads.
        if (more && !campus) { visibleLimit = Math.min(1000, visibleLimit + 100); loadCache(); return; }
        if (more && nextPage == null) {
            message("请先刷新通知；当前分页结束时无需继续加载。");
            return;
        }

        String activeProfile = profile, activeSource = source;
        // Stamps this refresh; a later refresh or account switch makes all its UI callbacks
        // no-ops.
        long stamp = ++refreshSequence;
        CampusPortalParser.MoreRequest activeRequest = more ? nextPage : null;
        Subscription subscription = subscription(activeSource);
        refreshingProfile = activeProfile; refreshingSource = activeSource;
        refreshMessage = more ? "正在加载下一页…" : campus ? "正在检查门户…" : "正在更新订阅…";
        // Set before submitting, so a second tap during the queue wait is refused.
        busy = true; updateBusy();

        network.execute(() -> {
            try {
                if (campus) {
                    PortalAccess.probe(this);
                    if (activeRequest != null) {
                        try (CampusNoticeStore store = new CampusNoticeStore(this, activeProfile)) {
                            // Paging stops once the next page's start offset reaches the retention
                            // cap. A missing or non-numeric "start" throws, which lands in the
                            // generic failure message below.
                            if (Integer.parseInt(activeRequest.parameters.get("start"))
                                    >= store.getRetentionPolicy().maxCachedEntries) {
                                refreshUi(stamp, activeProfile, () ->
                                        message("已达到本轮加载上限，可在设置中调整正文条数。"));
                                return;
                            }
                        }
                    }
                    CampusSyncEngine.Result result = CampusSyncEngine.syncPage(
                            this, activeProfile, activeRequest, false, this::isDestroyed,
                            (completed, total) -> refreshUi(stamp, activeProfile, () -> {
                                portalVerified = true;
                                CampusApplication.auth().clearPortalAuthenticationRequired();
                                refreshMessage = "更新通知 " + completed + " / " + total;
                                updateConnectionStatus(); renderStatus();
                            }));
                    refreshUi(stamp, activeProfile, () -> {
                        // If the account changed while syncing, the result is not applied to this
                        // profile's state.
                        if (campusState(activeProfile)
                                == PortalBatchDownloader.State.ACCOUNT_CHANGED) return;
                        // The next page is replaced by whatever the sync returned, including null,
                        // which ends paging.
                        nextPage = result.nextPage;
                        // Saved rows widen the visible limit only if the user still views the
                        // refreshed source; for example, 100 plus 20 saved gives 120, capped at
                        // 1000.
                        if (activeSource.equals(source))
                            visibleLimit = Math.min(1000, visibleLimit + result.saved);
                        switch (result.status) {
                            case SUCCESS: case PARTIAL:
                                portalVerified = true;
                                CampusApplication.auth().clearPortalAuthenticationRequired();
                                message("已更新 " + result.saved + " 条，新增 "
                                        + result.newCount + " 条"
                                        + (result.failed > 0 ? "；部分内容未完成，可重试当前页" : "。"));
                                break;
                            case PORTAL_LOGIN_REQUIRED:
                                portalVerified = false;
                                CampusApplication.auth().markPortalAuthenticationRequired();
                                message("门户登录已过期，请登录信息门户；缓存及标签保留。");
                                if (activeSource.equals(source) && !detailVisible)
                                    promptPortalLogin();
                                break;
                            case BUSY:
                                // A busy gate during a full refresh queues a deferred refresh,
                                // which the readiness poll or this refresh's finally will drain;
                                // during load-more the user must retry.
                                if (more) message("后台正在刷新，请稍后再点加载更多；当前页已保留。");
                                else {
                                    deferredPortalRefresh.request(activeProfile);
                                    message("后台正在刷新，完成后将检查门户并更新通知。");
                                }
                                break;
                            case TUNNEL_REQUIRED:
                                portalVerified = false;
                                message("当前网络暂不可达门户，正在检查登录与连接。");
                                // An unreachable portal opens login only for a full refresh on the
                                // list, and not while a portal login is already running.
                                if (!more && !detailVisible && !portalLoginInFlight) connect();
                                break;
                            case CANCELLED: case ACCOUNT_CHANGED:
                                message("本次更新已停止，已获取内容保留，可稍后重试。");
                                break;
                            case PARSE_ERROR:
                                message("暂时无法识别门户内容，已缓存内容仍可阅读。");
                                break;
                            default:
                                message("更新未完成，请检查网络后重试；已缓存内容仍可阅读。");
                                break;
                        }
                    });
                } else {
                    // The subscription may have been removed after the refresh started; that is
                    // reported as an ordinary failure.
                    if (subscription == null) throw new java.io.IOException("Subscription no longer exists");
                    // The response size limit is 5,242,880 bytes, which is 5 × 1024 × 1024.
                    ReaderHttp.Response response = ReaderHttp.get(subscription.url, 5_242_880, false);
                    if (response.status != HttpURLConnection.HTTP_OK) throw new java.io.IOException("Feed HTTP " + response.status);
                    RssParser.Feed feed = RssParser.parse(subscription.url, response.url, response.text());
                    try (CampusNoticeStore store = new CampusNoticeStore(this, activeProfile)) {
                        store.upsert(feed.items, System.currentTimeMillis());
                    }
                    ImageCacheMaintenance.prune(this, activeProfile);
                    refreshUi(stamp, activeProfile, () -> message("订阅已更新 "
                            + feed.items.size() + " 篇；阅读状态与标签保留。"));
                }
            } catch (Exception exception) {
                refreshUi(stamp, activeProfile, () -> message("更新未完成，请检查网络或登录；已缓存内容仍可阅读。"));
            } finally {
                // The cleanup goes through refreshUi, so a superseded refresh cannot clear `busy`
                // for a newer one. It then reloads the list and drains any deferred portal
                // refresh.
                refreshUi(stamp, activeProfile, () -> {
                    busy = false; refreshMessage = "";
                    updateBusy();
                    if (!detailVisible) loadCache();
                    drainPortalRefresh();
                });
            }
        });
    }

    /**
     * Chooses between showing 100 more cached rows, fetching the next portal page, and reporting
     * the end. For example, 350 cached matches with a limit of 100 raise the limit to 200; with 80
     * matches on the portal it fetches the next page.
     */
    private void loadMoreNotices() {
        if (busy) return;
        String activeProfile = profile, activeSource = source, topic = selectedTopic;
        int stamp = generation;
        NoticeQuery query = libraryFilter.query(activeSource, filter, 1000, keywordRules, priorityOnly);
        worker.execute(() -> {
            try (CampusNoticeStore store = new CampusNoticeStore(this, activeProfile)) {
                // With a topic, only the rows that loadCache keeps for it count.
                long cached = topic.isEmpty() ? store.count(query)
                        : store.query(query).stream().filter(item -> !isOtherTopic(topic, item)).count();
                ui(stamp, () -> {
                    if (cached > visibleLimit) {
                        // Local paging stops at 1000 rows, the same cap the store query uses.
                        if (visibleLimit >= 1000) {
                            message("已显示1000条本地记录，请用关键词或标签缩小范围。");
                            return;
                        }
                        visibleLimit = Math.min(1000, visibleLimit + 100);
                        loadCache();
                    } else if ("campus:portal:notices".equals(activeSource)) {
                        refresh(true);
                    } else message("已显示全部匹配的本地订阅文章，可刷新获取更新。");
                });
            } catch (Exception exception) { ui(stamp, () -> message("本地记录读取失败")); }
        });
    }

    /**
     * ACCOUNT_CHANGED when a non-blank account maps to a different profile than the one given.
     * TUNNEL_DISCONNECTED when there is no account or the portal is unreachable. READY otherwise.
     */
    private PortalBatchDownloader.State campusState(String eligibleProfile) {
        String account = PortalAccess.account(this);
        if (account != null && !account.trim().isEmpty() && !eligibleProfile.equals(MediaSafety.readerProfile(account))) {
            return PortalBatchDownloader.State.ACCOUNT_CHANGED;
        }
        return account == null || account.trim().isEmpty() || !PortalAccess.isReady(this)
                ? PortalBatchDownloader.State.TUNNEL_DISCONNECTED
                : PortalBatchDownloader.State.READY;
    }

    /**
     * Throws unless campusState reports READY for the given profile.
     */
    private void requireCampus(String eligibleProfile) throws java.io.IOException {
        if (campusState(eligibleProfile) != PortalBatchDownloader.State.READY)
            throw new java.io.IOException("Campus authentication required");
    }

    /**
     * Looks the notice up on the worker and opens it; a key missing from the store is ignored
     * without a message.
     */
    private void openNotice(NoticeKey key) {
        String activeProfile = profile;
        int stamp = generation;
        worker.execute(() -> {
            try (CampusNoticeStore store = new CampusNoticeStore(this, activeProfile)) {
                CachedNotice item = store.find(key);
                if (item != null) ui(stamp, () -> showDetail(item));
            } catch (Exception exception) { ui(stamp, () -> message("无法打开缓存正文。")); }
        });
    }

    /**
     * Passes the cached content only when its body is still cached; null makes the page show the
     * placeholder and a refetch button.
     */
    private void showDetail(CachedNotice item) { showDetail(item, item.bodyCached ? item.content : null); }

    /**
     * Replaces the list with the notice page: header, AI summary panel, an optional refetch
     * button, a locked-down WebView and the action bar. `cleaned` is the fetched or cached
     * content, or null when the body is gone.
     */
    private void showDetail(CachedNotice row, CampusNotice cleaned) {
        // Saves the list position before the list is replaced, so returning lands on the same row.
        rememberListPosition();
        closeDrawer();
        if (pendingSearch != null) mainHandler.removeCallbacks(pendingSearch);
        detailVisible = true;
        CampusNotice item = cleaned == null ? row.content : cleaned;
        String activeProfile = profile;
        int stamp = generation;
        boolean hasBody = cleaned != null && !cleaned.bodyHtml.trim().isEmpty();
        // Mutable in the click lambdas: index 0 is read, index 1 is later. Writes are sent to the
        // store as each toggle happens.
        final boolean[] state = new boolean[]{row.read, row.later};
        // Set once the user toggles read or the page auto-marks read, so the auto-mark after
        // loading never overrides a manual choice.
        final boolean[] markedOpen = new boolean[1];
        LinearLayout panel = column(); panel.setBackgroundColor(0xffffffff);
        LinearLayout top = row();
        top.addView(icon("close", "返回通知列表", v -> showList()), new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView source = text("campus:portal:notices".equals(item.key.source)
                ? "校内通知" : sourceTitle, 13, MUTED);
        source.setGravity(Gravity.CENTER_VERTICAL); top.addView(source, new LinearLayout.LayoutParams(0, dp(48), 1));
        panel.addView(top);
        panel.addView(new ReaderSummaryPanel(this,
                AiSummaryPresentation.view(this, activeProfile, item.key)),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        View bottomBar = getLayoutInflater().inflate(
                R.layout.reader_reader_bottom_bar, panel, false);
        Button readView = bottomBar.findViewById(R.id.reader_btn_read);
        Button later = bottomBar.findViewById(R.id.reader_btn_star);
        updateDetailButtons(readView, later, state);
        readView.setOnClickListener(v -> {
            markedOpen[0] = true;
            state[0] = !state[0];
            updateDetailButtons(readView, later, state);
            setFlag(item.key, true, state[0], null);
        });
        later.setOnClickListener(v -> {
            state[1] = !state[1];
            updateDetailButtons(readView, later, state);
            setFlag(item.key, false, state[1], null);
        });
        bottomBar.findViewById(R.id.reader_btn_tag)
                .setOnClickListener(v -> editTags(item.key));
        bottomBar.findViewById(R.id.reader_btn_share)
                .setOnClickListener(v -> shareNotice(item));
        bottomBar.findViewById(R.id.reader_btn_more)
                .setOnClickListener(v -> showArticleMenu(row, item));
        Button summaryButton = bottomBar.findViewById(R.id.reader_btn_summary);
        summaryButton.setCompoundDrawablesWithIntrinsicBounds(null,
                ReaderUi.icon(this, "summary", INK), null, null);
        summaryButton.setOnClickListener(v -> openSummary(item.key));
        Button tagButton = bottomBar.findViewById(R.id.reader_btn_tag);
        Button moreButton = bottomBar.findViewById(R.id.reader_btn_more);
        tagButton.setCompoundDrawablesWithIntrinsicBounds(null,
                ReaderUi.icon(this, "tag", INK), null, null);
        moreButton.setCompoundDrawablesWithIntrinsicBounds(null,
                ReaderUi.icon(this, "more", INK), null, null);
        // Shown only when there is no body to display, letting the user fetch it again.
        if (!hasBody) panel.addView(button("正文已清理 · 联网重新获取",
                v -> refetchBody(row)), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));

        detailWeb = new WebView(this);
        detailWeb.setBackgroundColor(0xffffffff);
        WebSettings settings = detailWeb.getSettings();
        // Script, file and content access and DOM storage are turned off; the page is static HTML
        // built below.
        settings.setJavaScriptEnabled(false); settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false); settings.setDomStorageEnabled(false);
        settings.setTextZoom(preferences.getInt("reader-text-zoom", 100));
        detailWeb.setWebViewClient(new WebViewClient() {
            // Every navigation is sent to openArticleLink and consumed, so the WebView never
            // leaves the built page.
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                openArticleLink(item, activeProfile, url); return true;
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                openArticleLink(item, activeProfile, req.getUrl().toString()); return true;
            }
            // Only the notice's own images are loaded; every other request gets an empty body.
            @Override public android.webkit.WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest request) {
                String target = request.getUrl().toString();
                // Matching is by exact URL string against the notice's image list.
                if (!item.imageUrls.contains(target)) return new android.webkit.WebResourceResponse(
                        "text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
                try {
                    byte[] data = imageData(activeProfile, target);
                    return new android.webkit.WebResourceResponse("image/*", null, new ByteArrayInputStream(data));
                } catch (Exception exception) {
                    // A failed image load returns an empty body, so the page shows a broken image
                    // instead of an error.
                    return new android.webkit.WebResourceResponse("image/png", null, new ByteArrayInputStream(new byte[0]));
                }
            }
            // Auto-marks read after the page loads, but only when a body exists, nothing was
            // toggled yet, and the WebView, generation and profile are unchanged.
            @Override public void onPageFinished(WebView view, String url) {
                if (!hasBody || markedOpen[0] || view != detailWeb || stamp != generation
                        || !activeProfile.equals(profile)) return;
                markedOpen[0] = true; state[0] = true;
                updateDetailButtons(readView, later, state);
                setFlag(item.key, true, true, null);
            }
        });
        // A long press on one of the notice's own images opens the image viewer at that image's
        // index; other long presses fall through to the default behaviour.
        detailWeb.setOnLongClickListener(v -> {
            WebView.HitTestResult hit = detailWeb.getHitTestResult();
            if (hit != null && (hit.getType() == WebView.HitTestResult.IMAGE_TYPE
                    || hit.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)
                && item.imageUrls.indexOf(hit.getExtra()) >= 0) {
                MediaActions.showImages(this, activeProfile, item.imageUrls,
                        item.imageUrls.indexOf(hit.getExtra()));
                return true;
            }
            return false;
        });
        panel.addView(detailWeb, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        panel.addView(bottomBar);
        setContentView(panel);

        // Attachment names and URLs are HTML-escaped before being placed in the section.
        StringBuilder links = new StringBuilder();
        if (!item.attachments.isEmpty()) {
            links.append("<section class='attachments'><h2>附件</h2>");
            for (CampusNotice.Attachment attachment : item.attachments) {
                links.append("<p><a href='").append(escape(attachment.url)).append("'>")
                        .append(escape(attachment.name)).append("</a></p>");
            }
            links.append("</section>");
        }
        // Title, date and feed title are escaped; the body HTML is inserted as it is, or replaced
        // by a note when the body was removed by retention.
        String html = "<!doctype html><html><head><meta name='viewport' "
                + "content='width=device-width, initial-scale=1'><meta charset='UTF-8'><style>"
                + "body{font:17px/1.7 sans-serif;color:#222;margin:0;padding:16px;overflow-wrap:anywhere}"
                + "h1{font-size:24px;line-height:1.4;font-weight:600;margin:8px 0 12px}h2{font-size:17px}"
                + "a{color:#2670c3}img{max-width:100%;height:auto}table{max-width:100%;display:block;"
                + "overflow-x:auto}iframe{display:none}.date{font-size:12px;color:#888}"
                + ".attachments{margin-top:24px;border-top:1px solid #eee}"
                + "</style></head><body><h1>" + escape(item.title) + "</h1>"
                + "<p class='date'>" + date(item.publishedAtMillis) + " · "
                + ("campus:portal:notices".equals(item.key.source) ? "校内通知" : escape(sourceTitle)) + "</p>"
                + (hasBody ? item.bodyHtml
                    : "<p>正文已按缓存规则清理。阅读状态、标签和原文地址仍保留。</p>")
                + links + "</body></html>";
        // Using the original URL as base lets relative links and images resolve to absolute URLs,
        // which are then matched against the image list and attachments.
        detailWeb.loadDataWithBaseURL(item.originalUrl, html, "text/html", "UTF-8", null);
    }

    /**
     * The read button label names the opposite state, its action: when read, it says unread. The
     * later button keeps its label and changes only colour, icon and description.
     */
    private void updateDetailButtons(Button read, Button later, boolean[] state) {
        read.setText(state[0] ? "未读" : "已读");
        read.setContentDescription(state[0] ? "标为未读" : "标为已读");
        read.setTextColor(INK);
        read.setCompoundDrawablesWithIntrinsicBounds(null, ReaderUi.icon(this,
                state[0] ? "article_read" : "article_unread", INK), null, null);
        later.setText("稍后读");
        later.setContentDescription(state[1] ? "取消稍后读" : "稍后读");
        later.setTextColor(state[1] ? BLUE : INK);
        later.setCompoundDrawablesWithIntrinsicBounds(null, ReaderUi.icon(this,
                state[1] ? "article_star_filled" : "article_star",
                state[1] ? BLUE : INK), null, null);
    }

    /**
     * Shares title and original URL as plain text through the system chooser.
     */
    private void shareNotice(CampusNotice item) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, item.title);
        share.putExtra(Intent.EXTRA_TEXT, item.title + "\n" + item.originalUrl);
        startActivity(Intent.createChooser(share, "分享文章"));
    }

    /**
     * Opens the summary screen for this notice, identified by profile, source and stable id.
     */
    private void openSummary(NoticeKey key) {
        startActivity(new Intent(this, AiSummaryActivity.class)
                .putExtra("profile", profile)
                .putExtra("source", key.source)
                .putExtra("stable_id", key.stableId));
    }

    /**
     * Labels and actions are parallel lists, so the chosen index runs the matching action; image,
     * attachment and refetch entries appear only when relevant.
     */
    private void showArticleMenu(CachedNotice row, CampusNotice item) {
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        labels.add("打开原文"); actions.add(() -> openExternal(item.originalUrl));
        labels.add("正文字号"); actions.add(this::showTextSize);
        labels.add("AI 摘要"); actions.add(() -> openSummary(item.key));
        labels.add("分享通知"); actions.add(() -> shareNotice(item));
        if (!item.imageUrls.isEmpty()) {
            labels.add("查看图片（" + item.imageUrls.size() + "）");
            actions.add(() -> MediaActions.showImages(this, profile, item.imageUrls, 0));
        }
        if (!item.attachments.isEmpty()) {
            labels.add("附件（" + item.attachments.size() + "）");
            actions.add(() -> showAttachments(item));
        }
        if (!row.bodyCached) { labels.add("重新获取正文"); actions.add(() -> refetchBody(row)); }
        new AlertDialog.Builder(this)
                .setItems(labels.toArray(new String[0]), (dialog, which) -> actions.get(which).run())
                .setNegativeButton("返回", null).show();
    }

    /**
     * Lists attachments by name; choosing one goes through the same link handling as a tap in the
     * page.
     */
    private void showAttachments(CampusNotice item) {
        String[] names = new String[item.attachments.size()];
        for (int index = 0; index < names.length; index++) names[index] = item.attachments.get(index).name;
        new AlertDialog.Builder(this).setTitle("附件")
                .setItems(names, (dialog, which) ->
                        openArticleLink(item, profile, item.attachments.get(which).url))
                .setNegativeButton("返回", null).show();
    }

    /**
     * A target equal to an attachment URL is downloaded through the app when it is a campus
     * address, or opened externally when not. Any other link opens externally.
     */
    private void openArticleLink(CampusNotice item, String eligibleProfile, String target) {
        for (CampusNotice.Attachment attachment : item.attachments) {
            if (attachment.url.equals(target)) {
                if (ReaderHttp.isCampus(attachment.url))
                    MediaActions.downloadAttachment(this, eligibleProfile, attachment.url,
                            attachment.name, item.originalUrl);
                else openExternal(attachment.url);
                return;
            }
        }
        openExternal(target);
    }

    /**
     * Offers five zoom levels. A stored value not in the list, for example 115, leaves "100%"
     * (index 1) preselected. The choice is saved and applied at once to an open page.
     */
    private void showTextSize() {
        int[] values = {90, 100, 110, 125, 140};
        String[] labels = {"较小 · 90%", "标准 · 100%", "较大 · 110%", "大 · 125%", "特大 · 140%"};
        int current = preferences.getInt("reader-text-zoom", 100);
        int selected = 1;
        for (int index = 0; index < values.length; index++) if (current == values[index]) selected = index;
        new AlertDialog.Builder(this).setTitle("正文字号")
                .setSingleChoiceItems(labels, selected, (dialog, which) -> {
                    preferences.edit().putInt("reader-text-zoom", values[which]).apply();
                    if (detailWeb != null) detailWeb.getSettings().setTextZoom(values[which]);
                    dialog.dismiss();
                }).setNegativeButton("返回", null).show();
    }

    /**
     * Fetches the body again on `network` and, if the user is still on the same page, re-renders
     * it with the new content. Campus bodies need a reachable portal and a sync lease.
     */
    private void refetchBody(CachedNotice row) {
        // The WebView captured here identifies this page; a different one later means the user
        // moved on.
        WebView pageWeb = detailWeb;
        String activeProfile = profile; int stamp = generation;
        boolean campus = "campus:portal:notices".equals(row.content.key.source);
        Subscription subscription = subscription(row.content.key.source);
        if (campus && !PortalAccess.isReady(this)) {
            connect(); return;
        }
        ReaderPreferences preferences = new ReaderPreferences(this);
        long portalGeneration = preferences.getPortalGeneration();
        long requestGeneration = foregroundRequestGeneration;
        // The fetch counts as cancelled after a list change, after a pause or destroy, or for
        // campus bodies when the portal session generation changes.
        java.util.function.BooleanSupplier cancelled = () -> stamp != generation
                || requestGeneration != foregroundRequestGeneration
                || campus && portalGeneration != preferences.getPortalGeneration();
        Toast.makeText(this, "正在重新获取正文…", Toast.LENGTH_SHORT).show();
        network.execute(() -> {
            // Campus refetches take the profile's sync lease. If it is taken, the user is asked to
            // retry and nothing is fetched.
            SyncGate.Lease lease = campus ? SyncGate.tryAcquire(activeProfile) : null;
            if (campus && lease == null) {
                ui(stamp, () -> Toast.makeText(this,
                        "正在刷新或认证，请稍后重新获取正文。", Toast.LENGTH_SHORT).show());
                return;
            }
            try (CampusNoticeStore store = new CampusNoticeStore(this, activeProfile)) {
                ReaderHttp.RequestGuard guard = new ReaderHttp.RequestGuard(activeProfile, campus,
                        Thread.currentThread(), cancelled);
                guard.check();
                CampusNotice fetched = null;
                if (campus) {
                    ReaderHttp.Response response = ReaderHttp.get(row.content.originalUrl,
                            5_242_880, true, cancelled);
                    guard.check();
                    fetched = parser.parseDetail(response.url, response.status, response.text()).notice;
                } else if (subscription != null) {
                    ReaderHttp.Response feedResponse = ReaderHttp.get(subscription.url, 5_242_880, false, cancelled);
                    if (feedResponse.status != HttpURLConnection.HTTP_OK) throw new java.io.IOException();
                    for (CampusNotice item : RssParser.parse(subscription.url, feedResponse.url,
                            feedResponse.text()).items) {
                        if (item.key.equals(row.content.key)) { fetched = item; break; }
                    }
                }
                // A fetch that yields nothing or a different key is treated as a failure, leaving
                // the stored notice unchanged.
                if (fetched == null || !fetched.key.equals(row.content.key)) {
                    throw new java.io.IOException();
                }
                guard.check();
                store.upsert(Collections.singletonList(fetched), System.currentTimeMillis());
                // Read back after the upsert so the page shows the stored read, later and tag
                // state with the new body.
                CachedNotice refreshed = store.find(fetched.key);
                CampusNotice document = fetched;
                ui(stamp, () -> {
                    // The page is re-rendered only if it is still the same one; if the list is
                    // showing instead, the list is reloaded.
                    if (!cancelled.getAsBoolean() && detailVisible && detailWeb == pageWeb) {
                        if (detailWeb != null) detailWeb.destroy();
                        showDetail(refreshed, document);
                    } else if (!cancelled.getAsBoolean() && !detailVisible) loadCache();
                });
            } catch (Exception exception) {
                // Cancelled fetches fail silently, so leaving the page produces no error toast.
                if (!cancelled.getAsBoolean()) ui(stamp, () -> Toast.makeText(
                        this, "正文未能取回；请检查校园/门户登录，或打开原文。阅读状态未更改。",
                        Toast.LENGTH_LONG).show());
            } finally {
                // The lease is released whether the fetch succeeded, failed or was cancelled.
                if (lease != null) lease.close();
            }
        });
    }

    /**
     * `read` picks the flag: true writes the read state, false the later state. After writing it
     * runs `success`, or reloads the list when no notice is open.
     */
    private void setFlag(NoticeKey key, boolean read, boolean value, Runnable success) {
        String activeProfile = profile; int stamp = generation;
        worker.execute(() -> {
            try (CampusNoticeStore store = new CampusNoticeStore(this, activeProfile)) {
                if (read) store.setRead(key, value); else store.setLater(key, value);
                ui(stamp, () -> {
                    if (success != null) success.run();
                    else if (!detailVisible) loadCache();
                });
            } catch (Exception exception) {
                ui(stamp, () -> Toast.makeText(this, "阅读状态保存失败，请重试", Toast.LENGTH_LONG).show());
            }
        });
    }

    private void rowActions(CachedNotice row) {
        new AlertDialog.Builder(this).setTitle(row.content.title)
                .setItems(new String[]{row.read ? "标为未读" : "标为已读",
                        row.later ? "取消稍后读" : "稍后读", "编辑标签"}, (dialog, which) -> {
                    if (which == 2) editTags(row.content.key);
                    else setFlag(row.content.key, which == 0,
                            which == 0 ? !row.read : !row.later, null);
                }).show();
    }

    private void closePreview() {
        if (previewDialog != null) { previewDialog.dismiss(); previewDialog = null; }
    }

    /**
     * Shows a bottom sheet with title, summary and quick actions. Opening it does not mark the
     * notice read; any earlier preview is closed first.
     */
    private void showPreview(CachedNotice item) {
        closePreview();
        String activeProfile = profile;
        int stamp = generation;
        LinearLayout panel = column();
        panel.setPadding(dp(20), dp(16), dp(20), dp(20));
        // Actions run only if the profile, the account's current profile and generation are
        // unchanged since the sheet opened; otherwise they just close it.
        java.util.function.BooleanSupplier current = () -> activeProfile.equals(profile)
                && activeProfile.equals(PortalAccess.currentProfile(this)) && stamp == generation;
        TextView title = text(item.content.title, 20, INK);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        panel.addView(title);
        TextView meta = text(date(item.content.publishedAtMillis)
                + (item.read ? " · 已读" : " · 未读") + " · 预览不标为已读", 12, MUTED);
        meta.setPadding(0, dp(8), 0, dp(8)); panel.addView(meta);
        panel.addView(AiSummaryPresentation.view(this, activeProfile, item.content.key));
        panel.addView(button("查看正文", v -> { closePreview(); if (current.getAsBoolean()) openNotice(item.content.key); }));
        LinearLayout actions = row();
        actions.addView(button(item.later ? "取消稍后读" : "稍后读", v -> {
            closePreview(); if (current.getAsBoolean()) setFlag(item.content.key, false, !item.later, null);
        }), new LinearLayout.LayoutParams(0, dp(48), 1));
        actions.addView(button(item.read ? "标为未读" : "标为已读", v -> {
            closePreview(); if (current.getAsBoolean()) setFlag(item.content.key, true, !item.read, null);
        }), new LinearLayout.LayoutParams(0, dp(48), 1));
        actions.addView(button("标签", v -> { closePreview(); if (current.getAsBoolean()) editTags(item.content.key); }),
                new LinearLayout.LayoutParams(0, dp(48), 1));
        panel.addView(actions);
        LinearLayout feedback = row();
        // The feedback buttons leave closing to preferenceFeedback, which closes the sheet before
        // recording.
        feedback.addView(button("多推荐此类", v -> {
            if (current.getAsBoolean()) preferenceFeedback(item, true);
            else closePreview();
        }), new LinearLayout.LayoutParams(0, dp(48), 1));
        feedback.addView(button("不感兴趣", v -> {
            if (current.getAsBoolean()) preferenceFeedback(item, false);
            else closePreview();
        }), new LinearLayout.LayoutParams(0, dp(48), 1));
        panel.addView(feedback);
        panel.addView(button("设置时间提醒", v -> {
            closePreview(); if (current.getAsBoolean()) chooseReminder(item);
        }));
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(false);
        scroll.addView(panel);
        Dialog dialog = new Dialog(this);
        dialog.setContentView(scroll);
        previewDialog = dialog;
        dialog.show();
        android.view.Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0xffffffff));
            window.setGravity(Gravity.BOTTOM);
            // The height is 600 dp or 80% of the screen, whichever is smaller. For example, at
            // density 3 on a 2400 px screen, min(1800, 1920) gives 1800 px.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, Math.min(dp(600), getResources().getDisplayMetrics().heightPixels * 4 / 5));
        }
    }

    /**
     * Records the like or dislike on the worker, then reports whether anything changed and reloads
     * so the ranking reflects it.
     */
    private void preferenceFeedback(CachedNotice item, boolean positive) {
        closePreview();
        String activeProfile = profile;
        int stamp = generation;
        worker.execute(() -> {
            boolean changed = RecommendationEngine.feedback(this, activeProfile, item, positive);
            ui(stamp, () -> {
                message(changed ? (positive ? "已记录，会增加相关主题的推荐"
                        : "已记录，会减少相关主题的推荐；可在偏好中重置")
                        : "未更新推荐，可在关注偏好中开启学习或直接选择关注主题");
                loadCache();
            });
        });
    }

    /**
     * Picks a date, then a time, in the Asia/Shanghai zone, starting one hour from now. For
     * example, at 14:20 the pickers open at 15:20. Seconds and milliseconds are zeroed before
     * scheduling.
     */
    private void chooseReminder(CachedNotice item) {
        String activeProfile = profile;
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
        calendar.add(Calendar.HOUR_OF_DAY, 1);
        new DatePickerDialog(this, (datePicker, year, month, day) -> {
            calendar.set(Calendar.YEAR, year); calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            new TimePickerDialog(this, (timePicker, hour, minute) -> {
                calendar.set(Calendar.HOUR_OF_DAY, hour); calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, 0); calendar.set(Calendar.MILLISECOND, 0);
                long trigger = calendar.getTimeInMillis();
                worker.execute(() -> {
                    boolean scheduled = NoticeReminders.schedule(this, activeProfile, item.content.key, trigger);
                    // The result toast checks only that the activity is alive and the profile
                    // unchanged, not the list generation.
                    runOnUiThread(() -> {
                        if (!isDestroyed() && activeProfile.equals(profile)) Toast.makeText(this,
                                scheduled ? "已设置时间提醒，实际到达可能受系统省电影响" : "提醒未保存，请选择未来一年内的时间（最多50条）",
                                Toast.LENGTH_LONG).show();
                    });
                });
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void openSettings() {
        startActivity(new Intent(this, ReaderSettingsActivity.class)
                .putExtra("profile", profile));
    }

    /**
     * Adds a label and a multi-line field limited to 256 characters to the panel and returns the
     * field.
     */
    private EditText input(LinearLayout parent, String label, String value) {
        parent.addView(text(label, 15, INK));
        EditText field = new EditText(this); field.setText(value);
        field.setSingleLine(false);
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(256)});
        parent.addView(field); return field;
    }

    /**
     * Reads tags on the worker, then builds the search and filter dialog on the UI thread. Tag
     * checkboxes are created in the same order as `tags`.
     */
    private void showFilterDialog() {
        String activeProfile = profile; int stamp = generation;
        worker.execute(() -> {
            try (CampusNoticeStore store = new CampusNoticeStore(this, activeProfile)) {
                List<NoticeTag> tags = store.listTags();
                ui(stamp, () -> {
                    LinearLayout panel = column();
                    panel.setPadding(dp(16), dp(4), dp(16), dp(4));
                    ScrollView scroll = new ScrollView(this); scroll.addView(panel);
                    EditText searchEdit = input(panel, "关键词搜索（标题及仍缓存的正文）", libraryFilter.search);
                    EditText includeEdit = input(panel, "必须包含的词（逗号分隔，全部满足）", libraryFilter.include);
                    EditText excludeEdit = input(panel, "排除的词（逗号分隔，任一命中隐藏）", libraryFilter.exclude);
                    CheckBox requireAll = new CheckBox(this); requireAll.setText("同时具有所有选中标签");
                    requireAll.setChecked(libraryFilter.allTags); panel.addView(requireAll);
                    List<CheckBox> boxes = new ArrayList<>();
                    for (NoticeTag tag : tags) {
                        CheckBox box = new CheckBox(this); box.setText(tag.name);
                        box.setChecked(libraryFilter.tags.contains(tag.id));
                        panel.addView(box); boxes.add(box);
                    }
                    panel.addView(text("筛选只隐藏列表项，不删除通知；清理过的正文只检索标题。", 13, MUTED));
                    // The positive button is given no listener here and overridden after show(),
                    // so a validation error keeps the dialog open.
                    AlertDialog dialog = new AlertDialog.Builder(this)
                            .setTitle("搜索与筛选").setView(scroll)
                            .setPositiveButton("应用", null)
                            .setNeutralButton("清除筛选", (d, w) -> {
                                libraryFilter = new ReaderFilterState(); libraryFilter.save(preferences, activeProfile);
                                generation++; showList();
                            }).setNegativeButton("取消", null).create();
                    dialog.show();
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                        ReaderFilterState next = new ReaderFilterState();
                        next.search = searchEdit.getText().toString().trim();
                        next.include = includeEdit.getText().toString().trim();
                        next.exclude = excludeEdit.getText().toString().trim();
                        next.allTags = requireAll.isChecked();
                        // The checkbox at each index belongs to the tag at the same index.
                        for (int index = 0; index < tags.size(); index++)
                            if (boxes.get(index).isChecked()) next.tags.add(tags.get(index).id);
                        // Building the query validates the word limits.
                        try { next.query(source, filter, 100); }
                        catch (IllegalArgumentException exception) {
                            searchEdit.setError("每个词不超过256字，包含/排除词各最多50个");
                            return;
                        }
                        // The new filter is saved only after it passed validation, then the list
                        // is rebuilt.
                        libraryFilter = next; libraryFilter.save(preferences, activeProfile);
                        generation++; dialog.dismiss(); showList();
                    });
                });
            } catch (Exception exception) { ui(stamp, () -> message("无法读取筛选条件")); }
        });
    }

    /**
     * Loads all tags and the notice's current tags, shows a multi-choice dialog, and saves the
     * whole selected set on confirmation.
     */
    private void editTags(NoticeKey key) {
        String activeProfile = profile; int stamp = generation;
        worker.execute(() -> {
            try (CampusNoticeStore store = new CampusNoticeStore(this, activeProfile)) {
                List<NoticeTag> available = store.listTags();
                List<NoticeTag> current = store.tags(key);
                // The checkbox callbacks update this set, and the save writes it in full.
                Set<Long> selected = new LinkedHashSet<>();
                for (NoticeTag tag : current) selected.add(tag.id);
                String[] names = new String[available.size()];
                boolean[] checked = new boolean[available.size()];
                for (int index = 0; index < available.size(); index++) {
                    names[index] = available.get(index).name;
                    checked[index] = selected.contains(available.get(index).id);
                }
                ui(stamp, () -> new AlertDialog.Builder(this).setTitle("文章标签")
                        .setMultiChoiceItems(names, checked, (dialog, which, isChecked) -> {
                            long id = available.get(which).id;
                            if (isChecked) selected.add(id); else selected.remove(id);
                        }).setPositiveButton("保存", (dialog, which) ->
                                worker.execute(() -> {
                                    try (CampusNoticeStore saveStore = new CampusNoticeStore(this, activeProfile)) {
                                        saveStore.setTags(key, selected);
                                        ui(stamp, () -> { Toast.makeText(this, "标签已保存", Toast.LENGTH_SHORT).show();
                                            if (!detailVisible) loadCache(); });
                                    } catch (Exception exception) {
                                        ui(stamp, () -> Toast.makeText(this, "标签保存失败", Toast.LENGTH_SHORT).show());
                                    }
                                }))
                        .setNeutralButton("新建标签", (dialog, which) -> newTag(key))
                        .setNegativeButton("取消", null).show());
            } catch (Exception exception) { ui(stamp, () -> message("无法读取标签")); }
        });
    }

    /**
     * A null key means the tag is created from tag management; otherwise it is also attached to
     * the notice. Afterwards it returns to the dialog it came from.
     */
    private void newTag(NoticeKey key) {
        EditText input = new EditText(this); input.setHint("标签名称");
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
        String activeProfile = profile; int stamp = generation;
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("新建本地标签")
                .setView(input).setPositiveButton("保存", null)
                .setNegativeButton("取消", null).create();
        dialog.show();
        // Overridden after show() so an empty name keeps the dialog open with an error.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String name = input.getText().toString().trim();
            if (name.isEmpty()) { input.setError("请输入名称"); return; }
            worker.execute(() -> {
                try (CampusNoticeStore store = new CampusNoticeStore(this, activeProfile)) {
                    NoticeTag tag = store.createTag(name);
                    if (key != null) store.addTag(key, tag.id);
                    ui(stamp, () -> { dialog.dismiss(); Toast.makeText(this, "标签已保存", Toast.LENGTH_SHORT).show();
                        if (key != null) editTags(key); else manageTags(); });
                } catch (Exception exception) { ui(stamp, () -> input.setError("名称不合法或保存失败")); }
            });
        });
    }

    /**
     * Lists tags by name; choosing one opens its actions, and the positive button creates a new
     * one.
     */
    private void manageTags() {
        String activeProfile = profile; int stamp = generation;
        worker.execute(() -> {
            try (CampusNoticeStore store = new CampusNoticeStore(this, activeProfile)) {
                List<NoticeTag> tags = store.listTags();
                String[] labels = new String[tags.size()];
                for (int index = 0; index < labels.length; index++) labels[index] = tags.get(index).name;
                ui(stamp, () -> new AlertDialog.Builder(this).setTitle("管理本地标签")
                        .setItems(labels, (dialog, which) -> tagActions(tags.get(which)))
                        .setPositiveButton("新建标签", (dialog, which) -> newTag(null))
                        .setNegativeButton("返回", null).show());
            } catch (Exception exception) { ui(stamp, () -> message("标签读取失败")); }
        });
    }

    private void tagActions(NoticeTag tag) {
        new AlertDialog.Builder(this).setTitle(tag.name)
                .setItems(new String[]{"按此标签筛选", "重命名", "删除标签（保留文章）"}, (dialog, which) -> {
                    if (which == 0) {
                        // Filtering replaces only the tag set, so any saved search, include or
                        // exclude words stay.
                        libraryFilter.tags.clear(); libraryFilter.tags.add(tag.id);
                        libraryFilter.save(preferences, profile); generation++; showList();
                        return;
                    }
                    String activeProfile = profile; int stamp = generation;
                    if (which == 2) {
                        worker.execute(() -> {
                            try (CampusNoticeStore store = new CampusNoticeStore(this, activeProfile)) {
                                store.deleteTag(tag.id);
                                // The deleted id is removed from the saved filter so the list does
                                // not filter on a tag that no longer exists.
                                ui(stamp, () -> { libraryFilter.tags.remove(tag.id);
                                    libraryFilter.save(preferences, activeProfile); loadCache(); manageTags(); });
                            } catch (Exception exception) { ui(stamp, () -> message("标签删除失败")); }
                        }); return;
                    }
                    EditText input = new EditText(this); input.setText(tag.name);
                    new AlertDialog.Builder(this).setTitle("重命名标签").setView(input)
                            .setPositiveButton("保存", (d, w) -> {
                                String name = input.getText().toString().trim();
                                worker.execute(() -> {
                                    try (CampusNoticeStore store = new CampusNoticeStore(this, activeProfile)) {
                                        store.renameTag(tag.id, name);
                                        ui(stamp, () -> { loadCache(); manageTags(); });
                                    } catch (Exception exception) { ui(stamp, () ->
                                            Toast.makeText(this, "名称重复、不合法或保存失败", Toast.LENGTH_LONG).show()); }
                                });
                            }).setNegativeButton("取消", null).show();
                }).show();
    }

    /**
     * Opens only absolute http or https URLs with a host and no user info. For example, a mailto:
     * URI has no host and is refused with a toast.
     */
    private void openExternal(String target) {
        try {
            URI uri = new URI(target);
            if (uri.getHost() == null || uri.getUserInfo() != null
                    || (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())))
                throw new java.io.IOException();
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
        } catch (Exception exception) {
            Toast.makeText(this, "无法打开链接；校园原文及附件需要有效校园连接。", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts an automatic portal login at most once per prompt period. It is skipped when a
     * deferred refresh is already waiting, when paused or on a notice page, and runs only when the
     * portal is reachable and auto-restore is enabled.
     */
    private void promptPortalLogin() {
        if (portalPrompted || deferredPortalRefresh.hasRequest()
                || !resumed || detailVisible) return;
        if (PortalAccess.isReady(this)
                && new ReaderPreferences(this).isPortalAutoRestoreEnabled()) {
            portalPrompted = true;
            portalLogin(true);
        }
    }

    private void portalLogin() { portalLogin(false); }

    /**
     * A manual login opens the login screen when the portal is unreachable; an automatic one also
     * needs the coordinator's approval and otherwise does nothing.
     */
    private void portalLogin(boolean automatic) {
        if (portalLoginInFlight || automatic
                && !PortalSessionCoordinator.shouldAttempt(this, profile)) return;
        if (!PortalAccess.isReady(this)) {
            if (!automatic) connect();
            return;
        }
        if (clearingSession) {
            message("正在切换校园账号，请稍后重新登录门户。");
            return;
        }
        // Set before launching so a second request cannot start another login until the result
        // returns.
        portalLoginInFlight = true;
        startActivityForResult(new Intent(this, PortalLoginActivity.class)
                .putExtra("portal_profile", profile)
                .putExtra("portal_manage", !automatic)
                .putExtra("portal_automatic", automatic), PORTAL);
    }

    /**
     * Returns cached bytes when present; otherwise fetches with the same cancellation rules as
     * refetchBody, requires HTTP 200 and an image MIME type, and caches the bytes. It is called
     * from the image threads and the WebView request thread.
     */
    private byte[] imageData(String eligibleProfile, String url) throws java.io.IOException {
        byte[] cached = ImageCacheMaintenance.read(this, eligibleProfile, url);
        if (cached != null) return cached;
        boolean campus = ReaderHttp.isCampus(url);
        ReaderPreferences preferences = new ReaderPreferences(this);
        long portalGeneration = preferences.getPortalGeneration();
        long requestGeneration = foregroundRequestGeneration;
        java.util.function.BooleanSupplier cancelled = () -> requestGeneration != foregroundRequestGeneration
                || campus && portalGeneration != preferences.getPortalGeneration();
        ReaderHttp.RequestGuard guard = new ReaderHttp.RequestGuard(eligibleProfile, campus,
                Thread.currentThread(), cancelled);
        guard.check();
        ReaderHttp.Response response = ReaderHttp.get(url, 5_242_880, campus, cancelled);
        if (response.status != HttpURLConnection.HTTP_OK || !response.mime.toLowerCase(Locale.ROOT)
                .startsWith("image/")) throw new java.io.IOException("Not an image");
        guard.check();
        ImageCacheMaintenance.put(this, eligibleProfile, url, response.bytes);
        return response.bytes;
    }

    /**
     * A zero timestamp means the date is unknown and a placeholder is shown; otherwise the date is
     * formatted as yyyy-MM-dd in the Asia/Shanghai zone.
     */
    private static String date(long millis) {
        if (millis == 0) return "未提供日期";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return format.format(new Date(millis));
    }

    /**
     * "&" is replaced first so the entities added afterwards are not escaped again; for example
     * "a<b" becomes "a&lt;b".
     */
    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Back closes the drawer first, then a notice page, then the search row, and only then leaves
     * the activity.
     */
    @Override public void onBackPressed() {
        if (nativeDrawer != null && nativeDrawer.isDrawerOpen(GravityCompat.START)) closeDrawer();
        else if (detailVisible) showList();
        else if (searchInput != null
                && ((View) searchInput.getParent()).getVisibility() == View.VISIBLE) {
            ((View) searchInput.getParent()).setVisibility(View.GONE);
            hideKeyboard();
        } else super.onBackPressed();
    }

    /**
     * Cancels foreground fetches, releases the receiver, lease and callbacks, and destroys the
     * WebView. shutdown lets queued store work finish, while shutdownNow interrupts network and
     * image work.
     */
    @Override protected void onDestroy() {
        foregroundRequestGeneration++;
        closePreview();
        if (summaryReceiverRegistered) { unregisterReceiver(summaryUpdates); summaryReceiverRegistered = false; }
        if (configurationLease != null) { configurationLease.close(); configurationLease = null; }
        mainHandler.removeCallbacks(readiness);
        if (pendingSearch != null) mainHandler.removeCallbacks(pendingSearch);
        if (detailWeb != null) detailWeb.destroy();
        worker.shutdown(); network.shutdownNow(); images.shutdownNow(); thumbnails.evictAll();
        super.onDestroy();
    }

    /**
     * A saved feed: its URL, from which RssParser.source derives the source key, and the feed
     * title shown in menus.
     */
    private static final class Subscription {
        final String url, title;
        Subscription(String url, String title) { this.url = url; this.title = title; }
    }

    /**
     * Accepts only https URLs that pass ReaderHttp.checked, then fetches and parses the feed and
     * stores its items before saving the subscription and switching to it.
     */
    private void addSubscription() {
        EditText input = new EditText(this);
        input.setHint("https://example.org/feed.xml");
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_URI);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("添加本地 RSS / Atom 订阅")
                .setView(input).setPositiveButton("验证并添加", null).setNegativeButton("取消", null).create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String url = input.getText().toString().trim();
            try {
                if (!url.startsWith("https://")) throw new java.io.IOException();
                ReaderHttp.checked(url, false);
            } catch (Exception exception) { input.setError("请输入完整 HTTPS 订阅地址"); return; }
            // Disabled while the check runs to prevent a second submission, and re-enabled on
            // failure.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            String activeProfile = profile; int stamp = generation;
            network.execute(() -> {
                try {
                    ReaderHttp.Response response = ReaderHttp.get(url, 5_242_880, false);
                    if (response.status != HttpURLConnection.HTTP_OK) throw new java.io.IOException();
                    RssParser.Feed feed = RssParser.parse(url, response.url, response.text());
                    try (CampusNoticeStore store = new CampusNoticeStore(this, activeProfile)) {
                        store.upsert(feed.items, System.currentTimeMillis());
                    }
                    ui(stamp, () -> {
                        // A feed whose source key already exists is not added twice, but its items
                        // are still stored.
                        if (subscription(RssParser.source(url)) == null) subscriptions.add(new Subscription(url, feed.title));
                        saveSubscriptions(); source = RssParser.source(url); sourceTitle = feed.title;
                        priorityOnly = false; filter = 0; generation++; dialog.dismiss(); showList();
                        message("本地订阅已添加；阅读状态保存在本机。");
                    });
                } catch (Exception exception) { ui(stamp, () -> {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    input.setError("无法读取有效 RSS / Atom，请检查地址与网络");
                }); }
            });
        });
    }

    /**
     * Removes a subscription from the list but keeps its cached notices. If the removed feed was
     * on screen, the view returns to the portal notices.
     */
    private void manageSubscriptions() {
        if (subscriptions.isEmpty()) { Toast.makeText(this, "尚无本地 RSS / Atom 订阅", Toast.LENGTH_SHORT).show(); return; }
        String[] titles = new String[subscriptions.size()];
        for (int i = 0; i < titles.length; i++) titles[i] = subscriptions.get(i).title;
        new AlertDialog.Builder(this).setTitle("移除本地订阅（保留缓存）")
                .setItems(titles, (dialog, which) -> {
                    Subscription removed = subscriptions.remove(which);
                    saveSubscriptions();
                    if (source.equals(RssParser.source(removed.url))) {
                        source = "campus:portal:notices"; sourceTitle = "校内通知";
                        generation++; showList();
                    }
                }).show();
    }

    /**
     * Linear search for the first subscription whose derived source key matches; null if none
     * does.
     */
    private Subscription subscription(String sourceKey) {
        for (Subscription item : subscriptions) {
            if (RssParser.source(item.url).equals(sourceKey)) return item;
        }
        return null;
    }

    /**
     * Reads a JSON array of url and title objects. A parse error stops reading and keeps the
     * entries added so far.
     */
    private void loadSubscriptions() {
        try {
            JSONArray array = new JSONArray(preferences.getString("subscriptions", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                subscriptions.add(new Subscription(object.getString("url"), object.getString("title")));
            }
        } catch (JSONException ignored) { }
    }

    /**
     * Writes the list as a JSON array. If building it fails, nothing is saved and a toast is
     * shown.
     */
    private void saveSubscriptions() {
        JSONArray array = new JSONArray();
        try {
            for (Subscription item : subscriptions) {
                JSONObject object = new JSONObject();
                object.put("url", item.url); object.put("title", item.title);
                array.put(object);
            }
        } catch (JSONException exception) { Toast.makeText(this, "订阅保存失败", Toast.LENGTH_LONG).show(); return; }
        preferences.edit().putString("subscriptions", array.toString()).apply();
    }

    // Drops the callback when the activity is gone or the list state changed since the snapshot.
    private void ui(int stamp, Runnable action) {
        runOnUiThread(() -> { if (!isDestroyed() && stamp == generation) action.run(); });
    }

    /**
     * Vertical LinearLayout; row() below builds the horizontal, vertically centred version.
     */
    private LinearLayout column() { LinearLayout panel = new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL); return panel; }
    private LinearLayout row() { LinearLayout panel = new LinearLayout(this); panel.setOrientation(LinearLayout.HORIZONTAL); panel.setGravity(Gravity.CENTER_VERTICAL); return panel; }
    private TextView text(String value, int size, int color) { TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color); return view; }
    /**
     * Builds a borderless text button with at least a 48 dp touch target; a null action leaves the
     * listener unset so callers can attach one later.
     */
    private Button button(String label, View.OnClickListener action) {
        Button value = new Button(this); value.setText(label); value.setTextSize(14);
        value.setTextColor(BLUE);
        value.setAllCaps(false);
        value.setMinWidth(dp(48)); value.setMinimumWidth(dp(48));
        value.setMinHeight(dp(48)); value.setMinimumHeight(dp(48));
        value.setPadding(dp(8), 0, dp(8), 0);
        ReaderUi.selectable(value);
        if (action != null) value.setOnClickListener(action);
        return value;
    }
    /**
     * Converts dp to pixels with rounding; for example, 48 dp at density 2.75 gives 132 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Adapter over `rows`. It never reuses the converted view: each call builds a wrapper with a
     * list-style row, then swaps in the styled row once a thumbnail is available.
     */
    private final class NoticeAdapter extends BaseAdapter {
        @Override public int getCount() { return rows.size(); }
        @Override public Object getItem(int position) { return rows.get(position); }
        @Override public long getItemId(int position) { return position; }
        @Override public View getView(int position, View converted, ViewGroup parent) {
            CachedNotice item = rows.get(position);
            String mode = viewMode;
            String activeProfile = profile;
            int stamp = generation;
            FrameLayout wrapper = new FrameLayout(ReaderActivity.this);
            wrapper.setBackgroundColor(0xffffffff);
            wrapper.addView(noticeRow(item, "list", null), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Thumbnails are loaded only in magazine or card mode, and only for rows with a cached
            // body and at least one image; the first image is used.
            if (!"list".equals(mode) && item.bodyCached && item.content.hasImage()) {
                String url = item.content.imageUrls.get(0);
                // The cache key includes profile and mode, since card and magazine decode to
                // different sizes.
                String cacheKey = activeProfile + "|" + mode + "|" + url;
                android.graphics.Bitmap cached = thumbnails.get(cacheKey);
                if (cached != null) {
                    wrapper.removeAllViews();
                    wrapper.addView(noticeRow(item, mode, cached));
                } else images.execute(() -> {
                    try {
                        // Skips the decode when the list changed or the activity is gone before
                        // the task ran.
                        if (stamp != generation || isDestroyed()) return;
                        byte[] data = imageData(activeProfile, url);
                        android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
                        bounds.inJustDecodeBounds = true;
                        android.graphics.BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                        android.graphics.BitmapFactory.Options sample = new android.graphics.BitmapFactory.Options();
                        // Decodes toward about 1000 px for cards and 300 px otherwise. For
                        // example, a 2400 px image with target 300 gets sample size 4: 2400 and
                        // 1200 are above 600, and 600 is not.
                        int target = "card".equals(mode) ? 1000 : 300;
                        int largest = Math.max(bounds.outWidth, bounds.outHeight);
                        // Halve the decode size until the image is at most twice the target.
                        sample.inSampleSize = 1; while (largest / sample.inSampleSize > target * 2) sample.inSampleSize *= 2;
                        android.graphics.Bitmap decoded = android.graphics.BitmapFactory.decodeByteArray(
                                data, 0, data.length, sample);
                        if (decoded == null) return;
                        thumbnails.put(cacheKey, decoded);
                        runOnUiThread(() -> {
                            // The wrapper is updated only if the list is unchanged and still on
                            // screen; otherwise the bitmap stays cached for the next getView.
                            if (!isDestroyed() && stamp == generation && !detailVisible) {
                                wrapper.removeAllViews();
                                wrapper.addView(noticeRow(item, mode, decoded));
                            }
                        });
                    } catch (Exception ignored) { }
                });
            }
            return wrapper;
        }
    }
}
