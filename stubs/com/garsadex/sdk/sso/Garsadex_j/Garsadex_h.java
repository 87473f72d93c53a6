// Stand-in for the SDK's web snapshot: a page's picture and where it stands on the screen.
package com.garsadex.sdk.sso.Garsadex_j;

import android.graphics.Bitmap;

public class Garsadex_h {

    public final Bitmap Garsadex_c;
    public final int[] Garsadex_d;

    public Garsadex_h(Bitmap image, int[] locationOnScreen) {
        Garsadex_c = image;
        Garsadex_d = locationOnScreen;
    }
}
