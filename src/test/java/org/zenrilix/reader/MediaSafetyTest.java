/*
 * Checks MediaSafety's refusals and helpers: an attachment answered with the portal's sign-in
 * page, redirect rules, bounded copying, and parsing of file names, MIME types and HTML. Refusals
 * are compared through MediaSafety.failureCode. The code() helper fails the test when a call does
 * not throw.
 */
package org.zenrilix.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PortalStandIn.WebViewProvider.class)
public class MediaSafetyTest {
    @Rule public final PortalStandIn portal = new PortalStandIn();
    private final Context app = RuntimeEnvironment.getApplication();

    /** An attachment link that answers with the portal's sign-in page is not saved as the file. */
    @Test
    public void attachmentServedAsHtmlIsRefused() throws Exception {
        String profile = portal.selectAccount(PortalStandIn.ACCOUNT);
        // An attachment URL on the portal host, requested without signing in first.
        String url = "http://portal.campus.test/system/_content/download.jsp?urltype=news.DownloadAttachUrl&wbfileid=30101&owner=1664271694";
        // The worker returns the exception instead of throwing it, so the assertion runs on the
        // test thread.
        Exception failure = portal.onWorker(() -> {
            PortalAccess.probe(app);
            try {
                MediaTransfer.fetch(app, profile, url, "附件", false);
                return null;
            } catch (Exception refused) {
                return refused;
            }
        });
        assertEquals("LOGIN_OR_HTML", MediaSafety.failureCode(failure));
    }

    /** Redirects never fall back from https to http, nor leave the portal on a campus request. */
    @Test
    public void redirectRules() throws Exception {
        URL first = new URL("https://portal.campus.test/a");
        // With the last argument true, a move from https to http is refused, and so is a move to
        // another host. With false, the cross-host https target is accepted and returned as given.
        assertEquals("HTTPS_DOWNGRADE", code(() -> MediaSafety.redirect(first, first, "http://portal.campus.test/b", true)));
        assertEquals("ORIGIN_CHANGED", code(() -> MediaSafety.redirect(first, first, "https://elsewhere.test/b", true)));
        assertEquals("https://elsewhere.test/b", MediaSafety.redirect(first, first, "https://elsewhere.test/b", false).toString());
    }

    /** Copies stop above the limit and refuse a body shorter than it declared. */
    @Test
    public void copyBoundedRefusesOversizeAndTruncated() {
        byte[] ten = new byte[10];
        // A limit of 9 on 10 bytes is refused when no length is declared (-1). A declared length
        // of 12 with only 10 bytes read is refused as truncated even though 20 is allowed.
        assertEquals("SIZE_LIMIT", code(() -> MediaSafety.copyBounded(new ByteArrayInputStream(ten), new ByteArrayOutputStream(), 9, -1)));
        assertEquals("TRUNCATED", code(() -> MediaSafety.copyBounded(new ByteArrayInputStream(ten), new ByteArrayOutputStream(), 20, 12)));
    }

    @Test
    public void namesTypesAndHtml() {
        // The filename* value is percent-decoded as UTF-8, and path parts are stripped down to the
        // last segment. The fallback "x" is used in neither case.
        assertEquals("期末.txt", MediaSafety.filename("attachment; filename*=UTF-8''%E6%9C%9F%E6%9C%AB.txt", "x"));
        assertEquals("passwd", MediaSafety.filename("attachment; filename=\"../../etc/passwd\"", "x"));
        // Types are lowercased with parameters dropped; a null header with an unusable fallback
        // gives application/octet-stream.
        assertEquals("text/plain", MediaSafety.mime("Text/Plain; charset=utf-8", ""));
        assertEquals("application/octet-stream", MediaSafety.mime(null, "bad"));
        // Leading whitespace before the doctype is skipped, and a text/plain type does not stop
        // the body from being taken as HTML.
        assertTrue(MediaSafety.looksHtml("text/plain", "\n <!DOCTYPE html><html>".getBytes(StandardCharsets.UTF_8)));
        assertFalse(MediaSafety.looksHtml("text/plain", "科目,日期".getBytes(StandardCharsets.UTF_8)));
    }

    private interface Call { void run() throws Exception; }

    /**
     * Returns the failure code of whatever the call throws; the final return only satisfies the
     * compiler, since fail() throws.
     */
    private static String code(Call call) {
        try {
            call.run();
        } catch (Exception e) {
            return MediaSafety.failureCode(e);
        }
        fail("not refused");
        return null;
    }
}
