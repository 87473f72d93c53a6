package org.zenrilix.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.zenrilix.notices.NoticeKey;
import org.zenrilix.standin.DeviceKeyStore;
import org.zenrilix.standin.ModelApiServer;

@RunWith(RobolectricTestRunner.class)
public class PolicyLibraryActivityTest {
    private ModelApiServer server;

    @Before
    public void serviceSet() throws Exception {
        DeviceKeyStore.install();
        server = ModelApiServer.start(0);
        // The settings are saved under `local`, the same profile both activities receive in their
        // intents. If the profiles differed, the summary would not find this endpoint.
        new AiSettings(RuntimeEnvironment.getApplication(), "local").save(true,
                "https://localhost:" + server.port() + "/v1/chat/completions", "extractive-1", "sk-campus-test", AiProvider.CUSTOM);
    }

    @After
    public void serviceStopped() {
        server.stop();
    }

    /** A TXT and a text PDF picked in the library are extracted, saved, and their matching passages sent with a summary. */
    @Test
    public void importedPoliciesSentWithSummary() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity library = Robolectric.buildActivity(PolicyLibraryActivity.class,
                new Intent().putExtra("profile", "local")).setup().get();
        // The text is encoded as UTF-8 so the Chinese content reaches the import as written.
        pick(library, "content://files.test/exam-rules.txt",
                "英语四级考试报名须由本人在教务系统完成。\n逾期不予补报。".getBytes(StandardCharsets.UTF_8));
        pick(library, "content://files.test/id-card.pdf", pdf("CET registration: bring your student ID card."));
        // A new `PolicyLibrary` for the same profile reads the saved state, so this checks what
        // was stored, not the activity's view. Index 1 is taken as the PDF, the second import.
        PolicyLibrary.Snapshot saved = new PolicyLibrary(app, "local").snapshot();
        assertEquals(2, saved.documents.size());
        // `pages.get(0)` holds the text extracted from the PDF's only page, so this checks the
        // PDF's text was extracted and stored.
        assertTrue(saved.documents.get(1).pages.get(0).contains("bring your student ID card"));

        // The notice body mentions CET registration, the teaching-affairs system and an ID card.
        // That overlaps both imported documents, which is what the final wait for "2 项" relies on.
        NoticeKey key = AiScreens.notice(app, "n3", "英语四级考试报名通知",
                "<p>英语四级考试报名即将开始。</p><p>请同学们登录教务系统完成CET报名，考试当天携带ID卡。</p>");
        View summary = Robolectric.buildActivity(AiSummaryActivity.class, new Intent().putExtra("profile", "local")
                .putExtra("source", key.source).putExtra("stable_id", key.stableId)).setup().get().getWindow().getDecorView();
        // Ticking this option before "生成摘要" makes the request include the matched policy passages.
        AiScreens.click(summary, "同时发送检索命中的政策片段及其资料信息");
        AiScreens.click(summary, "生成摘要");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // "2 项" means both imported documents were matched and sent along with the summary.
        AiScreens.waitFor(() -> AiScreens.text(summary).contains("相关政策参考 · 2 项"), summary);
    }

    /** Answers the file picker with the file, then saves the metadata dialog as it stands. */
    private static void pick(Activity library, String uri, byte[] bytes) throws InterruptedException {
        View screen = library.getWindow().getDecorView();
        AiScreens.click(screen, "导入政策文件（TXT / PDF）");
        // The picker request is taken first. The same intent is passed back to `receiveResult` so
        // the activity can match the result to its request.
        Intent request = shadowOf(library).getNextStartedActivityForResult().intent;
        // Registering the bytes under the URI lets the activity read the file through its
        // ContentResolver, as it would a real document.
        shadowOf(library.getContentResolver()).registerInputStream(Uri.parse(uri), new ByteArrayInputStream(bytes));
        shadowOf(library).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
        // The metadata dialog appears only after the file has been read. Clicking before then
        // would hit an older dialog or none at all.
        AiScreens.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), screen);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waiting for "资料已保存" keeps the two imports from overlapping, so the second pick starts
        // with the first already saved.
        AiScreens.waitFor(() -> AiScreens.text(screen).contains("资料已保存"), screen);
    }

    private static byte[] pdf(String line) throws Exception {
        // PDFBox on Android has to be given a Context through this loader before documents and
        // fonts are used.
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication());
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream text = new PDPageContentStream(document, page)) {
                text.beginText();
                text.setFont(PDType1Font.HELVETICA, 12);
                // PDF units are points (72 per inch), so this starts the line one inch from the
                // left edge and 700 points up from the bottom of the default page.
                text.newLineAtOffset(72, 700);
                // The standard Helvetica font only encodes single-byte WinAnsi characters, which
                // is why the PDF line is plain ASCII English.
                text.showText(line);
                text.endText();
            }
            document.save(out);
            return out.toByteArray();
        }
    }
}
