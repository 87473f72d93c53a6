/*
 * Shows one image at a time from a list of URLs passed in the launching intent. Each image is
 * fetched and decoded, downsampled, on a background worker, and the bitmap is then handed to the
 * UI thread. The layout's preview ImageView is replaced by an inner zoomable view that handles
 * pinch, drag, double-tap and taps. A tap or long press opens a dialog whose entries depend on the
 * load state and the position in the list. index, revision, current and failed are shared by the
 * dialog actions, load() and its posted callbacks. revision is bumped by each load and by
 * onDestroy, so a late result from an earlier load is dropped.
 */
package org.zenrilix.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class MediaViewerActivity extends Activity {
    private String profile;
    private ArrayList<String> images;
    private int index;
    private ZoomImage view; private ProgressBar loading; private TextView status;
    private MediaTransfer.Entry current; private int revision; private boolean failed; private boolean hintShown;
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        profile = getIntent().getStringExtra("profile");
        images = getIntent().getStringArrayListExtra("images");
        // Closes at once if the list is missing or empty, has over 200 entries, or
        // MediaActions.currentProfile rejects the profile extra; the return skips all view setup.
        if (images == null || images.isEmpty() || images.size() > 200 || !MediaActions.currentProfile(profile)) { finish(); return; }
        // On recreation the saved index wins over the intent's, so the same image is shown again.
        index = state == null ? getIntent().getIntExtra("index", 0) : state.getInt("index", 0);
        // Clamps into 0..size-1; with 3 images an index of 7 becomes 2 and -1 becomes 0.
        index = Math.max(0, Math.min(index, images.size() - 1));
        getWindow().setStatusBarColor(0xFF000000);
        getWindow().setNavigationBarColor(0xFF000000);
        getWindow().getDecorView().setSystemUiVisibility(0);
        setContentView(R.layout.reader_activity_viewimage);
        ViewGroup frame = findViewById(R.id.reader_previewFrame);
        frame.setBackgroundColor(0xFF000000);
        // The layout's ImageView is swapped for a ZoomImage at the same child position, with the
        // same layout params and id, so lookups by that id find the zoom view.
        ImageView old = findViewById(R.id.reader_photoPreview);
        ViewGroup.LayoutParams params = old.getLayoutParams();
        int oldIndex = frame.indexOfChild(old);
        frame.removeView(old);
        view = new ZoomImage();
        view.setId(R.id.reader_photoPreview);
        view.setElevation(dp(3));
        frame.addView(view, oldIndex, params);
        view.setContentDescription("\u56fe\u7247\u3002\u70b9\u6309\u6253\u5f00\u4fdd\u5b58\u3001\u5206\u4eab\u548c\u5207\u6362\u56fe\u7247\u83dc\u5355\uff1b\u53cc\u6307\u7f29\u653e\uff0c\u53cc\u51fb\u8fd8\u539f\u3002");
        view.setFocusable(true);
        view.setOnClickListener(v -> showImageActions());
        view.setOnLongClickListener(v -> { showImageActions(); return true; });
        loading = findViewById(R.id.reader_load_progress);
        loading.setElevation(dp(4));
        loading.setIndeterminateTintList(ColorStateList.valueOf(0xFFFFFFFF));
        // Elevation 5 puts the status text above the progress bar (4) and the image (3).
        status = ReaderUi.text(this, "", 14, 0xFFFFFFFF); status.setGravity(Gravity.CENTER); status.setPadding(dp(24), dp(24), dp(24), dp(24)); status.setElevation(dp(5));
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); lp.addRule(RelativeLayout.CENTER_IN_PARENT); frame.addView(status, lp);
        // Tapping the failure text retries the same index.
        status.setOnClickListener(v -> load());
        load();
    }

    /**
     * labels and actions are parallel lists, so the dialog's which value picks the matching
     * Runnable and both must grow together. Save and share appear only once an entry is loaded,
     * reload only after a failure, previous and next only away from the ends, and the finish entry
     * always.
     */
    private void showImageActions() {
        List<String> labels = new ArrayList<>(); List<Runnable> actions = new ArrayList<>();
        if (current != null) { labels.add("\u4fdd\u5b58\u5230\u76f8\u518c"); actions.add(() -> MediaActions.saveImage(this, current)); labels.add("\u5206\u4eab"); actions.add(() -> MediaActions.share(this, current, false)); }
        else if (failed) { labels.add("\u91cd\u65b0\u52a0\u8f7d"); actions.add(this::load); }
        // index is changed before load() because load reads it to pick the URL.
        if (index > 0) { labels.add("\u4e0a\u4e00\u5f20"); actions.add(() -> { index--; load(); }); }
        if (index < images.size() - 1) { labels.add("\u4e0b\u4e00\u5f20"); actions.add(() -> { index++; load(); }); }
        labels.add("\u8fd4\u56de\u6b63\u6587"); actions.add(this::finish);
        new AlertDialog.Builder(this).setTitle("\u56fe\u7247 " + (index + 1) + " / " + images.size())
                .setItems(labels.toArray(new String[0]), (dialog, which) -> actions.get(which).run())
                .setNegativeButton("\u53d6\u6d88", null).show();
    }
    /**
     * The profile is checked again on every resume, and the viewer closes if it no longer passes.
     */
    @Override protected void onResume() { super.onResume(); if (!MediaActions.currentProfile(profile)) finish(); }
    @Override protected void onSaveInstanceState(Bundle out) { out.putInt("index", index); super.onSaveInstanceState(out); }

    private void load() {
        // The incremented revision is captured as this load's ticket. Clearing current and failed
        // keeps save, share and reload out of the dialog while loading.
        int expected = ++revision; current = null; failed = false; status.setVisibility(View.GONE); loading.setVisibility(View.VISIBLE); view.setImageDrawable(null);
        view.setContentDescription("\u56fe\u7247 " + (index + 1) + " / " + images.size() + "\u3002\u70b9\u6309\u6253\u5f00\u64cd\u4f5c\u83dc\u5355\uff1b\u53cc\u6307\u7f29\u653e\uff0c\u53cc\u51fb\u8fd8\u539f\u3002");
        String url = images.get(index);
        // Both the success and failure callbacks compare their captured ticket with revision, so
        // only the newest load changes the views.
        MediaActions.WORKER.execute(() -> {
            try {
                MediaTransfer.Entry entry = MediaTransfer.fetch(this, profile, url, "\u6821\u56ed\u56fe\u7247", true);
                // A bounds-only decode reads the dimensions without allocating pixels.
                BitmapFactory.Options info = new BitmapFactory.Options(); info.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(entry.file.getAbsolutePath(), info);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Powers of two are tried in turn; a 5000x3000 image at 2 is still 2500 wide, so
                // it goes to 4 and decodes as 1250x750.
                options.inSampleSize = 1;
                // Downsample until both sides fit within 2400 px.
                while (info.outWidth / options.inSampleSize > 2400 || info.outHeight / options.inSampleSize > 2400) options.inSampleSize *= 2;
                Bitmap bitmap = BitmapFactory.decodeFile(entry.file.getAbsolutePath(), options);
                // A failed decode is turned into an exception so the catch path shows the retry
                // text.
                if (bitmap == null) throw new IOException("Invalid image");
                runOnUiThread(() -> {
                    // Drops the result if a newer load started, the activity is no longer alive,
                    // or the profile changed; the bitmap is recycled because it will never be
                    // shown.
                    if (expected != revision || !MediaActions.alive(this) || !MediaActions.currentProfile(profile)) { bitmap.recycle(); return; }
                    current = entry; view.setImageBitmap(bitmap); view.reset(); loading.setVisibility(View.GONE);
                    // The hint appears once per activity instance; hintShown is not saved in the
                    // state bundle.
                    if (!hintShown) { hintShown = true; Toast.makeText(this, "\u8f7b\u70b9\u56fe\u7247\u53ef\u4fdd\u5b58\u3001\u5206\u4eab\u6216\u5207\u6362\uff1b\u53cc\u6307\u53ef\u7f29\u653e", Toast.LENGTH_LONG).show(); }
                });
            } catch (Exception e) { runOnUiThread(() -> { if (expected == revision && MediaActions.alive(this)) { failed = true; loading.setVisibility(View.GONE); status.setText("\u56fe\u7247\u52a0\u8f7d\u5931\u8d25\n\u68c0\u67e5\u8fde\u63a5\u540e\u70b9\u6309\u91cd\u8bd5"); status.setVisibility(View.VISIBLE); } }); }
        });
    }
    private int dp(int value) { return ReaderUi.dp(this, value); }

    /**
     * Bumping revision makes any pending callback see a mismatch and leave the views alone.
     */
    @Override protected void onDestroy() { revision++; if (view != null) view.setImageDrawable(null); super.onDestroy(); }

    /**
     * zoom is measured relative to the fitted size set by reset(), where it is 1; transform holds
     * the full matrix, including pans.
     */
    private final class ZoomImage extends ImageView {
        private final Matrix transform = new Matrix();
        private float zoom = 1f;
        private final ScaleGestureDetector scale;
        private final GestureDetector gestures;

        ZoomImage() {
            super(MediaViewerActivity.this);
            setScaleType(ScaleType.MATRIX);
            scale = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override public boolean onScale(ScaleGestureDetector detector) {
                    float factor = detector.getScaleFactor();
                    // Clamps zoom to 0.5..8, then recomputes factor so the matrix gets only the
                    // allowed part; at zoom 6 a factor of 2 gives next 8 and factor 8/6, about
                    // 1.33.
                    float next = Math.max(0.5f, Math.min(zoom * factor, 8f));
                    factor = next / zoom;
                    zoom = next;
                    transform.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                    setImageMatrix(transform);
                    return true;
                }
            });
            gestures = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                // Returning true from onDown lets the detector go on to report taps, scrolls and
                // long presses.
                @Override public boolean onDown(MotionEvent e) { return true; }
                // A confirmed single tap rules out a double tap, so double-tap reset does not also
                // open the menu.
                @Override public boolean onSingleTapConfirmed(MotionEvent e) { performClick(); return true; }
                @Override public boolean onDoubleTap(MotionEvent e) { reset(); return true; }
                @Override public void onLongPress(MotionEvent e) { performLongClick(); }
                @Override public boolean onScroll(MotionEvent first, MotionEvent current, float dx, float dy) {
                    // dx and dy are the distance scrolled since the last event, so negating them
                    // moves the image with the finger.
                    transform.postTranslate(-dx, -dy);
                    setImageMatrix(transform);
                    return true;
                }
            });
        }

        void reset() {
            // Posted so it runs after the current drawable change and uses the view's size at that
            // time; without a drawable it does nothing.
            post(() -> {
                if (getDrawable() == null) return;
                float width = getDrawable().getIntrinsicWidth(), height = getDrawable().getIntrinsicHeight();
                // The smaller ratio fits the whole image; a 2000x1000 image in a 1080x1920 view
                // gives min(0.54, 1.92) = 0.54, so it is 1080x540 and shifted down (1920-540)/2 =
                // 690.
                float fit = Math.min(getWidth() / width, getHeight() / height);
                transform.reset(); transform.postScale(fit, fit);
                transform.postTranslate((getWidth() - width * fit) / 2f, (getHeight() - height * fit) / 2f);
                zoom = 1f; setImageMatrix(transform);
            });
        }

        @Override public boolean performClick() { return super.performClick(); }
        @Override public boolean onTouchEvent(MotionEvent event) {
            scale.onTouchEvent(event);
            // While a pinch is in progress, the gesture detector is skipped so the pinch is not
            // also taken as a scroll or tap; returning true keeps the touch stream coming.
            if (!scale.isInProgress()) gestures.onTouchEvent(event);
            return true;
        }
    }
}
