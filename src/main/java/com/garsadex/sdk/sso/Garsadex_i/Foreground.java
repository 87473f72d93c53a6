/*
 * Tracks whether the app is in the foreground by receiving Activity lifecycle callbacks from the
 * Application and notifying registered listeners on each change. Start and resume callbacks set
 * the foreground flag and cancel any pending delayed check. A stop callback, or a check posted 2
 * seconds after a pause, clears the flag when that activity is the one last started or resumed.
 * The listener list is guarded by the instance lock and copied before callbacks run. init must run
 * before getInstance.
 */
package com.garsadex.sdk.sso.Garsadex_i;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import com.garsadex.sdk.utils.SFLogN;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class Foreground implements Application.ActivityLifecycleCallbacks {
    private static Foreground instance;
    /**
     * Starts at 0 and is only ever decremented, so it is negative after the first pause. From then
     * on, every pause that is not a configuration change posts a delayed check.
     */
    private int pauseCount = 0;
    private Activity pausedActivity;
    private Activity resumedActivity;
    private boolean isForeground;
    private ArrayList<Listener> listeners = new ArrayList<>(4);
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object, and
     * delayed checks run on that thread.
     */
    private Handler handler = new Handler();
    private Runnable delayedRunnable;

    /**
     * Only the first call creates and registers the instance. Later calls ignore their argument
     * and return the same object.
     */
    public static Foreground init(Application application) {
        if (instance == null) {
            instance = new Foreground();
            SFLogN.info("EasyappUtil_Foreground", "Foreground init");
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public static Foreground getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Foreground is not initialised - first invocation must use parameterised init/get");
        } else {
            return instance;
        }
    }

    public void addListener(Foreground.Listener listener) {
        synchronized (this) {
            this.listeners.add(listener);
        }
    }

    public void onActivityCreated(final Activity activity, Bundle bundle) {
    }

    public void onActivityResumed(final Activity activity) {
        SFLogN.info("EasyappUtil_Foreground", "became foreground");
        this.resumedActivity = activity;
        Runnable runnable = this.delayedRunnable;
        if (runnable != null) {
            this.handler.removeCallbacks(runnable);
        }
        // A resume caused by a configuration change such as rotation does not count as coming to
        // the foreground.
        if (!this.isForeground && activity != null && !activity.isChangingConfigurations()) {
            this.isForeground = true;
            SFLogN.warn("EasyappUtil_Foreground", "onActivityResumed, became foreground");
            this.dispatchBecameForeground();
        }

        // Set even when the branch above was skipped, for example on a configuration change, so a
        // later stop can still report going to the background.
        this.isForeground = true;
    }

    public void onActivityStarted(Activity activity) {
        this.resumedActivity = activity;
        Runnable runnable = this.delayedRunnable;
        if (runnable != null) {
            this.handler.removeCallbacks(runnable);
        }
        // onActivityStarted runs before onActivityResumed, so the foreground event is normally
        // dispatched here and the resume branch finds the flag already set.
        if (!this.isForeground && activity != null && !activity.isChangingConfigurations()) {
            this.isForeground = true;
            SFLogN.warn("EasyappUtil_Foreground", "onActivityStarted, became foreground");
            this.dispatchBecameForeground();
        }
    }

    private void dispatchBecameForeground() {
        Foreground.Listener[] snapshot;
        // Copy under the lock, notify outside it
        synchronized (this) {
            if (this.listeners.isEmpty()) {
                SFLogN.debug("EasyappUtil_Foreground", "listeners is Empty");
                return;
            }
            snapshot = new Foreground.Listener[this.listeners.size()];
            this.listeners.toArray(snapshot);
        }

        for (int i = 0; i < snapshot.length; ++i) {
            snapshot[i].onBecameForeground();
            SFLogN.debug("EasyappUtil_Foreground", "dispatchBecameForeground -- " + snapshot[i].toString());
        }
    }

    public void onActivityPaused(Activity activity) {
        this.pausedActivity = null;
        this.pauseCount--;
        // Example: the first pause takes the count from 0 to -1 and posts a check for 2000 ms
        // later. A start or resume arriving first removes that check. The weak reference keeps the
        // pending runnable from holding the activity alive.
        if (this.pauseCount < 0 && !activity.isChangingConfigurations()) {
            final WeakReference<Activity> activityRef = new WeakReference<>(activity);
            this.handler.postDelayed(this.delayedRunnable = new Runnable() {
                public void run() {
                    // If the activity has been garbage-collected, get() returns null and the check
                    // does nothing.
                    Foreground.this.checkBecameBackground(activityRef.get());
                }
            }, 2000L);
        }
    }

    public void onActivityStopped(Activity activity) {
        Runnable runnable = this.delayedRunnable;
        if (runnable != null) {
            this.handler.removeCallbacks(runnable);
        }
        // The stop supersedes the delayed check, so the pending one is removed and the check runs
        // now.
        this.checkBecameBackground(activity);
    }

    private void checkBecameBackground(Activity activity) {
        // When switching from A to B, B starts before A stops, so resumedActivity is already B and
        // A's stop dispatches nothing.
        if (this.isForeground && activity == this.resumedActivity && activity != null && !activity.isChangingConfigurations()) {
            this.isForeground = false;
            SFLogN.warn("EasyappUtil_Foreground", "went background");
            this.dispatchBecameBackground();
        }
    }

    private void dispatchBecameBackground() {
        Foreground.Listener[] snapshot;
        synchronized (this) {
            if (this.listeners.isEmpty()) {
                return;
            }
            snapshot = new Foreground.Listener[this.listeners.size()];
            this.listeners.toArray(snapshot);
        }

        for (int i = 0; i < snapshot.length; ++i) {
            snapshot[i].onBecameBackground();
        }
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    public void onActivityDestroyed(Activity activity) {
        // Drops the reference to a destroyed activity, so a later check cannot match it.
        if (this.resumedActivity == activity) {
            this.resumedActivity = null;
        }

    }

    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }
}
