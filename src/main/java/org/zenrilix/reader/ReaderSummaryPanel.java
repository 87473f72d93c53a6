/*
 * Scroll container whose height is capped at 240dp: onMeasure narrows the parent's height spec to
 * AT_MOST that cap, so short content stays short and longer content scrolls.
 */
package org.zenrilix.reader;

import android.content.Context;
import android.view.View;
import android.widget.ScrollView;

final class ReaderSummaryPanel extends ScrollView {
    ReaderSummaryPanel(Context context, View content) {
        super(context);
        setFillViewport(false);
        addView(content);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maximum = ReaderUi.dp(getContext(), 240);
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        // At density 2 the cap is 480 px. A parent offering EXACTLY 600 px becomes AT_MOST 480,
        // and one offering 300 px becomes AT_MOST 300.
        int size = mode == MeasureSpec.UNSPECIFIED
            ? maximum
            : Math.min(maximum, MeasureSpec.getSize(heightMeasureSpec));
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST));
    }
}
