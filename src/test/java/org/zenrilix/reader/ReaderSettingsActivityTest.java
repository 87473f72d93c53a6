/*
 * Tests the reader settings screen on a profile that has already synced. It opens the refresh page
 * and then the offline storage page, saving after each change, and finally clears all cached
 * bodies. After each step it checks the preferences or the store. After a save, it waits for the
 * "缓存容量、清理与下载" entry to come back before opening the next page.
 */
package org.zenrilix.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.zenrilix.notices.CampusNoticeStore;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PortalStandIn.WebViewProvider.class)
public class ReaderSettingsActivityTest {
    @Rule public final PortalStandIn portal = new PortalStandIn();
    private final Context app = RuntimeEnvironment.getApplication();

    /** Options saved from their pages reach the preferences and the store; cache stats and clearing. */
    @Test
    public void savedOptionsApplyAndCacheStatsAndClearing() throws Exception {
        String profile = SignedInReader.synced(portal);
        ReaderSettingsActivity settings = Robolectric.buildActivity(ReaderSettingsActivity.class,
                new Intent(app, ReaderSettingsActivity.class).putExtra("profile", profile)).setup().get();
        View screen = settings.getWindow().getDecorView();

        SignedInReader.tap(screen, "刷新与提醒");
        SignedInReader.tap(screen, "打开时刷新");
        SignedInReader.tap(screen, "保存");
        AiScreens.waitFor(() -> AiScreens.find(screen, "缓存容量、清理与下载") != null, screen);
        // `ReaderPreferences` is built from the Context alone, so refresh-on-open is read without
        // naming a profile.
        assertFalse(new ReaderPreferences(app).isRefreshOnOpen());

        SignedInReader.tap(screen, "离线存储");
        // The earlier sync left three full bodies cached, and the storage page shows that count
        // before anything changes.
        AiScreens.waitFor(() -> AiScreens.text(screen).contains("完整正文   3 篇"), screen);
        // The first spinner option is the one stored as 100, as the next assertion checks.
        AiScreens.spinner(screen, "最多保留的完整正文").setSelection(0);
        SignedInReader.tap(screen, "保存");
        AiScreens.waitFor(() -> AiScreens.find(screen, "缓存容量、清理与下载") != null, screen);
        try (CampusNoticeStore store = new CampusNoticeStore(app, profile)) {
            assertEquals(100, store.getRetentionPolicy().maxCachedEntries);
        }

        SignedInReader.tap(screen, "离线存储");
        SignedInReader.tap(screen, "清理全部正文缓存");
        // The clear action asks for confirmation first; nothing is cleared until the positive
        // button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AiScreens.waitFor(() -> AiScreens.text(screen).contains("完整正文   0 篇"), screen);
        try (CampusNoticeStore store = new CampusNoticeStore(app, profile)) {
            assertEquals(0, store.stats().cachedBodies);
            // Only the bodies go: all three entries stay in the store, which the screen shows as
            // "轻量历史   3 条".
            assertEquals(3, store.stats().totalEntries);
        }
        assertTrue(AiScreens.text(screen).contains("轻量历史   3 条"));
    }
}
