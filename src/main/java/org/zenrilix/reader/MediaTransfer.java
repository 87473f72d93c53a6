/*
 * Downloads images and attachments for one profile into a cache directory under the app's cache
 * dir, laid out as root/hash(profile)/hash(url).data with a .json sidecar holding name, mime and
 * revision. fetch takes a striped lock, returns a still-valid cached entry, otherwise copies from
 * the image cache or downloads with redirects followed by hand, validates the body, then commit
 * trims the cache and swaps the temp file in. read, list, delete, clear and commit all synchronize
 * on the class monitor and share the same file layout. The profile check is repeated around
 * network steps so that switching profiles aborts a fetch.
 */
package org.zenrilix.reader;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

final class MediaTransfer {
    /**
     * Byte caps: 20 MiB per attachment, 12 MiB per image and 100 MiB for the whole cache, where
     * trim adds 4096 bytes per file for its metadata.
     */
    static final long MAX_ATTACHMENT = 20L * 1024 * 1024;
    static final long MAX_IMAGE = 12L * 1024 * 1024;
    static final long MAX_CACHE = 100L * 1024 * 1024;

    /**
     * One cached download: id is the url hash, file is the .data file, and revision is a fresh
     * UUID per commit, or "legacy" when the metadata has none.
     */
    static final class Entry {
        final String profileHash, id, name, mime, revision;
        final File file;
        Entry(String profileHash, String id, String name, String mime, File file, String revision) { this.profileHash=profileHash; this.id=id; this.name=name; this.mime=mime; this.file=file; this.revision=revision; }
    }
    // Striped locks so concurrent fetches of the same profile/url pair are serialized.
    private static final Object[] FETCH_LOCKS = new Object[64];
    static {
        for (int index = 0; index < FETCH_LOCKS.length; index++) FETCH_LOCKS[index] = new Object();
    }

    static File root(Context context) { return new File(context.getCacheDir(), "campus-media"); }
    static String hash(String value) { return RssParser.digest(value); }
    /**
     * Throws Rejected once the key is no longer the current profile; fetch calls it before and
     * after each request and again in commit.
     */
    static void requireProfile(String key) throws IOException { if (!MediaActions.currentProfile(key)) throw new MediaSafety.Rejected("ACCOUNT_CHANGED"); }

    static Entry fetch(Context context, String profile, String url, String fallback, boolean image) throws Exception {
        return fetch(context, profile, url, fallback, image, null);
    }

    static Entry fetch(Context context, String profile, String url, String fallback, boolean image, String referer) throws Exception {
        // The mask clears the sign bit so that the modulo yields an index in 0..63, e.g. a
        // hashCode of -5 becomes 2147483643, which is lock 59. Unrelated pairs may share a lock,
        // which only serializes them.
        int lock = (profile + "\0" + url).hashCode() & 0x7fffffff;
        synchronized (FETCH_LOCKS[lock % FETCH_LOCKS.length]) {
            return fetchLocked(context, profile, url, fallback, image, referer);
        }
    }

