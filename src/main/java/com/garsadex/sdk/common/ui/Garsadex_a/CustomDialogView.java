/*
 * Builds a dialog's content view in code: an optional title, an optional scrollable message, a
 * one-pixel line and a row of up to two buttons, stacked vertically on a white rounded background.
 * The constructor copies texts and listeners from a Garsadex_c.Garsadex_a builder and adds the
 * children in a fixed order. onMeasure relies on that order when it caps the total height by
 * shrinking only the message ScrollView. Each button dismisses the given Dialog before it calls
 * its listener. An empty title or message means that view is never created and its field stays
 * null.
 */
package com.garsadex.sdk.common.ui.Garsadex_a;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class CustomDialogView extends LinearLayout {
    /**
     * Corner radius for the background and the buttons' backgrounds, computed once from
     * Garsadex_a(8.0F).
     */
    private static final int RADIUS = com.garsadex.sdk.Garsadex_c.Garsadex_e.Garsadex_d.Garsadex_a(8.0F);
    private final Context context;
    private Button negativeButton, positiveButton;
    /**
     * May be null; both click handlers check it before dismissing.
     */
    private Dialog dialog;
    private String title, message, negativeText, positiveText;
    private OnClickListener positiveListener, negativeListener;
    private TextView titleView, messageView;
    private ScrollView scrollView;


    /**
     * The setup calls must stay in this order, because addView appends: the children run title,
     * message, line, button row from top to bottom.
     */
    public CustomDialogView(Context context, Dialog dialog, Garsadex_c.Garsadex_a builder) {
        super(context);
        this.context = context;
        this.dialog = dialog;
        this.title = builder.Garsadex_f();
        this.message = builder.Garsadex_a();
        this.negativeText = builder.Garsadex_e();
        this.positiveText = builder.Garsadex_b();
        this.negativeListener = builder.Garsadex_d();
        this.positiveListener = builder.Garsadex_c();
        setupStyle();
        setupTitle();
        setupMessage();
        setupButtons();
    }

    private void setupStyle() {
        setOrientation(LinearLayout.VERTICAL);
        setBackground(new com.garsadex.sdk.Garsadex_c.Garsadex_f.Garsadex_a(Color.WHITE, RADIUS));//背景色
    }

    /**
     * Only the height is changed here; the width reported is the spec size as given, whatever its
     * mode.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // With an EXACTLY height spec the incoming size is kept and no cap applies. Otherwise the
        // cap is Garsadex_a(320) when the screen is shorter than Garsadex_a(640), else
        // Garsadex_a(400). It is never above the screen height.
        if (heightMode != MeasureSpec.EXACTLY) {
            int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
            int maxHeight = com.garsadex.sdk.Garsadex_c.Garsadex_e.Garsadex_d.Garsadex_a(400);
            // 计算最大高度
            int maxViewHeight = screenHeight < com.garsadex.sdk.Garsadex_c.Garsadex_e.Garsadex_d.Garsadex_a(640)
                    ? com.garsadex.sdk.Garsadex_c.Garsadex_e.Garsadex_d.Garsadex_a(320) : maxHeight;

            // 兜底：取maxViewHeight和屏幕高度中的更小值
            maxViewHeight = Math.min(maxViewHeight, screenHeight);

            ScrollView targetScrollView = null;
            int calculatedHeight = 0;
            // 第一步：测量所有子孩子，累加非ScrollView的高度
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                measureChild(child, widthMeasureSpec, heightMeasureSpec);

                // Only a visible ScrollView is set aside as the part that can shrink; every other
                // child (title, line, button row) adds to the fixed height.
                if (child instanceof ScrollView && child.getVisibility() == VISIBLE) {
                    targetScrollView = (ScrollView) child;
                } else {
                    calculatedHeight += child.getMeasuredHeight();
                }
            }
            // With no visible ScrollView, the height is just the sum of the other children and no
            // cap is applied.
            height = calculatedHeight;
            if (targetScrollView != null) {
                int totalHeight = calculatedHeight + targetScrollView.getMeasuredHeight();
                // Example: with a cap of 800, a fixed part of 300 and scroll content of 700, the
                // total 1000 is over the cap, so the ScrollView gets 500 and the dialog 800; with
                // content of 400, the total 700 is used as is.
                if (totalHeight > maxViewHeight) {
                    height = maxViewHeight - calculatedHeight;
                    ViewGroup.LayoutParams layoutParams = targetScrollView.getLayoutParams();
                    // The height stays in the layout params, so later passes through measureChild
                    // measure the ScrollView at this fixed size.
                    layoutParams.height = height;
                    targetScrollView.setLayoutParams(layoutParams);
                    // Measured again at the reduced height, so layout places the line and buttons
                    // below it within the cap.
                    targetScrollView.measure(MeasureSpec.makeMeasureSpec(targetScrollView.getMeasuredWidth(), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                    height = maxViewHeight;
                } else {
                    height = totalHeight;
                }
            }
        }
        setMeasuredDimension(width, height);
    }

    /**
     * Adds the line and then the button row. A button exists only when its text is non-empty, so
     * with neither text the row is empty and only the line shows.
     */
    private void setupButtons() {
        // 线
        View line = new View(context);
        addView(line);
        line.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 1));
        line.setBackgroundColor(com.garsadex.sdk.Garsadex_c.Garsadex_c.Garsadex_b.Garsadex_vL);

        LinearLayout bottomLL = new LinearLayout(context);
        addView(bottomLL);
        bottomLL.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        bottomLL.setOrientation(LinearLayout.HORIZONTAL);
        boolean enablePositiveButton = false;
        if (!TextUtils.isEmpty(positiveText)) {
            positiveButton = new Button(context);
            bottomLL.addView(positiveButton);
            // Zero width with weight 1 makes the buttons split the row equally when both exist, or
            // fill it when alone.
            positiveButton.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            positiveButton.setGravity(Gravity.CENTER);
            positiveButton.setAllCaps(false);

            positiveButton.setTextColor(Color.parseColor("#666666"));
            positiveButton.setTextSize(16);
            positiveButton.setPadding(0, com.garsadex.sdk.Garsadex_c.Garsadex_e.Garsadex_d.Garsadex_a(12), 0,
                    com.garsadex.sdk.Garsadex_c.Garsadex_e.Garsadex_d.Garsadex_a(12));
            positiveButton.setText(positiveText);
            // RADIUS goes only in the last of the four numbers; the negative button below uses the
            // fourth slot when paired and both slots when alone.
            positiveButton.setBackground(new com.garsadex.sdk.Garsadex_c.Garsadex_f.Garsadex_c(
                    com.garsadex.sdk.Garsadex_c.Garsadex_c.Garsadex_b.Garsadex_sI, 0, 0, 0, RADIUS));


            // Dismisses first, then forwards the click to the listener with the button as its
            // View; a null listener just dismisses.
            positiveButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    if (positiveListener != null) {
                        positiveListener.onClick(v);
                    }
                }
            });
            // 已添加左侧按钮
            enablePositiveButton = true;
        }
        // The divider is added only when a positive button precedes it, so a single button has no
        // divider.
        if (!TextUtils.isEmpty(negativeText)) {
            // 两个按钮之间加分隔线
            if (enablePositiveButton) {
                View divider = new View(context);
                divider.setLayoutParams(new LinearLayout.LayoutParams(1, LayoutParams.MATCH_PARENT));
                divider.setBackgroundColor(com.garsadex.sdk.Garsadex_c.Garsadex_c.Garsadex_b.Garsadex_vL);
                bottomLL.addView(divider);
            }
            negativeButton = new Button(context);
            bottomLL.addView(negativeButton);
            negativeButton.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            negativeButton.setGravity(Gravity.CENTER);
            negativeButton.setAllCaps(false);
            negativeButton.setTextColor(com.garsadex.sdk.Garsadex_c.Garsadex_c.Garsadex_b.Garsadex_rH);
            negativeButton.setTextSize(16);
            negativeButton.setPadding(0, com.garsadex.sdk.Garsadex_c.Garsadex_e.Garsadex_d.Garsadex_a(12), 0,
                    com.garsadex.sdk.Garsadex_c.Garsadex_e.Garsadex_d.Garsadex_a(12));
            if (enablePositiveButton) {
                negativeButton.setBackground(new com.garsadex.sdk.Garsadex_c.Garsadex_f.Garsadex_c(
                        com.garsadex.sdk.Garsadex_c.Garsadex_c.Garsadex_b.Garsadex_sI, 0, 0, RADIUS, 0));
            } else {
                negativeButton.setBackground(new com.garsadex.sdk.Garsadex_c.Garsadex_f.Garsadex_c(
                        com.garsadex.sdk.Garsadex_c.Garsadex_c.Garsadex_b.Garsadex_sI, 0, 0, RADIUS, RADIUS));
            }

            negativeButton.setText(negativeText);
            negativeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    if (negativeListener != null) {
                        negativeListener.onClick(v);
                    }
                }
            });
        }
    }

    private void setupMessage() {
        // With no message, scrollView stays null and onMeasure applies no height cap.
        if (TextUtils.isEmpty(message)) {
            return;
        }
        scrollView = new ScrollView(context);
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        scrollView.setScrollBarSize(com.garsadex.sdk.Garsadex_c.Garsadex_e.Garsadex_d.Garsadex_a(8));
        // setVerticalScrollbarThumbDrawable exists only from API level R (30), so older devices
        // keep the default thumb.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            scrollView.setVerticalScrollbarThumbDrawable(new com.garsadex.sdk.Garsadex_c.Garsadex_f.Garsadex_a(
                    com.garsadex.sdk.Garsadex_c.Garsadex_c.Garsadex_b.h, com.garsadex.sdk.Garsadex_c.Garsadex_e.Garsadex_d.Garsadex_a(10)));
        }
        scrollView.setPadding(0, 0, com.garsadex.sdk.Garsadex_c.Garsadex_e.Garsadex_d.Garsadex_a(4), 0);
        scrollView.setBackgroundColor(Color.WHITE);

        messageView = new TextView(context);
        // These LinearLayout margins take effect because the TextView sits inside containerLL, not
        // directly in the ScrollView.
        LinearLayout.LayoutParams messageLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        messageLP.setMargins(com.garsadex.sdk.Garsadex_c.Garsadex_e.Garsadex_d.Garsadex_a(24), 0,
                com.garsadex.sdk.Garsadex_c.Garsadex_e.Garsadex_d.Garsadex_a(24),
                com.garsadex.sdk.Garsadex_c.Garsadex_e.Garsadex_d.Garsadex_a(24));
        messageView.setLayoutParams(messageLP);
        messageView.setText(message);
        messageView.setGravity(Gravity.START);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        messageView.setTextColor(com.garsadex.sdk.Garsadex_c.Garsadex_c.Garsadex_b.i);
        // A ScrollView accepts only one direct child, so the message is wrapped in this container.
        LinearLayout containerLL = new LinearLayout(context);
        containerLL.setOrientation(LinearLayout.VERTICAL);
        containerLL.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        containerLL.addView(messageView);

        scrollView.addView(containerLL);
        addView(scrollView);
    }

    private void setupTitle() {
        // An empty title adds nothing, so the message or the line becomes the first child.
        if (TextUtils.isEmpty(title)) {
            return;
        }
        titleView = new TextView(context);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        titleView.setLayoutParams(layoutParams);
        titleView.setPadding(com.garsadex.sdk.Garsadex_c.Garsadex_e.Garsadex_d.Garsadex_a(24),
                com.garsadex.sdk.Garsadex_c.Garsadex_e.Garsadex_d.Garsadex_a(24),
                com.garsadex.sdk.Garsadex_c.Garsadex_e.Garsadex_d.Garsadex_a(24),
                com.garsadex.sdk.Garsadex_c.Garsadex_e.Garsadex_d.Garsadex_a(24));
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(com.garsadex.sdk.Garsadex_c.Garsadex_c.Garsadex_b.Garsadex_tJ);
        titleView.setVerticalScrollBarEnabled(true);
        titleView.setTextSize(18);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        // A title longer than five lines is cut off with an ellipsis at the end.
        titleView.setMaxLines(5);
        addView(titleView);
        titleView.setText(title);
    }
}
