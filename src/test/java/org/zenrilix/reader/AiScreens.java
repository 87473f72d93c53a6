/*
 * Test helpers that read and drive views built in code. They walk the view tree depth-first from a
 * root, collecting text, text fields, the first list, a spinner by content description, or a view
 * by exact label. click and waitFor run the main looper after an action so its posted work is done
 * before the test checks the screen. notice() writes one notice with a body into the "local"
 * profile's store, as a sync would.
 */
package org.zenrilix.reader;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.zenrilix.notices.CampusNotice;
import org.zenrilix.notices.CampusNoticeStore;
import org.zenrilix.notices.NoticeKey;

/** Reads and drives the programmatic AI screens the way a user sees them. */
final class AiScreens {
    private AiScreens() {}

    /** Every text on screen under root, one per line. */
    static String text(View root) {
        StringBuilder out = new StringBuilder();
        if (root instanceof TextView) out.append(((TextView) root).getText()).append('\n');
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.append(text(((ViewGroup) root).getChildAt(i)));
        }
        return out.toString();
    }

    /** The text fields under root, top to bottom. */
    static List<EditText> edits(View root) {
        List<EditText> out = new ArrayList<>();
        if (root instanceof EditText) out.add((EditText) root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(edits(((ViewGroup) root).getChildAt(i)));
        }
        return out;
    }

    /**
     * Returns the first view in depth-first order whose text equals label exactly, or null when
     * none does. A text field holding the same text would also match.
     */
    static View find(View root, String label) {
        if (root instanceof TextView && label.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first list under root, or null. */
    static ListView list(View root) {
        if (root instanceof ListView) return (ListView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ListView found = list(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /** The spinner under root that is described by label, or null. */
    static Spinner spinner(View root, String label) {
        if (root instanceof Spinner && label.contentEquals(root.getContentDescription())) return (Spinner) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Spinner found = spinner(((ViewGroup) root).getChildAt(i), label);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * When the label is missing, fail throws before performClick is reached. Idling the main
     * looper afterwards lets the click's posted work finish before the test looks at the screen.
     */
    static void click(View root, String label) {
        View view = find(root, label);
        if (view == null) fail("no " + label + " on screen:\n" + text(root));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's worker threads and the main looper run until the condition holds. */
    static void waitFor(BooleanSupplier condition, View root) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("timed out; screen:\n" + text(root));
    }

    /** Stores a notice with its body, as a sync would, in the "local" profile. */
    static NoticeKey notice(Context context, String id, String title, String bodyHtml) {
        NoticeKey key = NoticeKey.stored("rss:test", id);
        try (CampusNoticeStore store = new CampusNoticeStore(context, "local")) {
            store.upsert(Collections.singletonList(new CampusNotice(key, title, System.currentTimeMillis(), bodyHtml,
                    "https://notices.invalid/" + id, Collections.emptyList(), Collections.emptyList())),
                    System.currentTimeMillis());
        }
        return key;
    }
}
