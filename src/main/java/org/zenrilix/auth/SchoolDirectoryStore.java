/*
 * Keeps a school directory JSON string in a no-backup file through AtomicFile and parses it back.
 * load returns null when reading or parsing fails.
 */
package org.zenrilix.auth;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.zenrilix.config.SchoolDirectory;

/** Atomically cached directory data. A corrupt cache yields no directory. */
public final class SchoolDirectoryStore {
    private final AtomicFile cache;

    public SchoolDirectoryStore(Context context) {
        // getNoBackupFilesDir keeps the cache out of automatic backups.
        cache = new AtomicFile(new File(context.getNoBackupFilesDir(), "school-directory-v1.json"));
    }

    public SchoolDirectory load() {
        try (InputStream in = cache.openRead()) {
            return SchoolDirectory.parse(SchoolDirectory.readText(in));
        } catch (Exception ignored) {
            return null;
        }
    }

    public void save(String json) throws IOException {
        // The result is discarded; a string that parse rejects throws here before the existing
        // cache is touched.
        SchoolDirectory.parse(json);
        FileOutputStream out = null;
        try {
            out = cache.startWrite();
            out.write(json.getBytes(StandardCharsets.UTF_8));
            cache.finishWrite(out);
        } catch (IOException e) {
            // failWrite drops the partial write and keeps the previous file, then the IOException
            // is rethrown.
            if (out != null) cache.failWrite(out);
            throw e;
        }
    }
}
