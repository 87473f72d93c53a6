/*
 * Keeps a per-profile queue of automatic notice-summary tasks in a JSON file, and works through it
 * on one background thread by sending requests through AiTransport and saving results in
 * CampusNoticeStore. enqueueVisible and enqueueNew filter notices and add waiting tasks; enqueue,
 * kick and runJob then call drain, which picks tasks, checks they still match the stored notice,
 * settings and policies, and sends at most three per run. Each send is wrapped by beginAttempt and
 * finishAttempt, which reserve quota and record an ai_attempts row under AiSettings.LOCK. The
 * static activeAttempt allows one open attempt at a time. Queue changes are read-modify-write
 * cycles under QUEUE_LOCK, and state changes are announced with the ACTION_UPDATED broadcast.
 */
package org.zenrilix.reader;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.PersistableBundle;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.zenrilix.notices.CachedNotice;
import org.zenrilix.notices.CampusNoticeStore;
import org.zenrilix.notices.NoticeKey;
import org.zenrilix.notices.SummaryInput;
import org.json.JSONArray;
import org.json.JSONObject;

public final class AiAutoSummaries {
    /**
     * Sent by updated() only to this app's own package.
     */
    public static final String ACTION_UPDATED = "org.zenrilix.reader.AI_SUMMARY_UPDATED";
    /**
     * One job id is used for every profile; schedule() tells profiles apart by the "profile"
     * string in the job extras.
     */
    static final int JOB_ID = 47062;
    /**
     * A single thread, so enqueue, kick and runJob work never overlaps and each queue
     * read-modify-write sees the previous one's result.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    private static final Object QUEUE_LOCK = new Object();
    /**
     * The cancellation of the request in flight, published so cancelAndClear and settingsChanged
     * can abort it from another thread; drain resets it to null when the request ends.
     */
    private static volatile AiTransport.Cancellation activeCancellation;
    /**
     * Set while drain runs; a second drain call returns at once instead of competing for tasks.
     */
    private static volatile boolean draining;
    /**
     * Profile of the running drain, or "" when idle, so a cancel only reaches a request for the
     * same profile.
     */
    private static volatile String activeProfile = "";
    // Marks attempt rows written by this process instance.
    private static final String PROCESS = UUID.randomUUID().toString();
    /**
     * Holds "profile|identity(key, contentHash, "")" for the open attempt, or "" when none. It is
     * read and written only under AiSettings.LOCK, and while it is set beginAttempt throws BUSY.
     */
    private static String activeAttempt = "";
    /**
     * The queue cap: enqueue drops the oldest entries above it, and read() rejects a file that
     * holds more.
     */
    static final int MAX_TASKS = 60;

    private AiAutoSummaries() {}

    /**
     * Queues at most the first 10 keys.
     */
    public static void enqueueVisible(Context context, String profile, List<NoticeKey> keys) {
        enqueue(context, profile, keys, 10);
    }

    /**
     * Queues at most the first 20 keys.
     */
    public static void enqueueNew(Context context, String profile, List<NoticeKey> keys) {
        enqueue(context, profile, keys, 20);
    }

