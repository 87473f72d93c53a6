/*
 * Supplies the reader's palette, a dp-to-pixel helper, and factories for text views, rounded
 * backgrounds, state-aware touch backgrounds and icon buttons. Icons are drawn in code by Glyph,
 * which paints a named shape on a 24×24 grid scaled to its bounds, so one drawable serves any
 * size. iconButton combines the pieces: an INK-coloured Glyph, the selectable background and a
 * 48dp minimum target. Unrecognised icon names fall through to a default shape instead of failing.
 */
package org.zenrilix.reader;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

/** Shared colours, drawables and small view factories. */
public final class ReaderUi {
    public static final int BG = 0xFFF4F6F8;
    public static final int SURFACE = 0xFFFFFFFF;
    public static final int INK = 0xFF19232D;
    public static final int MUTED = 0xFF56616F;
    public static final int BLUE = 0xFF245BC4;
    public static final int TINT = 0xFFEAF0FC;
    public static final int LINE = 0xFFDCE2E8;
    public static final int DANGER = 0xFFB3261E;
    public static final int DISABLED = 0xFF77818D;
    /**
     * Same RGB as BLUE, with alpha 0x20 (32 of 255) for a faint press wash.
     */
    public static final int RIPPLE = 0x20245BC4;
    public static final String FONT = "sans-serif";

    private ReaderUi() {}

