// Stand-in for the SDK's SSO data provider: serves the SSO entry of the account logged in to the core stand-in.
package com.garsadex.sdk.sso.adapter;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.garsadex.sdk.SFSecuritySDK;
import com.garsadex.sdk.SFSecuritySDKFactory;
import com.garsadex.sdk.SFUemSDK;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultSsoDataProvider implements ISsoDataProvider {

    /**
     * The logged-in account's "sso" entry in the core's account file, or null: {"phone": [items],
     * "pad": [items], "record": true when the gateway asks for a new recording, "record_code": ...,
     * "record_url": ...}.
     */
    public static JSONObject accountSso() {
        SFSecuritySDK core = SFSecuritySDKFactory.getInstance().getSecuritySDK();
        JSONObject account = core == null ? null : core.getAccount();
        return account == null ? null : account.optJSONObject("sso");
    }

    @Override
    public boolean ssoEnabled() {
        JSONObject sso = accountSso();
        return sso != null && (sso.has("phone") || sso.has("pad"));
    }

    @Override
    public String ssoGetSsoInfo() {
        JSONObject sso = accountSso();
        try {
            return new JSONObject()
                    .put("ssoPad", sso == null ? "[]" : sso.optString("pad", "[]"))
                    .put("ssoPhone", sso == null ? "[]" : sso.optString("phone", "[]")).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean webViewSsoEnabled() {
        return true;
    }

    /** The app embeds the SDK; the SDK's own client app is not on this device. */
    @Override
    public boolean isHostApplication() {
        return false;
    }

    @Override
    public boolean ignoreActivityForPlayback(Activity activity) {
        return false;
    }

    @Override
    public void killAppProcess(Application application) {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void logout() {
        SFUemSDK.getInstance().logout();
    }

    /** Back to the app's own start screen. */
    @Override
    public void launcherHostApp(Activity activity) {
        if (activity == null) {
            return;
        }
        Intent start = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (start != null) {
            activity.startActivity(start.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
    }
}
