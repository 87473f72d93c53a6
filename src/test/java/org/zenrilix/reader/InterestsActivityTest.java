/*
 * Checks that interests saved on InterestsActivity change RecommendationEngine's order and reasons
 * for the same profile. The test syncs the portal and reads the default order. It then follows a
 * topic and types a priority word on the screen and saves. Finally it reads the order again from
 * the store, along with the reason given for the notice that moved.
 */
package org.zenrilix.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.zenrilix.notices.CachedNotice;
import org.zenrilix.notices.CampusNoticeStore;
import org.zenrilix.notices.NoticeQuery;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PortalStandIn.WebViewProvider.class)
public class InterestsActivityTest {
    @Rule public final PortalStandIn portal = new PortalStandIn();
    private final Context app = RuntimeEnvironment.getApplication();

    /** A followed topic and a priority word saved on the interests screen reorder the recommendations. */
    @Test
    public void savedInterestsReorderRecommendations() throws Exception {
        // A synced profile with three cached notices; before any interests are saved, the exam
        // notice ranks first.
        String profile = SignedInReader.synced(portal);
        assertEquals("关于2026-2027学年第一学期期末考试安排的通知", recommended(profile).get(0));

        // The profile extra chooses whose interests the screen edits.
        InterestsActivity interests = Robolectric.buildActivity(InterestsActivity.class,
                new Intent(app, InterestsActivity.class).putExtra("profile", profile)).setup().get();
        View screen = interests.getWindow().getDecorView();
        SignedInReader.tap(screen, "教学教务");
        // The first EditText on the screen takes the priority word.
        AiScreens.edits(screen).get(0).setText("网络");
        SignedInReader.tap(screen, "保存关注偏好");
        // Saving closes the screen.
        assertTrue(interests.isFinishing());

        // The network notice moves ahead of the exam notice because its title contains the
        // priority word "网络".
        assertEquals(List.of("校园网络维护公告", "关于2026-2027学年第一学期期末考试安排的通知", "图书馆寒假开放时间调整"),
                recommended(profile));
        try (CampusNoticeStore store = new CampusNoticeStore(app, profile)) {
            // An unfiltered query, filtered by title here; get() throws if the notice is missing.
            CachedNotice network = store.query(NoticeQuery.builder(null).build()).stream()
                    .filter(item -> item.content.title.equals("校园网络维护公告")).findFirst().get();
            // The reason names the kind of match and the word that matched.
            assertEquals("标题匹配关注词：网络", RecommendationEngine.reason(app, profile, network));
        }
    }

    /**
     * Queries every cached notice, sorts them with RecommendationEngine.sort and returns the
     * titles in that order; the store is closed before the titles are returned.
     */
    private List<String> recommended(String profile) {
        try (CampusNoticeStore store = new CampusNoticeStore(app, profile)) {
            List<String> titles = new ArrayList<>();
            for (CachedNotice item : RecommendationEngine.sort(app, profile, store.query(NoticeQuery.builder(null).build())))
                titles.add(item.content.title);
            return titles;
        }
    }
}
