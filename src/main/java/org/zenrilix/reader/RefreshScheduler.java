/*
 * Keeps a periodic refresh job and a one-off catch-up job registered with JobScheduler, both
 * served by RefreshJobService. schedule cancels both when the app is not configured or background
 * refresh is off; otherwise it starts one network callback for the process and registers the
 * periodic job unless an identical one is already pending. Network events call scheduleCatchUp,
 * which queues a catch-up job at least 10 seconds out, at most once per minute. From Android P,
 * Wi-Fi-only is enforced through a required network; on older versions the job checks
 * wifiConnected itself.
 */
package org.zenrilix.reader;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.PersistableBundle;
import android.util.Log;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.zenrilix.auth.CampusConfiguration;

public final class RefreshScheduler {
    /**
     * The two ids must stay distinct and stable, because pending and persisted jobs are found and
     * cancelled by id.
     */
    public static final int JOB_ID = 47_061;
    public static final int CATCH_UP_JOB_ID = 47_066;
    /**
     * Ensures the network callback is registered once per process; it is reset to false on failure
     * so a later schedule call tries again.
     */
    private static final AtomicBoolean OBSERVING = new AtomicBoolean();

    private RefreshScheduler() {
    }

    public static boolean schedule(Context context) {
        ReaderPreferences preferences = new ReaderPreferences(context);
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            return false;
        }
        if (!CampusConfiguration.isConfigured() || !preferences.isBackgroundEnabled()) {
            scheduler.cancel(JOB_ID);
            scheduler.cancel(CATCH_UP_JOB_ID);
            return true;
        }
        observeNetworks(context);
        long intervalMillis = TimeUnit.MINUTES.toMillis(preferences.getIntervalMinutes());
        try {
            // An identical pending job is kept so its timing is not reset. A changed interval,
            // Wi-Fi flag or schema value finds no match, and scheduling with the same id replaces
            // the job; for example, moving from 30 to 60 minutes replaces it.
            for (JobInfo pending : scheduler.getAllPendingJobs()) {
                if (pending.getId() == JOB_ID
                        && pending.getIntervalMillis() == intervalMillis
                        && pending.getExtras().getBoolean("wifiOnly", false) == preferences.isWifiOnly()
                        && pending.getExtras().getInt("schema", 0) == 1) {
                    return true;
                }
            }
            PersistableBundle extras = new PersistableBundle();
            extras.putInt("schema", 1);
            extras.putBoolean("wifiOnly", preferences.isWifiOnly());
            JobInfo.Builder builder = new JobInfo.Builder(JOB_ID,
                    new ComponentName(context, RefreshJobService.class))
                    .setPeriodic(intervalMillis)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .setExtras(extras);
            // Before P only NETWORK_TYPE_ANY applies, and the Wi-Fi rule is checked by the running
            // job.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && preferences.isWifiOnly()) {
                builder.setRequiredNetwork(new NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build());
            }
            return scheduler.schedule(builder.build()) == JobScheduler.RESULT_SUCCESS;
        } catch (RuntimeException exception) {
            Log.w("CampusSync", "Schedule failed: " + exception.getClass().getSimpleName());
            return false;
        }
    }

    public static boolean scheduleCatchUp(Context context) {
        Context appContext = context.getApplicationContext();
        ReaderPreferences preferences = new ReaderPreferences(appContext);
        if (!preferences.isBackgroundEnabled() || !CampusConfiguration.isConfigured()) {
            return false;
        }
        JobScheduler scheduler = (JobScheduler) appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            return false;
        }
        // Locked so that two network callbacks at once cannot both pass the pending check and the
        // time check and queue twice.
        synchronized (RefreshScheduler.class) {
            try {
                for (JobInfo pending : scheduler.getAllPendingJobs()) {
                    if (pending.getId() == CATCH_UP_JOB_ID) {
                        return true;
                    }
                }
                // Queue at most one catch-up job per minute.
                SharedPreferences state = appContext.getSharedPreferences("refresh-network", Context.MODE_PRIVATE);
                long now = System.currentTimeMillis();
                long last = state.getLong("lastQueued", 0L);
                // Example: queued 30 seconds ago, so it returns true without queuing. If last is
                // later than now, as after the clock moved back, the throttle is skipped.
                if (now >= last && now - last < 60_000L) {
                    return true;
                }
                JobInfo.Builder builder = new JobInfo.Builder(CATCH_UP_JOB_ID,
                        new ComponentName(appContext, RefreshJobService.class))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setMinimumLatency(10_000L);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && preferences.isWifiOnly()) {
                    builder.setRequiredNetwork(new NetworkRequest.Builder()
                            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            .build());
                }
                boolean queued = scheduler.schedule(builder.build()) == JobScheduler.RESULT_SUCCESS;
                if (queued) {
                    // The time is saved only after a successful queue, so a failed attempt can be
                    // retried right away.
                    state.edit().putLong("lastQueued", now).apply();
                }
                return queued;
            } catch (RuntimeException ignored) {
                return false;
            }
        }
    }

    private static void observeNetworks(Context context) {
        if (!OBSERVING.compareAndSet(false, true)) {
            return;
        }
        Context app = context.getApplicationContext();
        try {
            ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) {
                OBSERVING.set(false);
                return;
            }
            // A request with no extra criteria lets the callback hear about networks in general;
            // each event funnels into scheduleCatchUp.
            manager.registerNetworkCallback(new NetworkRequest.Builder().build(),
                    new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            scheduleCatchUp(app);
                        }

                        @Override
                        public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                            // Capability changes can arrive often; the pending-job check and the
                            // one-minute throttle in scheduleCatchUp absorb the repeats.
                            if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                                scheduleCatchUp(app);
                            }
                        }
                    });
        } catch (RuntimeException ignored) {
            OBSERVING.set(false);
        }
    }

    /**
     * Cancels both jobs whatever the preferences say.
     */
    public static void cancel(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) {
            scheduler.cancel(JOB_ID);
            scheduler.cancel(CATCH_UP_JOB_ID);
        }
    }

    /**
     * Looks only at the active network's transport; no manager, no active network, or any runtime
     * error counts as not on Wi-Fi.
     */
    static boolean wifiConnected(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) {
                return false;
            }
            Network network = manager.getActiveNetwork();
            NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
            return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        } catch (RuntimeException exception) {
            return false;
        }
    }

}
