// Stand-in for the SDK's watermark drawable, put on a root view's overlay.
package com.garsadex.sdk.sandbox.business.Garsadex_h;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.View;

public class Garsadex_d extends Drawable {

    private final Garsadex_a mHelper;
    private final View mView;

    public Garsadex_d(Garsadex_a helper, View view) {
        mHelper = helper;
        mView = view;
    }

    @Override
    public void draw(Canvas canvas) {
        if (mHelper != null) {
            mHelper.draw(canvas, mView.getWidth(), mView.getHeight());
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
