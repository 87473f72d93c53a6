/*
 * Starts the reader's media actions. It opens the image viewer and downloads attachments on a
 * background thread. For a cached entry it offers open, share, export and gallery-save choices,
 * and it also formats sizes. Every action on a cached entry first checks that the entry's profile
 * hash matches the account that is active now. A finished download is shown only if the activity
 * is still alive and the requesting profile is still current. Downloads run one at a time on their
 * own thread, gallery saves share WORKER with the downloads screen, and results are posted back to
 * the main thread before they touch dialogs or toasts.
 */
package org.zenrilix.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.zenrilix.auth.CampusConfiguration;

/** Small UI facade for media actions; transport and cache policy stay in
 *  {@link MediaTransfer}. The per-account checks here keep a finished
 *  download or an export from crossing a login switch.
 */
public final class MediaActions {
    private MediaActions() {}
    /**
     * Single thread, so attachment downloads run one after another in submission order and never
     * in parallel.
     */
    private static final ExecutorService ATTACHMENTS =
        Executors.newSingleThreadExecutor();
    /**
     * Background tasks post through this main-thread handler, because dialogs and toasts must be
     * created on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Package-visible single worker shared with the downloads screen, so gallery saves and cache
     * listing, clearing and deleting run one at a time in queue order.
     */
    static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    public static void showImage(Activity activity, String profile, String url) {
        showImages(activity, profile, Collections.singletonList(url), 0);
    }

    public static void showImages(Activity activity, String profile,
        List<String> urls, int index) {
        // A null or empty list opens nothing.
        if (urls == null || urls.isEmpty()) return;
        // More than 200 images are refused with a toast instead of being put into one Intent.
        if (urls.size() > 200) {
            toast(activity, "图片过多，请选择单张预览");
            return;
        }
        // The index is clamped into range: with 3 URLs, index 5 becomes 2 and index -1 becomes 0.
        // The list is copied into an ArrayList because putStringArrayListExtra takes that type.
        activity.startActivity(new Intent(activity, MediaViewerActivity.class)
            .putExtra("profile", profile)
            .putStringArrayListExtra("images", new ArrayList<>(urls))
            .putExtra("index", Math.max(0, Math.min(index, urls.size() - 1))));
    }

    public static void downloadAttachment(Activity activity, String profile,
        String url, String name) {
        downloadAttachment(activity, profile, url, name, null);
    }

    public static void downloadAttachment(Activity activity, String profile,
        String url, String name, String expectedProfile) {
        // The toast is shown before the work is queued, so it appears even while an earlier
        // download is still running.
        toast(activity, "正在下载附件（最多20MiB）");
        ATTACHMENTS.execute(() -> {
            Log.i("CampusMedia", "event=attachment_started");
            try {
                // The origin is checked before any request is made, and a failure here reaches the
                // catch below as ORIGIN_CHANGED.
                if (!ReaderHttp.isCampus(url))
                    throw new MediaSafety.Rejected("ORIGIN_CHANGED");
                MediaTransfer.Entry entry = MediaTransfer.fetch(
                    activity.getApplicationContext(), profile, url, name,
                    false, expectedProfile);
                Log.i("CampusMedia", "event=attachment_saved bytes="
                    + entry.file.length());
                // If the account switched while the file was downloading, the saved entry is not
                // shown under the new login.
                MAIN.post(() -> {
                    if (alive(activity) && currentProfile(profile))
                        showEntry(activity, entry);
                });
            } catch (Exception failure) { final String code=MediaSafety.failureCode(failure);
                    Log.w("CampusMedia","event=attachment_failed code="+code);
                    MAIN.post(() -> { if (alive(activity)) new AlertDialog.Builder(activity)
                        .setTitle("附件未下载").setMessage(failureMessage(code)
                            + "\n诊断代码："+code).setPositiveButton("重试", (d, w)
                                -> downloadAttachment(activity, profile,
                                    url, name, expectedProfile))
                        .setNegativeButton("返回",null).show(); });
            }
        });
    }
    /**
     * Several codes share one message, and any code not listed here gets the generic text, for
     * example an HTTP status other than 401 or 403.
     */
    private static String failureMessage(String code) {
        if ("TIMEOUT".equals(code)) return "下载响应超时，请检查校园通道并重试。";
        if ("DNS".equals(code)||"CONNECT".equals(code)
            ||"CAMPUS_OFFLINE".equals(code)) return "校园下载通道不可用，请重新检查连接。";
        if ("LOGIN_OR_HTML".equals(code)||"HTTP_401".equals(code)
            ||"HTTP_403".equals(code)) return "下载入口返回认证或网页内容，未保存为附件。请重新登录信息门户后重试。";
        if ("SIZE_LIMIT".equals(code)) return "附件超过20MiB限制，请使用原文入口。";
        if ("ORIGIN_CHANGED".equals(code)||"HTTPS_DOWNGRADE".equals(code))
            return "下载跳转离开允许的门户来源，已停止，未向外域发送校园Cookie。";
        if ("TRUNCATED".equals(code)||"EMPTY_FILE".equals(code))
            return "服务器未返回完整附件，请重试。";
        if ("ACCOUNT_CHANGED".equals(code)) return "账号已改变，请从当前账号的通知重新打开附件。";
        return "附件未能完成下载，请保留诊断代码后重试。";
    }

    public static void viewDownloads(Activity activity) {
        activity.startActivity(new Intent(activity, MediaDownloadsActivity.class));
    }