    /**
     * Rounds to the nearest pixel: at density 2.625, 24dp gives 63 px, and at 1.5, 240dp gives 360
     * px.
     */
    public static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public static GradientDrawable background(int color, int radius, Context context) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // The radius is given in dp and converted here, so callers pass design units.
        drawable.setCornerRadius(dp(context, radius));
        return drawable;
    }

    public static TextView text(Context context, String value, int sizeSp, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        // The single-argument setTextSize treats the value as sp.
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setTypeface(Typeface.create(FONT, Typeface.NORMAL));
        return view;
    }

    /** Gives a view a rounded, focusable touch background. */
    public static void selectable(View view) { selectable(view, SURFACE); }

    public static void selectable(View view, int enabledColor) {
        Context context = view.getContext();
        // StateListDrawable uses the first state added that matches. Adding focused before pressed
        // makes the focus ring win when both apply, and the wildcard must stay last as the
        // fallback.
        StateListDrawable states = new StateListDrawable();

        GradientDrawable focused = background(TINT, 8, context);
        // Only the focused state gets the 2dp BLUE outline; pressed shows the tint alone.
        focused.setStroke(dp(context, 2), BLUE);
        states.addState(new int[] { android.R.attr.state_focused }, focused);
        states.addState(new int[] { android.R.attr.state_pressed }, background(TINT, 8, context));
        states.addState(StateSet.WILD_CARD, background(enabledColor, 8, context));

        // With a null mask, the ripple is clipped to the content layer, so it follows the rounded
        // background.
        RippleDrawable ripple = new RippleDrawable(ColorStateList.valueOf(RIPPLE), states, null);
        view.setBackground(ripple);
        // Makes the focused state reachable by keyboard or D-pad, so the outline above can appear.
        view.setFocusable(true);
    }

    public static Drawable icon(Context context, String name, int color) {
        // Each call builds a new Glyph with a 24dp intrinsic size, so buttons do not share
        // drawable state.
        return new Glyph(dp(context, 24), name, color);
    }

    /** A complete touch target for an icon-only command. */
    public static ImageButton iconButton(
        Context context,
        String name,
        String description,
        View.OnClickListener listener) {
        ImageButton button = new ImageButton(context);
        button.setImageDrawable(icon(context, name, INK));
        button.setContentDescription(description);
        button.setScaleType(ImageView.ScaleType.CENTER);
        // Zero padding with CENTER scaling keeps the 24dp glyph at its intrinsic size, centred in
        // the 48dp target.
        button.setPadding(0, 0, 0, 0);
        button.setMinimumWidth(dp(context, 48));
        button.setMinimumHeight(dp(context, 48));
        selectable(button);
        button.setOnClickListener(listener);
        return button;
    }

    private static final class Glyph extends Drawable {
        private final int size;
        private final String name;
        private final int color;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Set through setAlpha and combined with the enabled dimming in draw.
         */
        private int alpha = 255;
        private boolean enabled = true;

        Glyph(int size, String name, int color) {
            this.size = size;
            this.name = name;
            this.color = color;
            // The width is in grid units and grows with the canvas scale: at 63 px bounds the
            // scale is 2.625, giving about 4.46 px lines.
            p.setStrokeWidth(1.7f);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override public int getIntrinsicWidth() { return size; }
        @Override public int getIntrinsicHeight() { return size; }
        /**
         * Returning true makes the host view pass its state set to onStateChange.
         */
        @Override public boolean isStateful() { return true; }

        @Override protected boolean onStateChange(int[] states) {
            boolean next = false;
            // The glyph counts as enabled only when state_enabled is present; a disabled view's
            // state set omits it.
            for (int state : states) if (state == android.R.attr.state_enabled) next = true;
            // Returning false when nothing changed lets the view skip a redraw.
            if (next == enabled) return false;
            enabled = next;
            invalidateSelf();
            return true;
        }

        @Override public void setAlpha(int value) { alpha = value; invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter filter) { p.setColorFilter(filter); invalidateSelf(); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }

        /**
         * Draws an open polyline through x,y pairs and expects an even count of at least two.
         * Closed shapes repeat their first point at the end.
         */
        private void line(Canvas canvas, float... coordinates) {
            Path path = new Path();
            path.moveTo(coordinates[0], coordinates[1]);
            for (int index = 2; index < coordinates.length; index += 2) {
                path.lineTo(coordinates[index], coordinates[index + 1]);
            }
            canvas.drawPath(path, p);
        }

        private void bookmark(Canvas canvas, boolean filled) {
            // The chosen style stays on the paint; draw resets it at the start of the next pass.
            p.setStyle(filled ? Paint.Style.FILL : Paint.Style.STROKE);
            line(canvas, 7f, 3f, 17f, 3f, 17f, 21f, 12f, 17f, 7f, 21f, 7f, 3f);
        }

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // Keeping the save count lets one restore undo the translate, the scale and any nested
            // save.
            int save = canvas.save();
            canvas.translate(bounds.left, bounds.top);
            // Maps the 24-unit grid onto the bounds; non-square bounds stretch the shape.
            canvas.scale(bounds.width() / 24f, bounds.height() / 24f);
            p.setColor(color);
            // Disabled glyphs draw at 38% alpha: 255 × 0.38 = 96.9, which rounds to 97.
            p.setAlpha(Math.round(alpha * (enabled ? 1f : 0.38f)));
            // Resets the style because several cases below switch the paint to FILL.
            p.setStyle(Paint.Style.STROKE);
            switch (name) {
                case "menu":
                    line(canvas, 4, 6, 20, 6); line(canvas, 4, 12, 20, 12); line(canvas, 4, 18, 20, 18);
                    break;
                case "folder": case "folder_open":
                    line(canvas, 3, 6, 10, 6, 12, 9, 21, 9, 21, 20, 3, 20, 3, 6);
                    break;
                case "refresh":
                    // The arc starts at 35° and sweeps 285°, leaving a 40° gap; the polyline adds
                    // the arrowhead at the upper right.
                    canvas.drawArc(new RectF(4,4,20,20), 35, 285, false, p);
                    line(canvas, 20, 3, 20, 9, 14, 9);
                    break;
                case "feed":
                    // Both arcs are centred on the dot at (4,20), with radii 16 and 9, and run a
                    // quarter turn from 270° to 360°.
                    canvas.drawArc(new RectF(-12,4,20,36), 270, 90, false, p);
                    canvas.drawArc(new RectF(-5,11,13,29), 270, 90, false, p);
                    p.setStyle(Paint.Style.FILL); canvas.drawCircle(4,20,1.8f,p);
                    break;
                case "summary":
                    line(canvas,4,5,14,5); line(canvas,4,10,12,10); line(canvas,4,15,10,15);
                    line(canvas,16,10,17.5f,14.5f,22,16,17.5f,17.5f,16,22,14.5f,17.5f,10,16,14.5f,14.5f,16,10);
                    break;
                case "up": line(canvas,5,16,12,9,19,16); break;
                case "down": line(canvas,5,8,12,15,19,8); break;
                case "star": bookmark(canvas,false); break;
                case "star_filled": bookmark(canvas,true); break;
                case "magazine":
                    canvas.drawRect(3,4,9,10,p); canvas.drawRect(3,14,9,20,p); line(canvas,13,5,21,5); line(canvas,13,9,19,9); line(canvas,13,15,21,15); line(canvas,13,19,19,19); break;
                case "list":
                    // Rows fall at y = 5, 12 and 19, since 26 fails the row < 23 test.
                    for (int row=5; row<23; row+=7) { line(canvas,9,row,21,row); canvas.drawCircle(4,row,.8f,p); } break;
                case "grid":
                    // x and y each take 4 and 14, giving four 6×6 squares.
                    for (int x=4; x<20; x+=10) for (int y=4; y<20; y+=10) canvas.drawRoundRect(x,y,x+6,y+6,1,1,p); break;
                case "unread": canvas.drawCircle(12,12,8,p); canvas.drawCircle(12,12,2,p); break;
                case "read": line(canvas,4,12,9,17,20,6); break;
                // The inner save and restore confine the −40° rotation to this shape.
                case "link": canvas.save(); canvas.rotate(-40,12,12); canvas.drawRoundRect(3,8,13,16,4,4,p); canvas.drawRoundRect(11,8,21,16,4,4,p); line(canvas,9,12,15,12); canvas.restore(); break;
                // Only tag_filled fills the outline; the style returns to STROKE so the small hole
                // circle stays outlined.
                case "tag": case "tag_filled": if (name.endsWith("filled")) p.setStyle(Paint.Style.FILL); line(canvas,3,3,12,3,21,12,12,21,3,12,3,3); p.setStyle(Paint.Style.STROKE); canvas.drawCircle(8,8,1,p); break;
                case "share": line(canvas,7,11,17,6); line(canvas,7,13,17,18); canvas.drawCircle(5,12,2,p); canvas.drawCircle(19,5,2,p); canvas.drawCircle(19,19,2,p); break;
                case "search": canvas.drawCircle(10,10,6,p); line(canvas,14.5f,14.5f,21,21); break;
                case "eye": { Path path=new Path(); path.moveTo(2,12); path.quadTo(12,-2,22,12); path.quadTo(12,26,2,12); canvas.drawPath(path,p); canvas.drawCircle(12,12,3,p); break; }
                case "settings_interface": case "settings_miscellaneous": case "settings": for (int y=6; y<=18; y+=6) line(canvas,3,y,21,y); line(canvas,8,3,8,9); line(canvas,16,9,16,15); line(canvas,8,15,8,21); break;
                case "settings_notifications": line(canvas,5,17,7,14,7,9,9,5,15,5,17,9,17,14,19,17,5,17); canvas.drawArc(new RectF(9,17,15,23),0,180,false,p); break;
                case "settings_about": canvas.drawCircle(12,12,9,p); line(canvas,12,10,12,17); p.setStyle(Paint.Style.FILL); canvas.drawCircle(12,6.5f,1,p); break;
                case "settings_profile": canvas.drawCircle(12,7,4,p); canvas.drawArc(new RectF(4,13,20,27),180,180,false,p); break;
                case "article_read": case "check": line(canvas,4,12,9,17,20,6); break;
                case "article_star": bookmark(canvas,false); break;
                case "article_star_filled": bookmark(canvas,true); break;
                case "article_unread": canvas.drawCircle(12,12,8,p); canvas.drawCircle(12,12,2,p); break;
                case "back": line(canvas,10,5,3,12,10,19); line(canvas,3,12,21,12); break;
                case "close": line(canvas,5,5,19,19); line(canvas,19,5,5,19); break;
                case "previous": line(canvas,16,5,9,12,16,19); break;
                case "next": line(canvas,8,5,15,12,8,19); break;
                // Dots fall at y = 5, 12 and 19.
                case "more": p.setStyle(Paint.Style.FILL); for (int y=5; y<=19; y+=7) canvas.drawCircle(12,y,1.5f,p); break;
                case "download": line(canvas,12,3,12,16); line(canvas,7,11,12,16,17,11); line(canvas,4,17,4,21,20,21,20,17); break;
                // Fallback for any unlisted name: a two-page outline split by a centre line.
                default: line(canvas,3,4,10,4,12,6,14,4,21,4,21,20,14,20,12,22,10,20,3,20,3,4); line(canvas,12,6,12,22); break;
            }
            // Undoes the translate and scale so the caller's canvas is left as it was.
            canvas.restoreToCount(save);
        }
    }
}
