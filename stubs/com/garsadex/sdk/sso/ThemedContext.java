// Stand-in for the SDK's themed context: the host context wrapped in a given theme.
package com.garsadex.sdk.sso;

import android.content.Context;
import android.view.ContextThemeWrapper;

class ThemedContext extends ContextThemeWrapper {

    ThemedContext(Context base, int themeRes) {
        super(base, themeRes);
    }
}