    /**
     * True only while the activity is neither finishing nor destroyed; posted callbacks check it
     * before they build a dialog.
     */
    static boolean alive(Activity activity) {
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * When the campus configuration is not set up, the fixed name local is used, so cached media
     * still has a profile key.
     */
    public static String activeProfile() {
        return CampusConfiguration.isConfigured()
            ? PortalAccess.currentProfile() : "local";
    }

    static boolean currentProfile(String profile) {
        // A null profile never counts as current.
        return profile != null && profile.equals(activeProfile());
    }

    /**
     * Hashes are compared because an entry carries the hash of the profile it was downloaded
     * under, not the profile name.
     */
    static boolean currentEntry(MediaTransfer.Entry entry) {
        return entry != null && entry.profileHash.equals(
            MediaTransfer.hash(activeProfile()));
    }

    static void toast(Context context, String message) {
        Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    static void showEntry(Activity activity, MediaTransfer.Entry entry) {
        if (!currentEntry(entry)) { toast(activity, "账号已改变，请重新打开下载列表"); return; }
        new AlertDialog.Builder(activity).setTitle(entry.name + "\n" + formatSize(entry.file.length()))
            .setItems(new String[]{
                "用其他应用打开", "选择应用分享", "另存到文件"
            }, (dialog, which) -> {
                // Item 0 opens with ACTION_VIEW, item 1 shares with ACTION_SEND and item 2 starts
                // the export screen.
                if (which == 2) export(activity, entry); else share(activity, entry, which == 0);
            }).setNegativeButton("关闭", null).show();
    }

    static void share(Activity activity, MediaTransfer.Entry entry, boolean view) {
        if (!currentEntry(entry)) { toast(activity, "账号已改变，请重新打开资源"); return; }
        Uri uri = MediaShareProvider.uri(activity, entry);
        Intent intent = new Intent(view ? Intent.ACTION_VIEW
            : Intent.ACTION_SEND);
        String type = entry.mime;
        // VIEW carries the URI as its data, while SEND carries it as EXTRA_STREAM with only the
        // type set.
        if (view) intent.setDataAndType(uri, type);
        else {
            intent.setType(type);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        }
        // The clip data lets the read grant cover the URI for SEND as well, where the URI is not
        // the Intent data.
        intent.setClipData(ClipData.newRawUri("资源", uri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        String title = view ? "选择打开方式" : "选择分享应用";
        // If no app can handle the chooser Intent, the user is pointed to saving to a file.
        try { activity.startActivity(Intent.createChooser(intent, title)); }
        catch (ActivityNotFoundException ex) {
            toast(activity, "没有可处理此文件的应用，可先另存到文件");
        }
    }

    static void export(Activity activity, MediaTransfer.Entry entry) {
        if (!currentEntry(entry)) { toast(activity, "账号已改变，请重新打开资源"); return; }
        // No file path is passed to the export screen, only the profile hash and the entry id.
        activity.startActivity(new Intent(activity, MediaExportActivity.class)
            .putExtra("profileHash", entry.profileHash)
            .putExtra("id", entry.id));
    }
    static void saveImage(Activity activity, MediaTransfer.Entry entry) {
        // The MediaStore RELATIVE_PATH and IS_PENDING columns need Android Q, so older devices use
        // the file export instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { export(activity, entry); return; }
        WORKER.execute(() -> {
            Uri uri = null;
            try {
                // The account is checked on the worker just before writing, and a mismatch takes
                // the same failure path as an I/O error.
                if (!currentEntry(entry)) throw new IOException("Profile changed");
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, entry.name);
                values.put(MediaStore.Images.Media.MIME_TYPE, entry.mime);
                values.put(MediaStore.Images.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + "/北邮人信息");
                // The pending flag keeps the new row hidden from other apps while its bytes are
                // still being written.
                values.put(MediaStore.Images.Media.IS_PENDING, 1);
                ContentResolver resolver = activity.getContentResolver();
                uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    values);
                if (uri == null) throw new IOException("Unable to create media entry");
                try (InputStream in = new FileInputStream(entry.file);
                        OutputStream out = resolver.openOutputStream(uri)) {
                    if (out == null) throw new IOException("No output stream");
                    // 12 MiB ceiling for a gallery copy
                    MediaSafety.copyBounded(in, out,
                        MediaTransfer.MAX_IMAGE, entry.file.length());
                }
                // The values are cleared first so the update changes only IS_PENDING, which
                // publishes the finished image.
                values.clear();
                values.put(MediaStore.Images.Media.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
                MAIN.post(() -> toast(activity,
                    "已保存到相册“北邮人信息”，可在企业微信从相册选择识别二维码"));
            } catch (Exception ex) {
                // A row that was created but not completed is deleted, so no empty or partial
                // image is left in the gallery.
                if (uri != null) activity.getContentResolver().delete(uri, null, null);
                MAIN.post(() -> toast(activity, "保存相册失败，可选择另存到文件"));
            }
        });
    }
    /**
     * Uses binary units with one decimal and Locale.ROOT, so the separator is always a dot: 1023
     * gives 1023 B, 1536 gives 1.5 KiB and 3145728 gives 3.0 MiB.
     */
    static String formatSize(long n) {
        if (n < 1024) return n + " B";
        if (n < 1024L * 1024L) return String.format(Locale.ROOT, "%.1f KiB", n / 1024.0);
        return String.format(Locale.ROOT, "%.1f MiB", n / 1048576.0);
    }

}