    private static Entry fetchLocked(Context context, String profile, String url, String fallback, boolean image, String referer) throws Exception {
        requireProfile(profile);
        boolean campus = ReaderHttp.isCampus(url);
        ReaderPreferences preferences = new ReaderPreferences(context);
        long generation = preferences.getPortalGeneration();
        // The supplied condition is true only for a campus fetch whose portal generation has
        // changed since this fetch read it.
        ReaderHttp.RequestGuard guard = new ReaderHttp.RequestGuard(profile, campus, Thread.currentThread(),
                () -> campus && preferences.getPortalGeneration() != generation);
        if (campus && "local".equals(profile)) throw new MediaSafety.Rejected("CAMPUS_ACCOUNT_REQUIRED");
        URL first = MediaSafety.checked(url, campus);
        String profileHash = hash(profile), urlHash = hash(url);
        Entry existing = read(context, profileHash, urlHash);
        // A cached entry is reused only if it is within its kind's cap and, for images, still
        // decodes as one. Touching lastModified marks it recently used, because trim evicts the
        // oldest first.
        if (existing != null && existing.file.length() <= (image ? MAX_IMAGE : MAX_ATTACHMENT)
                && (!image || imageMime(existing.file) != null)) {
            existing.file.setLastModified(System.currentTimeMillis());
            return existing;
        }
        File directory = new File(root(context), profileHash);
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("无法创建下载缓存");
        // The temp file is created in the same profile directory, so commit's renameTo stays
        // inside it; the outer finally removes it if it was never renamed.
        File part = File.createTempFile("incoming-", ".part", directory);
        try {
            if (image) {
                // Images already held in the images-<profile hash> cache under the url hash are
                // copied into the part file instead of being downloaded.
                File cached = new File(new File(context.getCacheDir(), "images-" + hash(profile)), hash(url));
                if (cached.isFile() && cached.length()>0 && cached.length()<=MAX_IMAGE && imageMime(cached)!=null) {
                    try (InputStream in=new FileInputStream(cached); OutputStream out=new FileOutputStream(part)) { MediaSafety.copyBounded(in,out,MAX_IMAGE,cached.length()); }
                    return commit(context, profile, profileHash, urlHash, part, fallback, imageMime(part));
                }
            }
            if (campus && !PortalAccess.isReady(context)) throw new MediaSafety.Rejected("CAMPUS_OFFLINE");
            URL target = first;
            // Redirect values 0 through 5 allow six requests, so up to five redirects are
            // followed; a redirect on the sixth request leaves the loop and is rejected.
            for (int redirect = 0; redirect <= 5; redirect++) {
                requireProfile(profile); guard.check();
                HttpURLConnection connection = PortalAccess.openConnection(target);
                try {
                connection.setConnectTimeout(15_000); connection.setReadTimeout(20_000);
                // Redirects are handled manually so that each Location is resolved and checked
                // through MediaSafety.redirect against the first URL.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 12) AppleWebKit/537.36 Chrome/120.0.0.0 Mobile Safari/537.36");
                connection.setRequestProperty("Accept-Encoding", "identity");
                if (campus) {
                    URL wanted = referer == null ? new URL(first, "/") : MediaSafety.checked(referer, true);
                    // Never send an https referer to a plain http target.
                    if (!"https".equals(wanted.getProtocol()) || !"http".equals(target.getProtocol())) connection.setRequestProperty("Referer", wanted.toString());
                }
                if (campus) { String cookie = CookieManager.getInstance().getCookie(target.toString()); if (cookie!=null && !cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie); }
                int code = connection.getResponseCode();
                if (!image) Log.i("CampusMedia","event=attachment_response redirect="+redirect+" http="+code);
                requireProfile(profile); guard.check();
                // Set-Cookie headers are persisted on every hop, redirects included, before the
                // next request reads cookies for its target.
                if (campus) for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) if ("set-cookie".equalsIgnoreCase(header.getKey())) for (String cookie : header.getValue()) ReaderHttp.persistCookie(guard, target.toString(), cookie);
                if (code==301||code==302||code==303||code==307||code==308) { String location = connection.getHeaderField("Location"); if (location==null) throw new MediaSafety.Rejected("INVALID_REDIRECT"); target = MediaSafety.redirect(first, target, location, campus); continue; }
                if (code != 200) throw new MediaSafety.Rejected("HTTP_" + code);
                String mime = MediaSafety.mime(connection.getContentType(), fallback);
                // declared stays -1 when Content-Length is absent or unparsable, since
                // parseLong(null) throws.
                long declared = -1; try { declared = Long.parseLong(connection.getHeaderField("Content-Length")); } catch (Exception ignored) {}
                try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(part)) { MediaSafety.copyBounded(input, output, image?MAX_IMAGE:MAX_ATTACHMENT, declared); }
                byte[] prefix = new byte[8192]; int read;
                // read() returns -1 on an empty file; clamping to 0 keeps copyOf valid, and the
                // length check below then rejects it.
                try (InputStream check = new FileInputStream(part)) { read = Math.max(0, check.read(prefix)); }
                byte[] leading = Arrays.copyOf(prefix, read);
                if (part.length() == 0) throw new MediaSafety.Rejected("EMPTY_FILE");
                // Rejects bodies that look like HTML, such as a login page served instead of the
                // file.
                if (MediaSafety.looksHtml(mime, leading)) throw new MediaSafety.Rejected("LOGIN_OR_HTML");
                String name = MediaSafety.filename(connection.getHeaderField("Content-Disposition"), fallback);
                if ("application/octet-stream".equals(mime)) {
                    // Spaces become underscores before the extension is taken from the name. For
                    // example, "report 2.PDF" yields "PDF", which is lowercased to "pdf" for the
                    // lookup.
                    String extension = MimeTypeMap.getFileExtensionFromUrl(name.replace(" ", "_"));
                    String inferred = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
                    if (inferred != null) mime = inferred;
                }
                // For images, the type decoded from the file header replaces whatever the server
                // declared.
                if (image) { mime = imageMime(part); if (mime == null) throw new IOException("不是支持的图片格式"); }
                guard.check();
                return commit(context, profile, profileHash, urlHash, part, name, mime);
                } finally { connection.disconnect(); }
            }
            throw new MediaSafety.Rejected("TOO_MANY_REDIRECTS");
        } finally {
            if (part.exists()) part.delete();
        }
    }

    static String imageMime(File file) {
        BitmapFactory.Options options=new BitmapFactory.Options(); options.inJustDecodeBounds=true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        // Only the header is decoded. Zero sizes are refused, as are images over 100 million
        // pixels, e.g. 12000x9000 (108 million).
        if (options.outWidth<1 || options.outHeight<1 || (long)options.outWidth*options.outHeight>100_000_000L) return null;
        return options.outMimeType != null && options.outMimeType.startsWith("image/") ? options.outMimeType : null;
    }

    /**
     * Old metadata is deleted before old data, and the new data is renamed in before the new
     * metadata is written. Since read needs both files, a failure at any step leaves no .json
     * paired with the wrong .data.
     */
    private static synchronized Entry commit(Context context, String profile, String profileHash, String urlHash, File part, String name, String mime) throws Exception {
        requireProfile(profile);
        name = MediaSafety.filename(null, name);
        // Image names without an image extension gain one from the mime, e.g. "photo" with
        // image/webp becomes "photo.webp".
        if (mime.startsWith("image/") && !name.matches("(?i).*\\.(png|jpe?g|webp|gif|bmp)$")) name += extension(mime);
        // The file about to be replaced is left out of trim's usage total, since it is deleted
        // just below.
        File data = new File(part.getParentFile(), urlHash + ".data"); trim(context, part.length(), data);
        File oldMetadata = new File(data.getParentFile(), urlHash + ".json");
        if (!oldMetadata.exists() || oldMetadata.delete()) {
            if (!data.exists() || data.delete()) {
                if (!part.renameTo(data)) throw new IOException("无法保存下载");
            } else throw new IOException("无法替换旧下载");
        } else throw new IOException("无法撤销旧下载版本");
        String revision = UUID.randomUUID().toString();
        JSONObject metadata = new JSONObject().put("name", name).put("mime", mime).put("revision", revision);
        // If the metadata cannot be written, both files are removed so that no half-entry remains.
        try (OutputStream output=new FileOutputStream(oldMetadata)) { output.write(metadata.toString().getBytes(StandardCharsets.UTF_8)); }
        catch (IOException error) { data.delete(); oldMetadata.delete(); throw error; }
        return new Entry(profileHash, urlHash, name, mime, data, revision);
    }
    static String extension(String mime) {
        // Any image type not listed falls back to ".png".
        if ("image/jpeg".equals(mime)) return ".jpg"; if ("image/webp".equals(mime)) return ".webp";
        if ("image/gif".equals(mime)) return ".gif"; if ("image/bmp".equals(mime)) return ".bmp"; return ".png";
    }

    static synchronized Entry read(Context context, String profileHash, String urlHash) {
        // Both hashes must be 64 lowercase hex characters; otherwise null is returned before any
        // path is built from them.
        if (profileHash==null || urlHash==null || !profileHash.matches("[a-f0-9]{64}") || !urlHash.matches("[a-f0-9]{64}")) return null;
        File directory = new File(root(context), profileHash); File data = new File(directory, urlHash + ".data");
        File meta = new File(directory, urlHash + ".json");
        if (!data.isFile() || !meta.isFile() || meta.length() > 4096) return null;
        try (InputStream input=new FileInputStream(meta); ByteArrayOutputStream bytes=new ByteArrayOutputStream()) {
            MediaSafety.copyBounded(input,bytes,4096,meta.length()); JSONObject json=new JSONObject(new String(bytes.toByteArray(),StandardCharsets.UTF_8));
            // Metadata without a revision reads as "legacy"; any other value must be a lowercase
            // UUID, or the entry is ignored.
            String revision=json.optString("revision","legacy");
            if (!revision.equals("legacy") && !revision.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")) return null;
            return new Entry(profileHash,urlHash,MediaSafety.filename(null,json.getString("name")),MediaSafety.mime(json.getString("mime"),""),data,revision);
        } catch (Exception ignored) { return null; }
    }
    static synchronized List<Entry> list(Context context, String profile) {
        List<Entry> items=new ArrayList<>(); File[] files=new File(root(context), hash(profile)).listFiles();
        if (files!=null) for (File file:files) if (file.getName().endsWith(".data")) { Entry item=read(context, hash(profile), file.getName().replace(".data", "")); if (item!=null) items.add(item); }
        // Newest first, by lastModified, which fetch refreshes on reuse.
        items.sort((left,right)->Long.compare(right.file.lastModified(),left.file.lastModified())); return items;
    }
    /**
     * Removes the data file and its sidecar; delete results are not checked.
     */
    static synchronized void delete(Entry entry) { entry.file.delete(); new File(entry.file.getParentFile(), entry.id + ".json").delete(); }
    static synchronized void clear(Context context, String profile) { for (Entry item : list(context, profile)) delete(item); }
    private static void trim(Context context, long incoming, File replaced) throws IOException {
        List<File> files=new ArrayList<>(); long used=0; File parent=root(context); File[] profiles=parent.listFiles();
        // Scans every profile directory, deleting .part files older than one hour and counting
        // each .data file as its length plus 4096.
        if (profiles!=null) for (File profile:profiles) { File[] values=profile.listFiles(); if (values!=null) for (File value:values) { if (value.getName().endsWith(".part") && System.currentTimeMillis()-value.lastModified()>3_600_000) value.delete(); if (value.getName().endsWith(".data") && !value.equals(replaced)) { files.add(value); used += value.length() + 4096; } } }
        // Evict oldest downloads first until the new file fits.
        files.sort(Comparator.comparingLong(File::lastModified)); int count=files.size();
        // Eviction runs across all profiles until used plus incoming plus 4096 fits within 100 MiB
        // and fewer than 500 files remain. A file that fails to delete is not subtracted. For
        // example, 98 MiB used and 3 MiB incoming forces eviction of the oldest files.
        for (File value:files) { if (used+incoming+4096<=MAX_CACHE && count<500) break; long size=value.length()+4096; if (value.delete()) { used -= size; count--; new File(value.getParentFile(), value.getName().replace(".data", ".json")).delete(); } }
        // Throws if the limits still fail after every older file has been tried.
        if (used+incoming+4096>MAX_CACHE || count>=500) throw new IOException("下载缓存已满，请先清理下载");
    }
}
