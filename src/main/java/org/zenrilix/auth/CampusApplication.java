package org.zenrilix.auth;

import android.app.Application;
import android.content.Context;

/** The app process: installs the campus site and builds the one campus auth controller. */
public final class CampusApplication extends Application {
    private static volatile Context context;
    private static volatile CampusAuthController auth;

    @Override public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        CampusConfiguration.load(this);
        auth = new CampusAuthController(this);
        // Cold-start restore: a no-op without consent, a stored profile and an owned SDK ticket.
        auth.restoreSessionIfPossible();
    }

    /** The campus auth controller; throws before the application has started. */
    public static CampusAuthController auth() {
        CampusAuthController controller = auth;
        if (controller == null) throw new IllegalStateException("应用尚未启动");
        return controller;
    }

    /** The application context, or null before the application has started. */
    public static Context context() { return context; }
}
