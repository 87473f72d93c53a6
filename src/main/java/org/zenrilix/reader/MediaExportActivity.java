package org.zenrilix.reader;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * "另存到文件": copies one cached download to a document the user picks through the system's
 * create-document screen. Only the profile hash and the id come in, so the entry is looked up
 * again here and checked against the current account before and after the picker.
 */
public final class MediaExportActivity extends Activity {
    private static final int CREATE = 1;
    private String profileHash, id, revision;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        profileHash = getIntent().getStringExtra("profileHash");
        id = getIntent().getStringExtra("id");
        MediaTransfer.Entry entry = entry();
        if (entry == null) { finish(); return; }
        // The revision seen when the picker opened; a download replaced meanwhile is not exported.
        revision = saved == null ? entry.revision : saved.getString("revision");
        if (saved == null) startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE).setType(entry.mime)
            .putExtra(Intent.EXTRA_TITLE, entry.name), CREATE);
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        out.putString("revision", revision);
        super.onSaveInstanceState(out);
    }

    /** The entry of the current account, or null after a toast saying why there is none. */
    private MediaTransfer.Entry entry() {
        MediaTransfer.Entry entry = MediaTransfer.read(this, profileHash, id);
        if (entry == null) MediaActions.toast(this, "文件已不在下载缓存中");
        else if (!MediaActions.currentEntry(entry)) {
            MediaActions.toast(this, "账号已改变，请重新打开资源"); return null;
        }
        return entry;
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != CREATE) return;
        final Uri target = result == RESULT_OK && data != null ? data.getData() : null;
        final MediaTransfer.Entry entry = target == null ? null : entry();
        if (entry != null && !entry.revision.equals(revision))
            MediaActions.toast(this, "文件已更新，请重新导出");
        else if (entry != null) {
            final ContentResolver resolver = getContentResolver();
            final Context app = getApplicationContext();
            // Runs on the shared worker, after any delete or clear queued before it.
            MediaActions.WORKER.execute(() -> {
                boolean done = false;
                try (InputStream in = new FileInputStream(entry.file);
                        OutputStream out = resolver.openOutputStream(target, "wt")) {
                    if (out == null) throw new IOException("No output stream");
                    MediaSafety.copyBounded(in, out, MediaTransfer.MAX_ATTACHMENT,
                        entry.file.length());
                    done = true;
                } catch (Exception failure) {
                    // A half-written document is removed, as a failed gallery save removes its row.
                    try { DocumentsContract.deleteDocument(resolver, target); }
                    catch (Exception ignored) {}
                }
                final boolean exported = done;
                runOnUiThread(() -> MediaActions.toast(app, exported
                    ? "已导出“" + entry.name + "”" : "导出失败，请重试或选择其他位置"));
            });
        }
        finish();
    }
}
