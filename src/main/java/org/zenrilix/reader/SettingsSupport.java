/*
 * Opens system settings pages for this app. The notification and battery entries fall back to the
 * app details page when their own intent cannot be started, and each method reports whether some
 * page was opened.
 */
package org.zenrilix.reader;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

public final class SettingsSupport {
    /**
     * User-facing Chinese text on background refresh limits.
     */
    public static final String BACKGROUND_GUIDANCE =
            "后台刷新由系统择机执行，省电模式、休眠及厂商限制可能延迟。"
            + "若需要更及时，可在应用电池设置允许后台活动；部分手机还需在系统应用管理中手动允许自启动。"
            + "Android 没有通用的厂商自启动授权接口。";

    private SettingsSupport() {
    }

    public static boolean openNotifications(Context context) {
        // The per-app notification settings action needs API 26 (O); older releases go straight to
        // the app details page.
        Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName())
                : details(context);
        return launch(context, intent) || openAppDetails(context);
    }

    public static boolean openBatterySettings(Context context) {
        // Opens the system list of battery optimization settings rather than a request for this
        // app alone.
        return launch(context, new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                || openAppDetails(context);
    }

    public static boolean openAppDetails(Context context) {
        return launch(context, details(context));
    }

    private static Intent details(Context context) {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName()));
    }

    private static boolean launch(Context context, Intent intent) {
        try {
            // FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the page; any runtime
            // failure, such as no handler for the intent, returns false so the caller can fall
            // back.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
