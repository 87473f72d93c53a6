/*
 * Checks SdpDownloadFileProxy end to end against a loopback HttpServer that serves a 100000-byte
 * body at one path. The download helper starts the proxy and blocks on a latch until the result
 * callback fires, then hands back the callback's argument array. A successful download must report
 * status 200, no error, the target path and a non-null fourth value. The file must equal the body
 * and the last progress must be (total, total). A missing path must report 404 and an error, and
 * must leave no file.
 */
package com.garsadex.sdk.atrust.nativeFileDownload.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garsadex.sdk.SFUemSDK;
import com.garsadex.sdk.base.SFSDKMode;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** Downloads through the stand-in native library from a loopback HTTP server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SdpDownloadFileProxyTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final byte[] body = new byte[100_000];
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        SFUemSDK.getInstance().initSDK(RuntimeEnvironment.getApplication(), SFSDKMode.MODE_SUPPORT_MUTABLE, 12, null);
        for (int i = 0; i < body.length; i++) {
            // i*7 is truncated to a byte (e.g. i=37 gives 259, stored as 3), so a truncated or
            // reordered download fails the byte comparison.
            body[i] = (byte) (i * 7);
        }
        // Port 0 lets the system choose a free port; url() reads it back from the server.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only this path has a handler, so any other path, such as /files/missing.pdf, gets the
        // server's 404.
        server.createContext("/files/notice.pdf", exchange -> {
            // Sending the exact length lets the client know the total size in advance, which the
            // progress check at 567 relies on.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /** progress keeps the last (now, total) pair reported. */
    private Object[] download(String url, File target, AtomicReference<Object[]> progress) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Object[]> result = new AtomicReference<>();
        SdpDownloadFileProxy proxy = new SdpDownloadFileProxy(url, target.getPath(), args -> {
            result.set(args);
            done.countDown();
        }, progress::set);
        // The timeout is far below the 10-second latch wait at 551, so a stalled download should
        // still end through the callback.
        proxy.setTimeout(5000);
        proxy.startDownload();
        assertTrue("no result", done.await(10, TimeUnit.SECONDS));
        return result.get();
    }

    @Test
    public void downloadsFileWithProgressAndResult() throws Exception {
        File target = new File(folder.getRoot(), "notice.pdf");
        AtomicReference<Object[]> progress = new AtomicReference<>();

        Object[] result = download(url("/files/notice.pdf"), target, progress);

        // Result layout as asserted: [0] HTTP status, [1] error (null on success), [2] absolute
        // path of the saved file, [3] a non-null value.
        assertEquals(200, result[0]);
        assertNull(result[1]);
        assertEquals(target.getAbsolutePath(), result[2]);
        assertNotNull(result[3]);
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
        // The last progress pair must be (100000, 100000) as longs, meaning the whole body was
        // counted.
        assertArrayEquals(new Object[] {(long) body.length, (long) body.length}, progress.get());
    }

    @Test
    public void missingFileIsReportedAsFailure() throws Exception {
        File target = new File(folder.getRoot(), "missing.pdf");

        Object[] result = download(url("/files/missing.pdf"), target, new AtomicReference<>());

        assertEquals(404, result[0]);
        assertNotNull(result[1]);
        assertNull(result[2]);
        // A failed download must not leave a partial or empty file at the target.
        assertTrue(!target.exists());
    }
}
