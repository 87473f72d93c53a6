package org.zenrilix.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start, not a test: its name matches none of surefire's test patterns, so it runs
 * only when asked for by name ({@code mvn -B test -Dtest=ReaderStart}). It starts the stand-in
 * servers, launches the app's launcher activity as the system would (the launch intent resolved
 * through the manifest), follows the screens that activity hands on to, prints the visible text of
 * the screen it reaches and writes a PNG of it to target/reader-start.png. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReaderStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity top = null;
        // Each screen that starts another is covered by it, as on a device.
        for (Intent next = launch; next != null; next = shadowOf(top).getNextStartedActivity()) {
            ResolveInfo target = app.getPackageManager().resolveActivity(next, 0);
            if (target == null) break;
            System.out.println("> " + target.activityInfo.name);
            top = Robolectric.buildActivity(Class.forName(target.activityInfo.name)
                .asSubclass(Activity.class), next).setup().get();
            settle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        View window = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
        System.out.println("== " + top.getClass().getName());
        print(top.getWindow().getDecorView());
        if (window != null) { System.out.println("== dialog"); print(window); }
        View decor = top.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        decor.draw(canvas);
        if (window != null) {
            // The dialog's window is drawn over the screen, centred as the system places it.
            canvas.translate((decor.getWidth() - window.getWidth()) / 2f,
                (decor.getHeight() - window.getHeight()) / 2f);
            canvas.drawColor(0x66000000);
            window.draw(canvas);
        }
        File png = new File("target/reader-start.png");
        try (OutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG: " + png.getAbsolutePath());
    }

    /** Lets the screen's background work finish and its results reach the main thread. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Prints each shown text (an empty field's hint) in layout order. */
    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() == 0 && text instanceof EditText
                ? text.getHint() : text.getText();
            if (shown != null && shown.length() > 0) System.out.println(shown);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
