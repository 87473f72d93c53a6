// Stand-in for the SDK's watermark painter: the watermark config's text lines drawn tiled and slanted.
package com.garsadex.sdk.sandbox.business.Garsadex_h;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;

import com.garsadex.sdk.sandbox.business.ConfigManager;
import com.garsadex.sdk.sandbox.config.WatermarkConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Garsadex_a {

    private final Context mContext;
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** The lines each tile shows, as the last refresh read them from the config. */
    volatile String[] lines = new String[0];
    private volatile float mAngle;
    private volatile float mStepX;
    private volatile float mStepY;

    public Garsadex_a(Context context) {
        mContext = context;
        mBorderPaint.setStyle(Paint.Style.STROKE);
        Garsadex_e();
    }

    private float px(int unit, float value) {
        return TypedValue.applyDimension(unit, value, mContext.getResources().getDisplayMetrics());
    }

    /** Reads the current watermark config. */
    public void Garsadex_e() {
        WatermarkConfig config = (WatermarkConfig) ConfigManager.getConfig("water_mark");
        if (config == null) {
            lines = new String[0];
            return;
        }
        synchronized (config) {
            List<String> text = new ArrayList<>();
            addLine(text, config.text);
            List<String> items = config.entries == null ? new ArrayList<>() : config.entries;
            if (items.contains("showUsername")) {
                addLine(text, config.userName);
            }
            if (items.contains("showDisplayUsername")) {
                addLine(text, config.watermarkDisplayUserName);
            }
            if (items.contains("showPhoneNumber")) {
                addLine(text, config.watermarkPhoneNumber);
            }
            if (items.contains("showTime") && config.reservedFlag) {
                addLine(text, new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date()));
            }
            mTextPaint.setColor(config.watermarkColor);
            mTextPaint.setTextSize(px(TypedValue.COMPLEX_UNIT_SP, config.watermarkTextSize > 0 ? config.watermarkTextSize : 14));
            mBorderPaint.setColor(config.borderColor);
            mBorderPaint.setStrokeWidth(px(TypedValue.COMPLEX_UNIT_DIP, config.borderSize));
            mBorderPaint.setTextSize(mTextPaint.getTextSize());
            mAngle = config.gradient != 0 ? -Math.abs(config.gradient) : -20;
            int stepX = config.horizontalSpacingNewVersion > 0 ? config.horizontalSpacingNewVersion : config.horizontalSpacing;
            int stepY = config.lineSpacingNewVersion > 0 ? config.lineSpacingNewVersion : config.lineSpacing;
            mStepX = px(TypedValue.COMPLEX_UNIT_DIP, stepX > 0 ? stepX : 60) * (config.enableSparse ? 2 : 1);
            mStepY = px(TypedValue.COMPLEX_UNIT_DIP, stepY > 0 ? stepY : 80) * (config.enableSparse ? 2 : 1);
            lines = text.toArray(new String[0]);
        }
    }

    private static void addLine(List<String> text, String line) {
        if (line != null && !line.trim().isEmpty()) {
            text.add(line.trim());
        }
    }

    /** Tiles the lines over a width x height area; a transparent colour draws nothing. */
    void draw(Canvas canvas, int width, int height) {
        String[] text = lines;
        if (text.length == 0 || (mTextPaint.getColor() >>> 24) == 0 || width <= 0 || height <= 0) {
            return;
        }
        float lineHeight = mTextPaint.getTextSize() * 1.3f;
        float tileWidth = 0;
        for (String line : text) {
            tileWidth = Math.max(tileWidth, mTextPaint.measureText(line));
        }
        float tileHeight = lineHeight * text.length;
        int save = canvas.save();
        canvas.rotate(mAngle, width / 2f, height / 2f);
        float reach = (float) Math.hypot(width, height);
        for (float y = -reach / 2; y < height + reach / 2; y += tileHeight + mStepY) {
            for (float x = -reach / 2; x < width + reach / 2; x += tileWidth + mStepX) {
                for (int i = 0; i < text.length; i++) {
                    float baseline = y + lineHeight * (i + 1);
                    if (mBorderPaint.getStrokeWidth() > 0 && (mBorderPaint.getColor() >>> 24) != 0) {
                        canvas.drawText(text[i], x, baseline, mBorderPaint);
                    }
                    canvas.drawText(text[i], x, baseline, mTextPaint);
                }
            }
        }
        canvas.restoreToCount(save);
    }
}
