// Stand-in for the SDK's SSO data and behaviour adapter that SSOInfoManager is started with.
package com.garsadex.sdk.sso.adapter;

import android.app.Activity;
import android.app.Application;

public interface ISsoDataProvider {

    boolean ssoEnabled();

    /** JSON object with the string fields ssoPad and ssoPhone, each a JSON array of SSO items. */
    String ssoGetSsoInfo();

    boolean webViewSsoEnabled();

    boolean isHostApplication();

    boolean ignoreActivityForPlayback(Activity activity);

    void killAppProcess(Application application);

    void logout();

    void launcherHostApp(Activity activity);
}
