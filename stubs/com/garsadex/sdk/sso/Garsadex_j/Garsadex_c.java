// Stand-in for the SDK's callback that receives a browser-kernel page's content for a capture.
package com.garsadex.sdk.sso.Garsadex_j;

import android.app.Activity;

public interface Garsadex_c {

    void Garsadex_a(Activity activity, com.garsadex.sdk.sso.web.Garsadex_e info);
}
