// Stand-in for the SDK UI's dp-to-pixel helper, from the system display density.
package com.garsadex.sdk.Garsadex_c.Garsadex_e;

import android.content.res.Resources;

public final class Garsadex_d {

    private Garsadex_d() {
    }

    public static int Garsadex_a(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
