// Stand-in for the SDK UI's solid rounded-rectangle drawable.
package com.garsadex.sdk.Garsadex_c.Garsadex_f;

import android.graphics.drawable.GradientDrawable;

public class Garsadex_a extends GradientDrawable {

    public Garsadex_a(int color, int radius) {
        setColor(color);
        setCornerRadius(radius);
    }
}
