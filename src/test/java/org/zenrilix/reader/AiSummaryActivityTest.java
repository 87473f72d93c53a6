/*
 * Tests AiSummaryActivity under Robolectric against a ModelApiServer started on a free port.
 * Set-up runs in a fixed order: the server starts before its port is written into the "local"
 * profile's AI settings, and it is stopped after each test. Each test creates a notice with
 * AiScreens.notice and calls summarise, which opens the activity and confirms the summary request.
 * It then reads the screen's text for the expected outcome. The cancellation test points the
 * settings at a ServerSocket that accepts the connection but never answers.
 */
package org.zenrilix.reader;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.net.ServerSocket;
import java.net.Socket;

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
public class AiSummaryActivityTest {
    /**
     * Replaced before each test and stopped after it; its port is what the saved endpoint URL
     * points at.
     */
    private ModelApiServer server;
    private Context app;

    @Before
    public void serviceSet() throws Exception {
        DeviceKeyStore.install();
        // Port 0 lets the system pick a free port, which server.port() then reports for the
        // endpoint URL.
        server = ModelApiServer.start(0);
        app = RuntimeEnvironment.getApplication();
        // Saves settings for the "local" profile, the same name summarise puts in the "profile"
        // extra, so the activity reads these settings; cancelDuringRequestReported overwrites them
        // with another port.
        new AiSettings(app, "local").save(true, "https://localhost:" + server.port() + "/v1/chat/completions",
                "extractive-1", "sk-campus-test", AiProvider.CUSTOM);
    }

    @After
    public void serviceStopped() {
        server.stop();
    }

    /** A confirmed manual request ends with the brief summary and its numbered quotes in the summary panel. */
    @Test
    public void manualSummaryShownWithCitedQuotes() throws Exception {
        // Three paragraphs, so the summary is expected to carry three numbered quotes, one per
        // paragraph, in the order they appear.
        NoticeKey key = AiScreens.notice(app, "n1", "关于英语四级考试报名的通知",
                "<p>本学期英语四级考试报名现已开始。</p><p>请各位本科生于3月10日前登录教务系统提交报名信息。</p>"
                        + "<p>考试地点为第三教学楼各教室。</p>");
        View screen = summarise(key);
        // The status text is awaited first, then the first quote followed by its citation number
        // 1; the remaining two quotes are checked without waiting.
        AiScreens.waitFor(() -> AiScreens.text(screen).contains("摘要已生成"), screen);
        AiScreens.waitFor(() -> AiScreens.text(screen).contains("本学期英语四级考试报名现已开始。 1 "), screen);
        String shown = AiScreens.text(screen);
        assertTrue(shown, shown.contains("请各位本科生于3月10日前登录教务系统提交报名信息。 2 "));
        assertTrue(shown, shown.contains("考试地点为第三教学楼各教室。 3 "));
        // Climbs from the view holding the first quote through its View parents until it reaches a
        // ReaderSummaryPanel; it ends as null when no ancestor is a panel, which fails the
        // assertion below.
        View overview = AiScreens.find(screen, "本学期英语四级考试报名现已开始。 1 ");
        while (overview != null && !(overview instanceof ReaderSummaryPanel)) overview = overview.getParent() instanceof View ? (View) overview.getParent() : null;
        assertTrue("the summary is shown in the reader's summary panel", overview != null);
    }

    /** An answer the model cut off at its token limit is not saved; the page shows the failure text. */
    @Test
    public void answerCutOffByLengthReported() throws Exception {
        // Builds eight paragraphs of 6 + 20 × 16 + 1 = 327 characters each, about 2,600 characters
        // in all, so the request is long enough to reach the output limit the assertions expect.
        StringBuilder body = new StringBuilder();
        for (int i = 1; i <= 8; i++) {
            body.append("<p>请第").append(i).append("组同学");
            for (int j = 0; j < 20; j++) body.append("按照学院安排认真完成课程实践环节");
            body.append("。</p>");
        }
        NoticeKey key = AiScreens.notice(app, "n2", "课程实践安排", body.toString());
        View screen = summarise(key);
        // Both the limit message and the empty placeholder "暂无摘要" must show, so a cut-off answer
        // leaves no summary behind.
        AiScreens.waitFor(() -> AiScreens.text(screen).contains("模型达到输出上限"), screen);
        assertTrue(AiScreens.text(screen).contains("暂无摘要"));
    }

    /** 取消 while the service is still answering ends the attempt with the cancellation's own text. */
    @Test
    public void cancelDuringRequestReported() throws Exception {
        // A socket that accepts a connection but never writes back, so the request stays open
        // until it is cancelled; try-with-resources closes it at the end.
        try (ServerSocket silent = new ServerSocket(0)) {
            // Bounds accept() at 10 s, so the test fails with a timeout instead of hanging if the
            // activity never connects.
            silent.setSoTimeout(10_000);
            new AiSettings(app, "local").save(true, "https://localhost:" + silent.getLocalPort() + "/v1/chat/completions",
                    "extractive-1", "sk-campus-test", AiProvider.CUSTOM);
            View screen = summarise(AiScreens.notice(app, "n3", "图书馆闭馆通知", "<p>图书馆本周六闭馆。</p>"));
            // The progress text must show before the connection is accepted, so the cancel button
            // is pressed during a live request.
            AiScreens.waitFor(() -> AiScreens.text(screen).contains("正在生成摘要"), screen);
            // Accepting first ensures the request has reached the socket; the accepted socket
            // stays open until the cancellation text has appeared.
            try (Socket connected = silent.accept()) {
                AiScreens.click(screen, "取消生成");
                AiScreens.waitFor(() -> AiScreens.text(screen).contains("已取消本次生成"), screen);
            }
        }
    }

    /**
     * Builds AiSummaryActivity with the profile, source and stable id of the given notice, then
     * presses "生成摘要". It clicks the positive button of the dialog that press opens. The decor view
     * it returns is what callers search for text.
     */
    static View summarise(NoticeKey key) {
        AiSummaryActivity activity = Robolectric.buildActivity(AiSummaryActivity.class, new Intent()
                .putExtra("profile", "local").putExtra("source", key.source).putExtra("stable_id", key.stableId))
                .setup().get();
        View screen = activity.getWindow().getDecorView();
        // The request is only sent after the confirmation dialog's positive button is pressed.
        AiScreens.click(screen, "生成摘要");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return screen;
    }
}
