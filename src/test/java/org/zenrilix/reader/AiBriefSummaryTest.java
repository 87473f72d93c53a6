/*
 * Checks that AiBriefSummary.parse keeps only citations that point at evidence actually sent. The
 * evidence is built from a two-sentence notice and an empty policy library. The model reply then
 * cites one valid unit, one unit that was never sent, and a policy unit that does not exist.
 */
package org.zenrilix.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zenrilix.notices.SummaryInput;

@RunWith(RobolectricTestRunner.class)
public class AiBriefSummaryTest {

    /** A point citing a unit that was never sent is dropped, and so is a link to a missing policy unit. */
    @Test
    public void citationOfMissingUnitDropped() throws Exception {
        // With an empty policy snapshot no policy units exist, so any policy link in the reply has
        // nothing to point at.
        AiEvidence.Snapshot sent = AiEvidence.build(new SummaryInput("就业讲座通知", "本周五举办就业讲座。\n地点在图书馆报告厅。"),
                new PolicyLibrary.Snapshot(0, Collections.emptyList()), Collections.emptyList());
        // The overview cites N1, which is sent, while the point cites N9, which is not, and the
        // link targets P1.
        AiBriefSummary summary = AiBriefSummary.parse("{\"schema\":3,"
                + "\"overview\":{\"text\":\"本周五举办就业讲座。\",\"refs\":[{\"id\":\"N1\",\"quote\":\"本周五举办就业讲座。\"}]},"
                + "\"points\":[{\"kind\":\"地点\",\"text\":\"地点在图书馆报告厅。\",\"refs\":[{\"id\":\"N9\",\"quote\":\"地点在图书馆报告厅。\"}]}],"
                + "\"tags\":[],\"policy_links\":[{\"notice\":\"N1\",\"policy\":\"P1\"}]}", sent);
        assertEquals("本周五举办就业讲座。", summary.overview.text);
        assertTrue(summary.points.isEmpty());
        assertTrue(summary.links.isEmpty());
        // discarded is the count parse reports for what it dropped from this reply, and the test
        // pins it at 3.
        assertEquals(3, summary.discarded);
    }
}
