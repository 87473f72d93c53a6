package org.zenrilix.reader;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.util.List;

/**
 * Serves one cached download to the app chosen for opening or sharing it, read-only, under the
 * entry's own name and type. A URI names the profile hash, the entry id and its revision, so it
 * stops working once the account switches or the download is replaced or deleted.
 */
public final class MediaShareProvider extends ContentProvider {
    static final String AUTHORITY = "org.zenrilix.reader.media";

    /** content://org.zenrilix.reader.media/profileHash/id/revision/name */
    static Uri uri(Context context, MediaTransfer.Entry entry) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY)
            .appendPath(entry.profileHash).appendPath(entry.id)
            .appendPath(entry.revision).appendPath(entry.name).build();
    }

    /** The entry a URI names, or null when it is gone, replaced or belongs to another account. */
    private MediaTransfer.Entry entry(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.size() != 4) return null;
        MediaTransfer.Entry entry = MediaTransfer.read(getContext(), path.get(0), path.get(1));
        return entry != null && entry.revision.equals(path.get(2))
            && MediaActions.currentEntry(entry) ? entry : null;
    }

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) {
        MediaTransfer.Entry entry = entry(uri);
        return entry == null ? null : entry.mime;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
        String[] selectionArgs, String sortOrder) {
        MediaTransfer.Entry entry = entry(uri);
        if (entry == null) return null;
        if (projection == null)
            projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = entry.name;
            else if (OpenableColumns.SIZE.equals(projection[i])) row[i] = entry.file.length();
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
        throws FileNotFoundException {
        if (!"r".equals(mode)) throw new FileNotFoundException("只读");
        MediaTransfer.Entry entry = entry(uri);
        if (entry == null) throw new FileNotFoundException("资源已失效");
        return ParcelFileDescriptor.open(entry.file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("只读");
    }

    @Override public int update(Uri uri, ContentValues values, String selection,
        String[] selectionArgs) {
        throw new UnsupportedOperationException("只读");
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("只读");
    }
}
