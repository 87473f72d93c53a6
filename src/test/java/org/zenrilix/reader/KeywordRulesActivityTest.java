/*
 * Tests KeywordRulesActivity: saving blocked words, reloading and editing them, refusing a
 * priority rule with no words, and previewing a draft without saving it. @Before syncs the portal,
 * so the store holds the three notices the preview checks against. What was saved is read back
 * through KeywordRules.loadStrict for the same profile. Each reopening builds a new activity with
 * open().
 */
package org.zenrilix.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PortalStandIn.WebViewProvider.class)
public class KeywordRulesActivityTest {
    @Rule public final PortalStandIn portal = new PortalStandIn();
    private final Context app = RuntimeEnvironment.getApplication();
    private String profile;

    @Before
    public void syncPortal() throws Exception {
        profile = SignedInReader.synced(portal);
    }

    /** A rule is added, then edited; an enabled rule without words is refused and nothing is saved. */
    @Test
    public void rulesAddedEditedAndEmptyRuleRefused() {
        KeywordRulesActivity screen = open();
        // The toggle is tapped before typing, so the saved rule is enabled and carries the word.
        SignedInReader.tap(decor(screen), "启用屏蔽词");
        blocked(screen).setText("网络");
        SignedInReader.tap(decor(screen), "保存");
        assertTrue(screen.isFinishing());
        assertEquals(Arrays.asList("网络"), KeywordRules.loadStrict(app, profile).blockedWords);

        // A new screen shows the saved word, so the field is filled from what was stored.
        screen = open();
        assertEquals("网络", blocked(screen).getText().toString());
        // Words on separate lines are saved as separate entries, in the order typed.
        blocked(screen).setText("网络\n图书馆");
        SignedInReader.tap(decor(screen), "保存");
        assertEquals(Arrays.asList("网络", "图书馆"), KeywordRules.loadStrict(app, profile).blockedWords);

        screen = open();
        // Enables the priority rule while its field is left empty.
        SignedInReader.tap(decor(screen), "启用关键词优先提醒");
        SignedInReader.tap(decor(screen), "保存");
        // The screen stays open, the field shows the error, and priorityEnabled is still false in
        // storage, so nothing was written.
        assertFalse(screen.isFinishing());
        assertEquals("请输入至少一个优先提醒词，或关闭此规则", priority(screen).getError().toString());
        assertFalse(KeywordRules.loadStrict(app, profile).priorityEnabled);
    }

    /** The draft's preview lists the cached notices each rule hits, without saving the draft. */
    @Test
    public void previewShowsWhatTheDraftHits() throws Exception {
        KeywordRulesActivity screen = open();
        SignedInReader.tap(decor(screen), "启用屏蔽词");
        blocked(screen).setText("图书馆");
        SignedInReader.tap(decor(screen), "启用关键词优先提醒");
        priority(screen).setText("考试");
        // The preview intent is taken from the shadow and built by hand, because Robolectric does
        // not start activities itself.
        SignedInReader.tap(decor(screen), "预览当前草稿的效果");

        Intent started = shadowOf(screen).getNextStartedActivity();
        RulePreviewActivity preview = Robolectric.buildActivity(RulePreviewActivity.class, started).setup().get();
        View page = decor(preview);
        // Of the 3 cached notices, the library notice matches the blocked word "图书馆" and the exam
        // notice matches the priority word "考试".
        AiScreens.waitFor(() -> AiScreens.text(page).contains("隐藏 1 条 · 重点关注 1 条"), page);
        String shown = AiScreens.text(page);
        assertTrue(shown, shown.contains("已检查 3 条本地记录"));
        assertTrue(shown, shown.contains("图书馆寒假开放时间调整"));
        assertTrue(shown, shown.contains("关于2026-2027学年第一学期期末考试安排的通知"));
        // The blocked rule was only set in the draft, so the stored rule is still off.
        assertFalse(KeywordRules.loadStrict(app, profile).blockedEnabled);
    }

    private KeywordRulesActivity open() {
        return Robolectric.buildActivity(KeywordRulesActivity.class,
                new Intent(app, KeywordRulesActivity.class).putExtra("profile", profile)).setup().get();
    }

    private static View decor(android.app.Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /**
     * The blocked-words field is the first EditText found on the screen and the priority field is
     * the second, so these helpers depend on the layout's order.
     */
    private static EditText blocked(KeywordRulesActivity screen) {
        return AiScreens.edits(decor(screen)).get(0);
    }

    private static EditText priority(KeywordRulesActivity screen) {
        List<EditText> edits = AiScreens.edits(decor(screen));
        return edits.get(1);
    }
}
