/*
 * Stores image bytes as files in a per-profile folder under the app cache directory, each file
 * named by RssParser.digest of its URL. put writes through a temporary file and a rename, first
 * evicting the oldest-modified files until the new entry fits the limit from ReaderPreferences.
 * read returns the bytes and refreshes the file's modification time, so eviction order follows
 * recent use. prune deletes files whose URL is no longer among the notice store's cached image
 * URLs, then trims what is left by the same oldest-first rule. Every method that touches the
 * folder does its file work while holding the shared LOCK.
 */
package org.zenrilix.reader;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.zenrilix.notices.CampusNoticeStore;

/** Per-profile image cache with a storage budget taken from the reader preferences. */
public final class ImageCacheMaintenance {
    /**
     * read, put, prune and size each hold this monitor around their file work, so a listing and
     * the eviction totals worked out from it are not changed by another of these methods partway
     * through.
     */
    public static final Object LOCK = new Object();
    /**
     * 12 × 1024 × 1024 = 12,582,912 bytes; read treats a larger file as a miss instead of loading
     * it into memory.
     */
    private static final long MAX_ENTRY_BYTES = 12L * 1024 * 1024;

    private static File directory(Context context, String profile) {
        return new File(context.getCacheDir(), "images-" + RssParser.digest(profile));
    }

    public static void prune(Context context, String profile) {
        Set<String> eligible = new HashSet<>();
        // The eligible digests are collected and the store is closed before LOCK is taken, so the
        // store query does not run under the cache lock.
        try (CampusNoticeStore store = new CampusNoticeStore(context, profile)) {
            for (String url : store.cachedImageUrls()) eligible.add(RssParser.digest(url));
        }
        synchronized (LOCK) {
            File[] files = directory(context, profile).listFiles();
            // A missing folder or a failed listing leaves nothing to prune.
            if (files == null) return;
            long limit = new ReaderPreferences(context).getImageCacheLimitBytes();
            List<File> kept = new ArrayList<>();
            long total = 0;
            for (File file : files) {
                if (!file.isFile()) continue;
                // A limit of zero empties the cache completely; otherwise only eligible files are
                // summed and kept as eviction candidates.
                if (!eligible.contains(file.getName()) || limit == 0) {
                    file.delete();
                } else {
                    total += file.length();
                    kept.add(file);
                }
            }
            // Oldest first: with limit 100 and kept files of 40 (oldest), 50 and 30, the total is
            // 120, deleting the 40 leaves 80 ≤ 100, and the loop stops.
            kept.sort(Comparator.comparingLong(File::lastModified));
            for (File file : kept) {
                if (total <= limit) break;
                long size = file.length();
                // The total drops only when a delete succeeds, so a file that cannot be removed
                // still counts and the loop moves on to the next file.
                if (file.delete()) total -= size;
            }
        }
    }

    public static byte[] read(Context context, String profile, String url) throws IOException {
        synchronized (LOCK) {
            File file = new File(directory(context, profile), RssParser.digest(url));
            if (!file.isFile() || file.length() > MAX_ENTRY_BYTES) return null;
            try (InputStream in = new FileInputStream(file); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
                // Touching the file after a full read marks it as recently used, which keeps it
                // out of the oldest-first eviction in put and prune.
                file.setLastModified(System.currentTimeMillis());
                return out.toByteArray();
            }
        }
    }

    public static void put(Context context, String profile, String url, byte[] data) throws IOException {
        long limit = new ReaderPreferences(context).getImageCacheLimitBytes();
        // A non-positive limit or an entry larger than the whole budget is skipped silently and
        // nothing is evicted.
        if (limit <= 0 || data.length > limit) return;
        synchronized (LOCK) {
            File dir = directory(context, profile);
            if (!dir.isDirectory() && !dir.mkdirs()) return;
            File[] files = dir.listFiles();
            if (files != null) {
                Arrays.sort(files, Comparator.comparingLong(File::lastModified));
                long total = 0;
                for (File file : files) total += file.length();
                // Example: limit 100, existing files of 60 (oldest) and 30, new data 20: 90 + 20 =
                // 110 > 100, so the 60 is deleted, then 30 + 20 = 50 fits and eviction stops.
                for (File file : files) {
                    if (total + data.length <= limit) break;
                    long size = file.length();
                    if (file.delete()) total -= size;
                }
            }
            File destination = new File(dir, RssParser.digest(url));
            // The temporary file sits in the same folder and has a different name from any digest,
            // so read never opens a half-written entry.
            File temporary = File.createTempFile("pending-", ".part", dir);
            boolean moved = false;
            try {
                try (OutputStream out = new FileOutputStream(temporary)) {
                    out.write(data);
                }
                moved = temporary.renameTo(destination);
                if (!moved) throw new IOException("Cannot commit image cache");
            } finally {
                // On a failed write or rename the partial file is removed so it does not stay in
                // the folder and count against the budget.
                if (!moved) temporary.delete();
            }
        }
    }

    public static long size(Context context, String profile) {
        synchronized (LOCK) {
            File[] files = directory(context, profile).listFiles();
            long total = 0;
            // Only regular files are counted; a missing folder gives 0.
            if (files != null) for (File file : files) if (file.isFile()) total += file.length();
            return total;
        }
    }
}
