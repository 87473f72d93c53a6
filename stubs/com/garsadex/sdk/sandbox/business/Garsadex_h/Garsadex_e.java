// Stand-in for the SDK's watermark view: a full-size view over a window's content that only draws the watermark.
package com.garsadex.sdk.sandbox.business.Garsadex_h;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

public class Garsadex_e extends View {

    /** The painter at the time the view was made; null draws nothing. */
    final Garsadex_a helper;

    public Garsadex_e(Context context, Garsadex_a helper) {
        super(context);
        this.helper = helper;
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setClickable(false);
        setFocusable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (helper != null) {
            helper.draw(canvas, getWidth(), getHeight());
        }
    }
}
