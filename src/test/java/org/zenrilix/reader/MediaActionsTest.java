/*
 * Tests the reader's media actions on the synced exam notice: viewing its image, downloading its
 * attachment, listing downloads, exporting through the document picker, and sharing. @Before opens
 * ReaderActivity with refresh on open turned off and opens the notice that has an image. It then
 * presses the more button, and each test picks its entry from that menu with clickItem. Saved and
 * shared bytes are compared with files/exam-schedule.txt under PortalStandIn.DATA.
 */
package org.zenrilix.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.zenrilix.notices.CachedNotice;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PortalStandIn.WebViewProvider.class)
// Images are decoded for real, as the viewer checks what it downloaded is an image.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaActionsTest {
    @Rule public final PortalStandIn portal = new PortalStandIn();
    private final Application app = RuntimeEnvironment.getApplication();
    private ReaderActivity reader;

    /** The synced exam notice, the one with an image and an attachment, opened in the reader. */
    @Before
    public void openExamNotice() throws Exception {
        SignedInReader.synced(portal);
        // With refresh on open off, the reader lists the notices already cached by the sync.
        new ReaderPreferences(app).setRefreshOnOpen(false);
        reader = Robolectric.buildActivity(ReaderActivity.class).setup().get();
        // 3 + 1 rows: the three cached notices and one further row.
        AiScreens.waitFor(() -> AiScreens.list(screen(reader)) != null && AiScreens.list(screen(reader)).getAdapter().getCount() == 3 + 1, screen(reader));
        ListView list = AiScreens.list(screen(reader));
        // Only the exam notice has an image, so this opens that notice; performItemClick receives
        // no view and uses the position as the id.
        for (int i = 0; i < 3; i++) {
            if (((CachedNotice) list.getItemAtPosition(i)).content.hasImage()) list.performItemClick(null, i, i);
        }
        // The more button exists only once the notice is open.
        AiScreens.waitFor(() -> reader.findViewById(R.id.reader_btn_more) != null, screen(reader));
        reader.findViewById(R.id.reader_btn_more).performClick();
    }

    /** "查看图片" opens the viewer, which downloads the notice's image and shows it. */
    @Test
    public void imageViewerShowsTheNoticeImage() throws Exception {
        // The label carries the image count, so it must match exactly.
        clickItem("查看图片（1）");
        Intent started = shadowOf(reader).getNextStartedActivity();
        assertEquals(MediaViewerActivity.class.getName(), started.getComponent().getClassName());
        MediaViewerActivity viewer = Robolectric.buildActivity(MediaViewerActivity.class, started).setup().get();
        ImageView image = viewer.findViewById(R.id.reader_photoPreview);
        // The drawable is set once the image has been downloaded and decoded; by then the progress
        // view must be gone.
        AiScreens.waitFor(() -> image.getDrawable() != null, screen(viewer));
        assertEquals(View.GONE, viewer.findViewById(R.id.reader_load_progress).getVisibility());
    }

    /** A downloaded attachment is listed in the downloads, exported through the picker and shared. */
    @Test
    public void attachmentDownloadedListedExportedAndShared() throws Exception {
        clickItem("附件（1）");
        // Item 0 is the notice's single attachment, and choosing it starts the download.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The finished download opens its actions: open, share, save to a file.
        AiScreens.waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length == 3, screen(reader));
        byte[] attachment = Files.readAllBytes(PortalStandIn.DATA.resolve("files/exam-schedule.txt"));

        // Opens the downloads screen from the intent the reader started.
        MediaActions.viewDownloads(reader);
        MediaDownloadsActivity downloads = Robolectric.buildActivity(MediaDownloadsActivity.class,
                shadowOf(reader).getNextStartedActivity()).setup().get();
        AiScreens.waitFor(() -> AiScreens.text(screen(downloads)).contains("期末考试安排表.txt"), screen(downloads));
        assertTrue(AiScreens.text(screen(downloads)).contains("1 个文件"));

        SignedInReader.tap(screen(downloads), "期末考试安排表.txt");
        // Item 2 is saving to a file. This starts MediaExportActivity, which asks the picker to
        // create a document named after the attachment.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        MediaExportActivity export = Robolectric.buildActivity(MediaExportActivity.class,
                shadowOf(downloads).getNextStartedActivity()).setup().get();
        Intent create = shadowOf(export).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("期末考试安排表.txt", create.getStringExtra(Intent.EXTRA_TITLE));
        // The registered stream collects what the export writes to the picked URI, and
        // receiveResult delivers that URI as the picker's answer.
        Uri picked = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2Fexam.txt");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(picked, saved);
        shadowOf(export).receiveResult(create, Activity.RESULT_OK, new Intent().setData(picked));
        // The export is awaited until as many bytes as the file holds have arrived, then compared
        // byte for byte.
        AiScreens.waitFor(() -> saved.size() == attachment.length, screen(downloads));
        assertArrayEquals(attachment, saved.toByteArray());

        SignedInReader.tap(screen(downloads), "期末考试安排表.txt");
        // Item 1 is sharing; the started intent wraps the send intent in EXTRA_INTENT.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent send = shadowOf(downloads).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The read grant lets the receiving app open the shared URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Any parameters after ";" are dropped before the type is compared.
        assertEquals("text/plain", app.getContentResolver().getType(shared).split(";")[0]);
        // The shared URI also answers a query with the attachment's display name.
        try (Cursor named = app.getContentResolver().query(shared, null, null, null, null)) {
            assertNotNull(named);
            named.moveToFirst();
            assertEquals("期末考试安排表.txt", named.getString(named.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        }
        try (InputStream in = app.getContentResolver().openInputStream(shared)) {
            assertArrayEquals(attachment, in.readAllBytes());
        }
    }

    /**
     * Clicks the first item in the latest alert dialog whose text equals the label exactly. If
     * none matches, it throws an AssertionError that lists the items it found.
     */
    private void clickItem(String label) {
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(menu).getItems();
        for (int i = 0; i < items.length; i++) {
            if (label.contentEquals(items[i])) { shadowOf(menu).clickOnItem(i); return; }
        }
        throw new AssertionError("no " + label + " in " + java.util.Arrays.toString(items));
    }

    private static View screen(Activity activity) {
        return activity.getWindow().getDecorView();
    }
}
