// Stand-in for the SDK's SSO action performer: applies one recorded control to a view.
package com.garsadex.sdk.sso;

import android.app.Activity;
import android.view.View;

public interface Garsadex_c {

    boolean Garsadex_a(Activity activity, Garsadex_f control, View view);
}
