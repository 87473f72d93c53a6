// Stand-in for the SDK UI's solid drawable with its own radius per corner.
package com.garsadex.sdk.Garsadex_c.Garsadex_f;

import android.graphics.drawable.GradientDrawable;

public class Garsadex_c extends GradientDrawable {

    /** Corners in the order top-left, top-right, bottom-right, bottom-left. */
    public Garsadex_c(int color, int topLeft, int topRight, int bottomRight, int bottomLeft) {
        setColor(color);
        setCornerRadii(new float[] {topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft});
    }
}
