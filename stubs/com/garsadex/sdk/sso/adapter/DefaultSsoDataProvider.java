// Stand-in for the SDK's SSO data provider: serves the SSO data that the core stand-in hands it from the logged-in account.
package com.garsadex.sdk.sso.adapter;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultSsoDataProvider implements ISsoDataProvider {

    /** The account's "sso" entry: {"phone": [items], "pad": [items], "record_code": ..., "record_url": ...}. */
    private volatile JSONObject accountSso;

    /** The core hands in the account's SSO entry after login, and null after logout. */
    public void setAccountSso(JSONObject sso) {
        accountSso = sso;
    }

    public JSONObject getAccountSso() {
        return accountSso;
    }

    @Override
    public boolean ssoEnabled() {
        JSONObject sso = accountSso;
        return sso != null && (sso.has("phone") || sso.has("pad"));
    }

    @Override
    public String ssoGetSsoInfo() {
        JSONObject sso = accountSso;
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
        // TODO core stand-in logout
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
