/*
 * Turns an auth step into a screen. navigate maps the auth type, plus the last apply status for
 * device messages, to a RouteType, picks a foreground activity and starts the activity registered
 * for that route. The registry is filled once, in the private constructor of the single shared
 * instance. Routes with no entry, or listed as unsupported, only log a warning. The starting
 * activity comes from Foreground, with a reflective lookup through the activity thread as
 * fallback.
 */
package com.garsadex.sdk.auth.Garsadex_c.Garsadex_c;

import android.app.Activity;
import android.content.Intent;

import com.garsadex.sdk.auth.trustterminal.activity.AddTerminalActivity;
import com.garsadex.sdk.auth.trustterminal.activity.OverloadTerminalActivity;
import com.garsadex.sdk.auth.trustterminal.activity.TerminalInfoActivity;
import com.garsadex.sdk.base.SFAuthDeviceMessage;
import com.garsadex.sdk.base.SFAuthType;
import com.garsadex.sdk.base.SFBaseMessage;
import com.garsadex.sdk.base.authdevice.AuthDeviceInfo;
import com.garsadex.sdk.base.authdevice.SFApplyStatus;
import com.garsadex.sdk.lifecyclemonitor.Foreground;
import com.garsadex.sdk.utils.SFLogN;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AuthRouteManager {
    /**
     * Four routes are registered here. APPROVALING and APPROVAL_REJECT share TerminalInfoActivity,
     * while TERMINAL_BIND, BIND_SUCCESS and UNKNOWN have no entry.
     */
    private final Map<RouteType, Class<?>> routeActivities = new HashMap<>();
    /**
     * Routes listed here are refused even though resolveRoute can produce them;
     * TERMINAL_EXTEND_AUTH is what the SMS and token auth types map to.
     */
    private final RouteType[] unsupportedRoutes = {RouteType.TERMINAL_EXTEND_AUTH};

    private void initRoutes() {
        this.routeActivities.put(RouteType.TERMINAL_APPLY, AddTerminalActivity.class);
        this.routeActivities.put(RouteType.APPROVALING, TerminalInfoActivity.class);
        this.routeActivities.put(RouteType.APPROVAL_REJECT, TerminalInfoActivity.class);
        this.routeActivities.put(RouteType.TERMINAL_REMOVE, OverloadTerminalActivity.class);
    }

    public static AuthRouteManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    // Looks up the first non-paused activity through ActivityThread via reflection
    public Activity findResumedActivity() {
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread", new Class[0]).invoke(null, new Object[0]);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            // Iterates the values of the mActivities map in its own order and returns the activity
            // of the first record whose paused field is false; if every record is paused, the loop
            // ends and null is returned.
            for (Object activityRecord : ((Map) activitiesField.get(activityThread)).values()) {
                Class<?> recordClass = activityRecord.getClass();
                Field pausedField = recordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = recordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(activityRecord);
                }
            }
        } catch (Exception e) {
            // Any missing class, method or field, or any access failure, is only printed, so
            // callers get null instead of an exception.
            e.printStackTrace();
        }
        return null;
    }

    private AuthRouteManager() {
        initRoutes();
    }

    private void startRouteActivity(Activity activity, SFAuthType sFAuthType, RouteType routeType, AuthDeviceInfo authDeviceInfo) {
        SFLogN.info("AuthRouteManager", "will navigate to page:" + String.valueOf(this.routeActivities.get(routeType)));
        // navigate checks containsKey before calling this, so the lookup yields a registered
        // activity class.
        Intent intent = new Intent(activity, this.routeActivities.get(routeType));
        // The target screen receives the auth type and the device info under these two extra keys.
        intent.putExtra("auth_key_next_auth_type", sFAuthType);
        intent.putExtra("auth_key_auth_device_data", authDeviceInfo);
        activity.startActivity(intent);
    }


    private boolean isUnsupported(RouteType routeType){
        return Arrays.asList(this.unsupportedRoutes).contains(routeType);
    }

    private RouteType resolveRoute(SFAuthType sFAuthType, SFBaseMessage sFBaseMessage) {
        RouteType routeType = RouteType.UNKNOWN;
        int status = 0;
        if (sFBaseMessage instanceof SFAuthDeviceMessage) {
            AuthDeviceInfo authDeviceInfo = ((SFAuthDeviceMessage) sFBaseMessage).getAuthDeviceInfo();
            SFLogN.info("AuthRouteManager", "deviceInfo:" + authDeviceInfo.toString());
            status = authDeviceInfo.getLastApplyInfo().getStatus();
        }
        switch (sFAuthType) {
            case AUTH_TYPE_APPLY_BIND_AUTH_DEVICE:
            case AUTH_TYPE_APPLY_TRUST_DEVICE:
                RouteType applyRoute = RouteType.TERMINAL_APPLY;
                // status stays 0 unless the message is an SFAuthDeviceMessage. For the apply
                // types, a status equal to Approvaling gives APPROVALING, ApprovalReject gives
                // APPROVAL_REJECT, and any other value gives TERMINAL_APPLY.
                if (status == SFApplyStatus.Approvaling.intValue()) {
                    applyRoute = RouteType.APPROVALING;
                }
                if (status == SFApplyStatus.ApprovalReject.intValue()) {
                    return RouteType.APPROVAL_REJECT;
                }
                return applyRoute;
            case AUTH_TYPE_UNBIND_AUTH_DEVICE:
            case AUTH_TYPE_UNBIND_TRUST_DEVICE:
                return RouteType.TERMINAL_REMOVE;
            case AUTH_TYPE_PURE_BIND_AUTH_DEVICE:
                return RouteType.TERMINAL_BIND;
            case AUTH_TYPE_AUTH_CHECK:
                return RouteType.BIND_SUCCESS;
            case AUTH_TYPE_SMS:
            case AUTH_TYPE_TOKEN_TOTP:
            case AUTH_TYPE_TOKEN_HTTPS:
            case AUTH_TYPE_TOKEN_RADIUS:
                return RouteType.TERMINAL_EXTEND_AUTH;
            // Auth types not listed fall back to UNKNOWN, which has no registered activity.
            default:
                return routeType;
        }
    }

    public void navigate(SFAuthType sFAuthType, SFBaseMessage sFBaseMessage) {
        if (sFBaseMessage == null) {
            SFLogN.warn2("AuthRouteManager", "navigate called failed", "params message is null");
            return;
        }
        RouteType routeType = resolveRoute(sFAuthType, sFBaseMessage);
        SFLogN.info("AuthRouteManager", "RouteType is " + routeType.toString());
        Activity topActivity = Foreground.get().getTopActivity();
        // Foreground may report no top activity, so the reflective lookup is tried before giving
        // up.
        if (topActivity == null) {
            SFLogN.error2("AuthRouteManager", "navigate fail", "topActivity is null, but try another way");
            topActivity = findResumedActivity();
        }
        if (topActivity == null) {
            SFLogN.warn2("AuthRouteManager", "Foreground topActivity is null", "Foreground maybe uninit");
            return;
        }
        // The unsupported check runs before the registry lookup. A message that is not an
        // SFAuthDeviceMessage passes both checks but starts nothing.
        if (isUnsupported(routeType)) {
            SFLogN.warn2("AuthRouteManager", "navigate failed,", routeType + " routeType page is unsupport");
        } else if (!this.routeActivities.containsKey(routeType)) {
            SFLogN.warn2("AuthRouteManager", "navigate failed,", routeType + " routeType page is not find");
        } else if (sFBaseMessage instanceof SFAuthDeviceMessage) {
            startRouteActivity(topActivity, sFAuthType, routeType, ((SFAuthDeviceMessage) sFBaseMessage).getAuthDeviceInfo());
        }
    }

    /**
     * The holder class delays creating the single instance until getInstance first touches it. JVM
     * class initialization makes that creation happen once, even across threads.
     */
    private static final class SingletonHolder {
        private static final AuthRouteManager INSTANCE = new AuthRouteManager();

        private SingletonHolder() {
        }
    }
}
