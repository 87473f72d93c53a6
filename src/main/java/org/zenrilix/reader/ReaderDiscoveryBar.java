/*
 * Builds a horizontally scrolling row of text chips, one per label, with the chip whose label
 * equals active marked as selected. Each tap passes that chip's label string to select.
 */
package org.zenrilix.reader;

import android.content.Context;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.function.Consumer;

final class ReaderDiscoveryBar {
    private ReaderDiscoveryBar() {}
    static HorizontalScrollView create(Context context, List<String> labels, String active, Consumer<String> select) {
        HorizontalScrollView scroll = new HorizontalScrollView(context); scroll.setHorizontalScrollBarEnabled(false); LinearLayout row = new LinearLayout(context); row.setOrientation(LinearLayout.HORIZONTAL); row.setPadding(ReaderUi.dp(context,12),0,ReaderUi.dp(context,12),0); scroll.addView(row);
        // Matching uses equals, so an active value matching no label selects nothing, and
        // duplicate labels are all selected. Each chip is 48 dp tall and at least 48 dp wide.
        // Selected chips get a different text and background colour and a suffix on their content
        // description. The click handler sends the label, not its position.
        for (String label : labels) { boolean selected = label.equals(active); TextView chip = new TextView(context); chip.setText(label); chip.setTextSize(14f); chip.setTextColor(selected ? 0xff245bc4 : 0xff56616f); chip.setGravity(Gravity.CENTER); chip.setPadding(ReaderUi.dp(context,12),0,ReaderUi.dp(context,12),0); chip.setMinWidth(ReaderUi.dp(context,48)); chip.setMinHeight(ReaderUi.dp(context,48)); chip.setSelected(selected); chip.setContentDescription(label + (selected ? "，已选择" : "")); chip.setFocusable(true); ReaderUi.selectable(chip, selected ? 0xffeaf0fc : 0xffffffff); chip.setOnClickListener(ignored -> select.accept(label)); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,ReaderUi.dp(context,48)); row.addView(chip,params); }
        return scroll;
    }
}
