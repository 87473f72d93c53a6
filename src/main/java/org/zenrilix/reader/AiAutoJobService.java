/*
 * Runs a scheduled job that makes automatic summaries for the profile in the job extras, only when
 * that profile is owned and automatic mode is on. Work runs as a Future that watches the shared
 * stopped flag; stop and destroy set the flag and cancel it.
 */
package org.zenrilix.reader;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AiAutoJobService extends JobService {
    private final AtomicBoolean stopped = new AtomicBoolean();
    private JobParameters active;
    private Future<?> future;
    @Override public boolean onStartJob(JobParameters parameters) {
        String profile = parameters.getExtras().getString("profile", "");
        if (!AiProfile.owns(this, profile) || !new AiSettings(this, profile).automaticEnabled()) return false;
        active = parameters; stopped.set(false);
        // Finishing is posted to the main thread and guarded, so a late callback cannot finish a
        // job that was stopped or replaced.
        future = AiAutoSummaries.runJob(this, profile, stopped, () -> new Handler(Looper.getMainLooper())
                .post(() -> { if (active == parameters && !stopped.get()) { active = null; jobFinished(parameters, false); } }));
        return true;
    }
    @Override public boolean onStopJob(JobParameters parameters) {
        stopped.set(true); active = null;
        if (future != null) future.cancel(true);
        // False tells the scheduler not to reschedule the stopped job.
        return false;
    }
    @Override public void onDestroy() { stopped.set(true); if (future != null) future.cancel(true); super.onDestroy(); }
}
