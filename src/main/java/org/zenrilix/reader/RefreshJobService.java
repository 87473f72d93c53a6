/*
 * Runs one background sync at a time for the current profile, or for the last used profile when
 * none is current. onStartJob refuses work when configuration is missing, a run is active or
 * background refresh is off; otherwise it hands the work to a single-thread worker and returns
 * true. The worker syncs with a stop check, publishes the result only if it is still wanted, and
 * posts to the main thread to clear the active run and call jobFinished. onStopJob and onDestroy
 * mark the run stopped and cancel its future.
 */
package org.zenrilix.reader;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.zenrilix.auth.CampusApplication;
import org.zenrilix.auth.CampusConfiguration;

public final class RefreshJobService extends JobService {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Read and written only on the main thread: in the lifecycle callbacks and in the block the
     * worker posts.
     */
    private Run active;

    @Override
    public boolean onStartJob(JobParameters params) {
        ReaderPreferences preferences = new ReaderPreferences(this);
        // Returning false tells the scheduler there is no work still running for this call.
        if (!CampusConfiguration.isConfigured() || active != null) {
            return false;
        }
        if (!preferences.isBackgroundEnabled()) {
            NotificationHistory.record(this, getSharedPreferences("reader-local", MODE_PRIVATE)
                    .getString(ReaderPreferences.lastProfileKey(), ""), NotificationHistory.Reason.BACKGROUND_DISABLED, null, null, null, null);
            return false;
        }
        CampusApplication.auth().synchronizeSdkState();
        Run run = new Run(params);
        active = run;
        run.future = worker.submit(() -> {
            try {
                String current = CampusSyncEngine.currentProfile();
                // Falls back to the last profile key saved in the reader-local preferences, which
                // may be empty.
                String profile = current.isEmpty() ? getSharedPreferences("reader-local", MODE_PRIVATE)
                        .getString(ReaderPreferences.lastProfileKey(), "") : current;
                run.profile = profile;
                // Computed once; when true, the stop check below returns true from its first call.
                boolean wifiBlocked = preferences.isWifiOnly() && !RefreshScheduler.wifiConnected(this);
                if (wifiBlocked) {
                    NotificationHistory.record(this, profile, NotificationHistory.Reason.WIFI_REQUIRED, null, null, null, null);
                }
                // The stop check rereads preferences on each call, so turning background refresh
                // off or losing Wi-Fi during the sync ends it.
                CampusSyncEngine.Result result = CampusSyncEngine.syncPage(this, profile, null, true,
                        () -> run.stopped.get() || !new ReaderPreferences(this).isBackgroundEnabled()
                                || wifiBlocked
                                || new ReaderPreferences(this).isWifiOnly() && !RefreshScheduler.wifiConnected(this));
                // Results are published only when the run was not stopped, background refresh is
                // still on and the current profile is the same one the sync used, so a switched
                // profile does not get another profile's notifications.
                if (!run.stopped.get() && preferences.isBackgroundEnabled()
                        && profile.equals(CampusSyncEngine.currentProfile())) {
                    ReaderNotifications.publishResult(this, result);
                    AiAutoSummaries.kick(this);
                }
            } catch (RuntimeException exception) {
                NotificationHistory.record(this, run.profile, NotificationHistory.Reason.INTERNAL_ERROR, null, null, null, null);
                Log.w("CampusSync", "Background attempt failed");
            } finally {
                // Posted to the main thread so active is compared there; if onStopJob already
                // cleared this run, nothing happens and jobFinished is skipped. Passing false
                // means no retry.
                main.post(() -> {
                    if (active == run) {
                        active = null;
                        if (!run.stopped.get()) {
                            jobFinished(run.params, false);
                        }
                    }
                });
            }
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Run run = active;
        // Acts only for the job this run belongs to; returning false asks the scheduler not to
        // reschedule it.
        if (run != null && run.params.getJobId() == params.getJobId()) {
            NotificationHistory.record(this, run.profile, NotificationHistory.Reason.JOB_STOPPED, null, null, null, null);
            run.stopped.set(true);
            if (run.future != null) {
                run.future.cancel(true);
            }
            active = null;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        Run run = active;
        if (run != null) {
            run.stopped.set(true);
            if (active.future != null) {
                active.future.cancel(true);
            }
            active = null;
        }
        // shutdownNow interrupts the worker thread as well as dropping queued tasks.
        worker.shutdownNow();
        super.onDestroy();
    }

    /**
     * stopped is shared between the worker and the main thread; profile is volatile because the
     * worker writes it and onStopJob reads it.
     */
    private static final class Run {
        final JobParameters params;
        final AtomicBoolean stopped = new AtomicBoolean();
        volatile String profile = "";
        Future<?> future;

        Run(JobParameters params) {
            this.params = params;
        }
    }

}