    /**
     * Filters the keys and adds or revives waiting tasks on the worker, then schedules a job and
     * starts a drain if anything was added. Every failure is swallowed.
     */
    private static void enqueue(
            Context context,
            final String profile,
            List<NoticeKey> keys,
            int maxKeys
    ) {
        // Ownership is checked on the calling thread and again on the worker, together with the
        // automatic-summary setting.
        if (keys == null || keys.isEmpty() || !AiProfile.owns(context, profile)) return;
        final Context appContext = context.getApplicationContext();
        // Copies the leading keys, because subList is only a view of the caller's list and the
        // task runs later on another thread.
        final List<NoticeKey> immutableKeys = new ArrayList<>(
                keys.subList(0, Math.min(maxKeys, keys.size())));
        WORKER.execute(() -> {
            boolean added = false;
            try {
                AiSettings settings = new AiSettings(appContext, profile);
                if (!settings.automaticEnabled()
                        || !AiProfile.owns(appContext, profile)) return;
                // Config and policy snapshot are loaded before the locks are taken; their hashes
                // go into each task's cache hash.
                AiSettings.Config config = settings.load();
                PolicyLibrary.Snapshot policies = new PolicyLibrary(appContext, profile).snapshot();
                // Locks are taken as AiSettings.LOCK, then QUEUE_LOCK, so attempt checks and the
                // queue rewrite happen without a drain changing either in between.
                synchronized (AiSettings.LOCK) {
                    synchronized (QUEUE_LOCK) {
                        List<Task> tasks = read(appContext, profile);
                        try (CampusNoticeStore store = new CampusNoticeStore(appContext, profile)) {
                            KeywordRules rules = KeywordRules.load(appContext, profile);
                            // If the keyword rules cannot be loaded, the whole batch is dropped
                            // and the file is not rewritten.
                            if (rules.loadFailed) return;
                            for (NoticeKey key : immutableKeys) {
                                CachedNotice notice = store.find(key);
                                SummaryInput input = store.summaryInput(key);
                                if (notice == null || input == null
                                        || blocked(rules, input)) continue;
                                AiEvidence.Snapshot evidence = context(
                                        input, policies, settings.automaticPolicies());
                                // The cache hash covers evidence, config hash and summary format.
                                // A stored summary for the same content and cache hash means there
                                // is nothing to do.
                                String cacheHash = cacheHash(evidence, config);
                                if (store.findSummary(key, input.contentHash, cacheHash) != null
                                        || attempted(appContext, profile, key, input.contentHash)) continue;
                                String id = identity(key, input.contentHash, cacheHash);
                                // An already queued task is only revived, never duplicated.
                                boolean known = false;
                                for (Task task : tasks) {
                                    if (!task.id.equals(id)) continue;
                                    // Revival rules: a stale task goes back to waiting, and a
                                    // quota task does so only while usedToday is below dailyLimit.
                                    // Waiting, sending, uncertain, failed and done tasks stay as
                                    // they are but still count as known.
                                    if (task.state.equals("stale")
                                            || (task.state.equals("quota")
                                            && settings.usedToday() < settings.dailyLimit())) {
                                        task.state = "waiting";
                                        added = true;
                                    }
                                    known = true;
                                    break;
                                }
                                if (known) continue;
                                // An older waiting task for the same notice, whose content or
                                // cache hash differs, is replaced. Tasks for that notice in other
                                // states are kept.
                                tasks.removeIf(task -> task.key.equals(key)
                                        && task.state.equals("waiting"));
                                tasks.add(new Task(id, key, input.contentHash, cacheHash,
                                        "waiting", System.currentTimeMillis(),
                                        config.revision));
                                while (tasks.size() > MAX_TASKS) tasks.remove(0);
                                added = true;
                            }
                        }
                        // The file is rewritten only when a task was added or revived.
                        if (added) write(appContext, profile, tasks);
                    }
                }
                // The job is scheduled first, so waiting tasks left after this drain's three
                // requests are still picked up later. The drain itself never sees a stop request
                // here.
                if (added) {
                    schedule(appContext, profile);
                    drain(appContext, profile, () -> false);
                }
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Uses the sync engine's current profile, else the last profile saved in "reader-local"
     * preferences, else "local". Then it schedules and drains on the worker if automatic summaries
     * are on.
     */
    public static void kick(Context context) {
        String profile = CampusSyncEngine.currentProfile();
        if (profile == null || profile.isEmpty()) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "reader-local", Context.MODE_PRIVATE);
            profile = prefs.getString(ReaderPreferences.lastProfileKey(), "local");
        }
        Context appContext = context.getApplicationContext();
        if (!AiProfile.owns(appContext, profile)) return;
        // An effectively final copy is needed for the lambda.
        String finalProfile = profile;
        WORKER.execute(() -> {
            try {
                if (new AiSettings(appContext, finalProfile).automaticEnabled()) {
                    schedule(appContext, finalProfile);
                    drain(appContext, finalProfile, () -> false);
                }
            } catch (RuntimeException ignored) {
            }
        });
    }

    /**
     * Scans tasks newest first. The first task for the key in one of five listed states decides
     * the message. "stale", "done" and other states fall through to older entries, and an
     * unreadable queue or no match gives the default text.
     */
    public static String status(Context context, String profile, NoticeKey key) {
        try {
            synchronized (QUEUE_LOCK) {
                List<Task> tasks = read(context, profile);
                for (int i = tasks.size() - 1; i >= 0; i--) {
                    Task task = tasks.get(i);
                    if (!task.key.equals(key)) continue;
                    switch (task.state) {
                        case "waiting":
                            return "摘要已排队，联网后自动处理。";
                        case "sending":
                            return "正在生成摘要，稍后自动更新。";
                        case "quota":
                            return "今日摘要额度已用完，可明天继续。";
                        case "uncertain":
                            return "上次请求结果未知，未自动重发；可在摘要页手动重试。";
                        case "failed":
                            return "摘要生成失败，未自动重复请求；可在摘要页重试。";
                        default:
                            break;
                    }
                }
            }
        } catch (RuntimeException ignored) {
        }
        return "暂无缓存摘要，自动摘要会优先处理当前页和新通知。";
    }

    /**
     * Aborts an in-flight request only if it belongs to this profile, empties the queue file and
     * deletes every attempt row. After that, attempted() no longer keeps these notices from being
     * queued again.
     */
    public static void cancelAndClear(Context context, String profile) {
        if (profile.equals(activeProfile) && activeCancellation != null)
            activeCancellation.cancel();
        synchronized (QUEUE_LOCK) { write(context, profile, new ArrayList<>()); }
        synchronized (AiSettings.LOCK) {
            try (CampusNoticeStore store = new CampusNoticeStore(context, profile)) {
                attemptDb(store).delete("ai_attempts", null, null);
            }
        }
        updated(context);
    }

    /**
     * Only aborts the in-flight request of this profile; drain then classifies that task, and the
     * queue is otherwise untouched.
     */
    public static void settingsChanged(Context context, String profile) {
        if (profile.equals(activeProfile) && activeCancellation != null)
            activeCancellation.cancel();
        updated(context);
    }

    /**
     * Lets other classes send the same cache invalidation and broadcast after they change a
     * summary.
     */
    public static void resultUpdated(Context context) {
        updated(context);
    }

    /**
     * True if any task for the key is waiting or sending. A queue that cannot be read counts as
     * not pending.
     */
    public static boolean isPending(Context context, String profile, NoticeKey key) {
        try {
            synchronized (QUEUE_LOCK) {
                for (Task task : read(context, profile)) {
                    if (task.key.equals(key)
                            && (task.state.equals("waiting")
                            || task.state.equals("sending"))) return true;
                }
            }
        } catch (RuntimeException ignored) {
        }
        return false;
    }

    /**
     * Runs a drain on the worker that stops when the job's flag is set. finished runs in the
     * finally block whether drain returns or throws, and the Future lets the caller wait for it or
     * cancel it.
     */
    static Future<?> runJob(Context context, String profile,
                            AtomicBoolean cancelled, Runnable finished) {
        Context appContext = context.getApplicationContext();
        return WORKER.submit(() -> {
            try {
                drain(appContext, profile, cancelled::get);
            } finally {
                finished.run();
            }
        });
    }

    // Sends at most three requests per run; the rest is left to a scheduled job.
    private static void drain(
            Context context, String profile, BooleanSupplier stop) {
        // This check is outside the try, so an early return leaves the running drain's state
        // alone. The finally block resets draining, activeProfile and activeCancellation.
        if (draining) return;
        draining = true;
        activeProfile = profile;
        int started = 0;
        try {
            // started counts only requests actually sent. Stale or done skips loop without
            // counting, so a run with five stale tasks and three sendable ones still sends three.
            while (started < 3 && !stop.getAsBoolean()
                    && AiProfile.owns(context, profile)) {
                // Settings and config are re-read every iteration, so changes between requests
                // take effect before the next one.
                AiSettings settings = new AiSettings(context, profile);
                if (!settings.automaticEnabled()) return;
                AiSettings.Config config = settings.load();
                // With the daily limit reached, every waiting task becomes quota. next() or
                // enqueue revives them once usedToday is again below dailyLimit.
                if (settings.usedToday() >= settings.dailyLimit()) {
                    markWaiting(context, profile, "quota");
                    return;
                }
                // Offline: the job that needs a network takes over, and this run ends.
                if (!network(context)) {
                    schedule(context, profile);
                    return;
                }
                // next() also turns any leftover sending task into uncertain before picking one.
                Task task = next(context, profile);
                if (task == null) return;
                try (CampusNoticeStore store = new CampusNoticeStore(context, profile)) {
                    SummaryInput input = store.summaryInput(task.key);
                    // The notice is gone or its content changed since queueing. A later enqueue
                    // with the new content creates a fresh task.
                    if (input == null || !input.contentHash.equals(task.content)) {
                        setState(context, profile, task, "stale");
                        continue;
                    }
                    KeywordRules rules = KeywordRules.load(context, profile);
                    if (rules.loadFailed || blocked(rules, input)) {
                        setState(context, profile, task, "stale");
                        continue;
                    }
                    PolicyLibrary policyLibrary = new PolicyLibrary(context, profile);
                    PolicyLibrary.Snapshot capturedPolicies = policyLibrary.snapshot();
                    boolean usesPolicies = settings.automaticPolicies();
                    AiEvidence.Snapshot request = context(
                            input, capturedPolicies, usesPolicies);
                    // Recomputing the hash from current policies and config catches settings
                    // changes made after queueing; a mismatch makes the task stale.
                    if (!cacheHash(request, config).equals(task.hash)) {
                        setState(context, profile, task, "stale");
                        continue;
                    }
                    // A summary was saved by another path meanwhile, so the task is marked done
                    // with no request.
                    if (store.findSummary(
                            task.key, input.contentHash, task.hash) != null) {
                        setState(context, profile, task, "done");
                        continue;
                    }
                    AiTransport.Cancellation cancellation =
                            new AiTransport.Cancellation();
                    activeCancellation = cancellation;
                    // beginAttempt calls the guard under the lock and it is also passed to the
                    // transport. drain itself calls it twice before saving. It throws STALE when a
                    // stop is requested, the profile is no longer owned, automatic mode is off,
                    // the config changed, policies changed while in use, keywords fail to load or
                    // block the notice, or the stored content or cache generation moved on.
                    AiTransport.Guard guard = () -> {
                        cancellation.check();
                        if (stop.getAsBoolean()
                                || !AiProfile.owns(context, profile)
                                || !settings.automaticEnabled()
                                || !settings.isCurrent(config)) {
                            throw new IOException("STALE");
                        }
                        if (usesPolicies && !policyLibrary.isCurrent(
                                capturedPolicies.revision)) {
                            throw new IOException("STALE");
                        }
                        KeywordRules exactRules = KeywordRules.load(
                                context, profile);
                        if (exactRules.loadFailed
                                || blocked(exactRules, input)) {
                            throw new IOException("STALE");
                        }
                        // Opens a separate store to compare the current stored row with the
                        // captured input.
                        try (CampusNoticeStore revisionStore =
                                     new CampusNoticeStore(context, profile)) {
                            SummaryInput current =
                                    revisionStore.summaryInput(task.key);
                            if (current == null || current.cacheGeneration
                                    != input.cacheGeneration
                                    || !current.contentHash.equals(
                                            input.contentHash)) {
                                throw new IOException("STALE");
                            }
                        }
                    };
                    // False means an attempt row for this content already exists, so the task
                    // becomes uncertain rather than resent. BUSY and QUOTA are thrown instead and
                    // reach the outer catch.
                    if (!beginAttempt(context, profile, task.key,
                            input.contentHash, false, settings, config, guard)) {
                        setState(context, profile, task, "uncertain");
                        continue;
                    }
                    // Set only after quota is reserved and the attempt row written. If the process
                    // dies here, next() turns sending into uncertain rather than sending again.
                    // A failed queue write still closes the attempt, so later ones are not BUSY.
                    try {
                        setState(context, profile, task, "sending");
                    } catch (RuntimeException e) {
                        finishAttempt(context, profile, task.key, input.contentHash, "uncertain");
                        throw e;
                    }
                    // Counted only once the task is marked sending, after quota is reserved.
                    started++;
                    updated(context);
                    try {
                        // The response is parsed against the same evidence snapshot that was sent.
                        AiBriefSummary summary = AiBriefSummary.parse(
                                AiTransport.requestJson(
                                        config, AiBriefSummary.instruction(),
                                        request.exactText, cancellation, guard),
                                request);
                        // Checked once before taking the lock and again inside it, so a change
                        // made while waiting for the lock still stops the save.
                        guard.check();
                        synchronized (AiSettings.LOCK) {
                            guard.check();
                            long now = System.currentTimeMillis();
                            // Both the summary row and the core cache must be saved. Either
                            // failing throws STALE, which the catch below turns into uncertain.
                            if (!store.saveSummaryIfCurrent(task.key,
                                    input.contentHash, input.cacheGeneration,
                                    task.hash, summary.json, now)
                                    || !AiCoreCache.save(store, task.key, input,
                                    config, summary, now)) {
                                throw new IOException("STALE");
                            }
                        }
                        setState(context, profile, task, "done");
                        finishAttempt(context, profile, task.key,
                                input.contentHash, "done");
                        ReaderNotifications.updateSummary(
                                context, profile, task.key);
                    } catch (Exception e) {
                        // An IOException other than ResponseException, such as a network error or
                        // STALE, gives uncertain; ResponseException or any other exception gives
                        // failed. The attempt row is always closed as uncertain here, so automatic
                        // mode will not retry it.
                        setState(context, profile, task,
                                e instanceof IOException
                                        && !(e instanceof AiTransport.ResponseException)
                                        ? "uncertain" : "failed");
                        finishAttempt(context, profile, task.key,
                                input.contentHash, "uncertain");
                    } finally {
                        // Runs on success and failure, so listeners see the task leave sending.
                        activeCancellation = null;
                        updated(context);
                    }
                } catch (Exception e) {
                    // BUSY means another attempt is open. The task goes back to waiting, and a job
                    // retries it later.
                    if ("BUSY".equals(e.getMessage())) {
                        setState(context, profile, task, "waiting");
                        schedule(context, profile);
                        return;
                    }
                    // QUOTA means the reservation was refused; this task waits for quota and the
                    // run ends.
                    if ("QUOTA".equals(e.getMessage())) {
                        setState(context, profile, task, "quota");
                        return;
                    }
                    // Any other failure, such as a guard STALE raised inside beginAttempt or a
                    // queue storage error, makes the task stale, and the loop continues.
                    setState(context, profile, task, "stale");
                }
            }
            // Reached only when the loop ends by its own conditions. schedule() adds a job only if
            // waiting tasks remain.
            if (AiProfile.owns(context, profile)
                    && new AiSettings(context, profile).automaticEnabled()) {
                schedule(context, profile);
            }
        } finally {
            draining = false;
            activeProfile = "";
            activeCancellation = null;
        }
    }

    /**
     * Case-insensitive substring match over title, a newline and body, lower-cased with
     * Locale.ROOT. For example, the word "Exam" blocks the title "Final exam dates". Disabled
     * rules block nothing.
     */
    private static boolean blocked(KeywordRules rules, SummaryInput input) {
        if (!rules.blockedEnabled) return false;
        String haystack = (input.title + "\n" + input.bodyText)
                .toLowerCase(Locale.ROOT);
        for (String word : rules.blockedWords) {
            if (haystack.contains(word.toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    /**
     * True only if the active network reports the INTERNET capability. Any RuntimeException, such
     * as a SecurityException, counts as offline.
     */
    private static boolean network(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = manager == null ? null : manager.getActiveNetwork();
            NetworkCapabilities caps = network == null ? null
                    : manager.getNetworkCapabilities(network);
            return caps != null && caps.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Does nothing if automatic mode is off, the profile is not owned or no task is waiting. It
     * adds no second job when a pending job with JOB_ID already carries this profile. Otherwise it
     * schedules AiAutoJobService with any network and at least 5 seconds delay, and swallows all
     * runtime errors, including an unreadable queue.
     */
    private static void schedule(Context context, String profile) {
        try {
            if (!new AiSettings(context, profile).automaticEnabled()
                    || !AiProfile.owns(context, profile)) return;
            synchronized (QUEUE_LOCK) {
                boolean pending = false;
                for (Task task : read(context, profile)) {
                    if (task.state.equals("waiting")) { pending = true; break; }
                }
                if (!pending) return;
            }
            JobScheduler scheduler = (JobScheduler) context
                    .getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler == null) return;
            for (JobInfo info : scheduler.getAllPendingJobs()) {
                if (info.getId() == JOB_ID
                        && profile.equals(info.getExtras().getString("profile"))) return;
            }
            PersistableBundle extras = new PersistableBundle();
            extras.putString("profile", profile);
            scheduler.schedule(new JobInfo.Builder(
                    JOB_ID, new ComponentName(context, AiAutoJobService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setMinimumLatency(5_000)
                    .setExtras(extras)
                    .build());
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * With policies off, an empty snapshot with revision 0 is passed, so the evidence and cache
     * hash do not depend on the policy library. The third list is always empty here.
     */
    static AiEvidence.Snapshot context(
            SummaryInput input,
            PolicyLibrary.Snapshot policies,
            boolean includePolicies) {
        return AiEvidence.build(input,
                includePolicies
                        ? policies : new PolicyLibrary.Snapshot(
                        0, Collections.emptyList()),
                Collections.emptyList());
    }

    // The suffix ties cached results to the brief summary format.
    static String cacheHash(
            AiEvidence.Snapshot request, AiSettings.Config config) {
        // The NUL separator keeps the two parts apart. Changing VERSION changes every hash, so old
        // summaries stop matching and queued tasks turn stale in drain.
        return SummaryInput.hash(request.cacheHash(config.configHash)
                + "\0" + AiBriefSummary.VERSION);
    }

    /**
     * Hashes NUL-separated source, stable id, content hash and cache hash, so the same notice gets
     * a new id when its content or settings change. read() recomputes it to reject altered rows,
     * and beginAttempt passes an empty cache hash to identify only notice and content.
     */
    static String identity(NoticeKey key, String content, String hash) {
        return SummaryInput.hash(key.source + "\0" + key.stableId + "\0"
                + content + "\0" + hash);
    }

    /**
     * Creates the table on first use in each call. The primary key allows one row per notice, so a
     * new attempt replaces the previous one. Rows are declared to cascade when their notice row is
     * deleted.
     */
    private static SQLiteDatabase attemptDb(CampusNoticeStore store) {
        SQLiteDatabase db = store.getWritableDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS ai_attempts ("
                + "source TEXT NOT NULL,stable_id TEXT NOT NULL,"
                + "content_hash TEXT NOT NULL,state TEXT NOT NULL,owner TEXT NOT NULL,"
                + "attempted_ms INTEGER NOT NULL,PRIMARY KEY(source,stable_id),"
                + "FOREIGN KEY(source,stable_id) REFERENCES campus_notices(source,stable_id) "
                + "ON DELETE CASCADE)");
        return db;
    }

    /**
     * True only when a row exists and its content hash matches; the row's state is not considered.
     */
    static boolean attempted(
            Context context, String profile, NoticeKey key, String contentHash) {
        synchronized (AiSettings.LOCK) {
            try (CampusNoticeStore store = new CampusNoticeStore(context, profile);
                 Cursor cursor = attemptDb(store).query("ai_attempts",
                         new String[]{"content_hash"}, "source=? AND stable_id=?",
                         new String[]{key.source, key.stableId}, null, null, null)) {
                return cursor.moveToFirst() && contentHash.equals(cursor.getString(0));
            }
        }
    }

    /**
     * Runs in this order under AiSettings.LOCK: guard check, BUSY if an attempt is open, an
     * existing same-content row check, quota reservation, row write, then activeAttempt. Automatic
     * calls return false for any same-content row. Manual ones return false only if that row is
     * sending and owned by this process. A successful call must be paired with finishAttempt, or
     * later attempts stay BUSY.
     */
    static boolean beginAttempt(
            Context context,
            String profile,
            NoticeKey key,
            String contentHash,
            boolean manual,
            AiSettings settings,
            AiSettings.Config expected,
            AiTransport.Guard guard
    ) throws IOException {
        synchronized (AiSettings.LOCK) {
            guard.check();
            if (!activeAttempt.isEmpty()) throw new IOException("BUSY");
            try (CampusNoticeStore store = new CampusNoticeStore(context, profile)) {
                SQLiteDatabase db = attemptDb(store);
                try (Cursor cursor = db.query("ai_attempts", new String[]{
                                "content_hash", "state", "owner"},
                        "source=? AND stable_id=?",
                        new String[]{key.source, key.stableId}, null, null, null)) {
                    if (cursor.moveToFirst() && contentHash.equals(cursor.getString(0))) {
                        if (!manual || ("sending".equals(cursor.getString(1))
                                && PROCESS.equals(cursor.getString(2)))) return false;
                    }
                }
                // Quota is reserved against the expected config; a refusal throws QUOTA before any
                // row is written.
                if (!settings.reserve(expected)) throw new IOException("QUOTA");
                ContentValues values = new ContentValues();
                values.put("source", key.source);
                values.put("stable_id", key.stableId);
                values.put("content_hash", contentHash);
                values.put("state", "sending");
                values.put("owner", PROCESS);
                values.put("attempted_ms", System.currentTimeMillis());
                // CONFLICT_REPLACE overwrites the notice's previous row with state sending and
                // this process as owner.
                if (db.insertWithOnConflict("ai_attempts", null, values,
                        SQLiteDatabase.CONFLICT_REPLACE) < 0)
                    throw new IOException("QUEUE_STORAGE");
                activeAttempt = profile + "|" + identity(key, contentHash, "");
                return true;
            }
        }
    }

    /**
     * Updates only a row with this content hash that is owned by this process, and swallows
     * database errors. activeAttempt is cleared in finally whenever it names this notice and
     * content.
     */
    static void finishAttempt(
            Context context,
            String profile,
            NoticeKey key,
            String contentHash,
            String state
    ) {
        synchronized (AiSettings.LOCK) {
            try (CampusNoticeStore store = new CampusNoticeStore(context, profile)) {
                ContentValues values = new ContentValues();
                values.put("state", state);
                attemptDb(store).update("ai_attempts", values,
                        "source=? AND stable_id=? AND content_hash=? AND owner=?",
                        new String[]{key.source, key.stableId, contentHash, PROCESS});
            } catch (RuntimeException ignored) {
            } finally {
                if (activeAttempt.equals(profile + "|"
                        + identity(key, contentHash, ""))) activeAttempt = "";
            }
        }
    }

    /**
     * quotaAvailable is read before the lock. The pass turns every sending task into uncertain and
     * picks the first waiting task in file order, which is the oldest added. If none is waiting
     * and quota is left, the first quota task is revived, and the file is written only when
     * something changed.
     */
    private static Task next(Context context, String profile) {
        boolean quotaAvailable = new AiSettings(context, profile).usedToday()
                < new AiSettings(context, profile).dailyLimit();
        synchronized (QUEUE_LOCK) {
            List<Task> tasks = read(context, profile);
            boolean changed = false;
            Task waiting = null;
            for (Task task : tasks) {
                if (task.state.equals("sending")) {
                    task.state = "uncertain";
                    changed = true;
                }
                if (waiting == null && task.state.equals("waiting")) waiting = task;
            }
            if (waiting == null && quotaAvailable) {
                for (Task task : tasks) {
                    if (task.state.equals("quota")) {
                        task.state = "waiting";
                        waiting = task;
                        changed = true;
                        break;
                    }
                }
            }
            if (changed) write(context, profile, tasks);
            return waiting;
        }
    }

    /**
     * Moves every waiting task to the given state; drain passes only "quota". The file is always
     * rewritten and a broadcast sent.
     */
    private static void markWaiting(Context context, String profile, String state) {
        synchronized (QUEUE_LOCK) {
            List<Task> tasks = read(context, profile);
            for (Task task : tasks) {
                if (task.state.equals("waiting")) task.state = state;
            }
            write(context, profile, tasks);
        }
        updated(context);
    }

    /**
     * Matches by id. If the task has left the queue, for example after cancelAndClear, no state
     * changes but the file is still rewritten.
     */
    private static void setState(
            Context context, String profile, Task changed, String state) {
        synchronized (QUEUE_LOCK) {
            List<Task> tasks = read(context, profile);
            for (Task task : tasks) {
                if (task.id.equals(changed.id)) {
                    task.state = state;
                    break;
                }
            }
            write(context, profile, tasks);
        }
    }

    /**
     * The profile must be "local" or "campus:" followed by 64 lowercase hex digits, else
     * IllegalArgumentException. The file name uses its hash, in the no-backup directory.
     */
    private static AtomicFile file(Context context, String profile) {
        if (!profile.equals("local") && !profile.matches("campus:[a-f0-9]{64}"))
            throw new IllegalArgumentException("Invalid profile");
        return new AtomicFile(new File(context.getApplicationContext()
                .getNoBackupFilesDir(), "ai-queue-"
                + SummaryInput.hash(profile) + ".json"));
    }

    /**
     * An empty list is returned only when neither the base file nor AtomicFile's .bak copy exists;
     * openRead falls back to the backup.
     */
    static List<Task> read(Context context, String profile) {
        AtomicFile atomic = file(context, profile);
        List<Task> tasks = new ArrayList<>();
        if (!atomic.getBaseFile().exists() && !new File(
                atomic.getBaseFile() + ".bak").exists()) return tasks;
        try (InputStream input = atomic.openRead()) {
            // Reads at most 512 KiB, validates the JSON, then requires schema 1, at most MAX_TASKS
            // entries, 64-hex content and hash, and an id matching identity(). Any failure becomes
            // one IllegalStateException with a user message, and the queue stays unreadable until
            // cancelAndClear writes an empty list.
            String json = new String(PolicyImport.readBounded(
                    input, 512 * 1024), StandardCharsets.UTF_8);
            AiGroundedSummary.validateJson(json);
            JSONObject root = new JSONObject(json);
            if (root.getInt("schema") != 1) throw new IOException("Queue schema");
            JSONArray values = root.getJSONArray("tasks");
            if (values.length() > MAX_TASKS) throw new IOException("Queue size");
            for (int i = 0; i < values.length(); i++) {
                JSONObject value = values.getJSONObject(i);
                Task task = new Task(value.getString("id"),
                        CampusNoticeStore.summaryKey(value.getString("source"),
                                value.getString("stable")),
                        value.getString("content"), value.getString("hash"),
                        value.getString("state"), value.getLong("created"),
                        value.getLong("revision"));
                if (!task.id.equals(identity(task.key, task.content, task.hash))
                        || !task.content.matches("[a-f0-9]{64}")
                        || !task.hash.matches("[a-f0-9]{64}"))
                    throw new IOException("Queue identity");
                tasks.add(task);
            }
        } catch (Exception ignored) {
            throw new IllegalStateException("摘要任务暂时无法读取，请在设置中清理任务后重试");
        }
        return tasks;
    }

    /**
     * Writes every field of every task. The 512 KiB check runs before the file is opened, so a
     * rejected write leaves the previous file intact and anything written stays within read()'s
     * limit. Failures roll back through failWrite and become IllegalStateException.
     */
    static void write(Context context, String profile, List<Task> tasks) {
        AtomicFile atomic = file(context, profile);
        FileOutputStream output = null;
        try {
            JSONArray values = new JSONArray();
            for (Task task : tasks) {
                values.put(new JSONObject()
                        .put("id", task.id)
                        .put("source", task.key.source)
                        .put("stable", task.key.stableId)
                        .put("content", task.content)
                        .put("hash", task.hash)
                        .put("state", task.state)
                        .put("created", task.created)
                        .put("revision", task.revision));
            }
            byte[] bytes = new JSONObject().put("schema", 1).put("tasks", values)
                    .toString().getBytes(StandardCharsets.UTF_8);
            if (bytes.length > 512 * 1024) throw new IOException("Queue limit");
            output = atomic.startWrite();
            output.write(bytes);
            atomic.finishWrite(output);
        } catch (Exception ignored) {
            if (output != null) atomic.failWrite(output);
            throw new IllegalStateException("摘要任务未能保存");
        }
    }

    /**
     * The presentation cache is cleared before the broadcast goes out.
     */
    private static void updated(Context context) {
        AiSummaryPresentation.invalidateCache();
        context.sendBroadcast(new Intent(ACTION_UPDATED)
                .setPackage(context.getPackageName()));
    }

    /**
     * One queued request. The id is derived from key, content hash and cache hash; content is the
     * notice's content hash and hash its cache hash. state is the only mutable field and takes
     * waiting, sending, quota, stale, uncertain, failed or done; created is a millisecond time and
     * revision the config revision.
     */
    static final class Task {
        final String id;
        final NoticeKey key;
        final String content;
        final String hash;
        String state;
        final long created;
        final long revision;

        Task(String id, NoticeKey key, String content, String hash, String state,
             long created, long revision) {
            this.id = id;
            this.key = key;
            this.content = content;
            this.hash = hash;
            this.state = state;
            this.created = created;
            this.revision = revision;
        }
    }
}
