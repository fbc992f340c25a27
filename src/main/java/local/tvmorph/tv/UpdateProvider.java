/*
 * Serves the staged update APK to the system installer through a content URI. Only path
 * /tv-morph.apk is accepted, and it maps to verified-update.apk in the cache directory. Each
 * request fails if that file does not exist yet. The file can be opened read-only or queried for
 * its name and size, and every write operation throws.
 */
package local.tvmorph.tv;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateProvider extends ContentProvider {
    private File file(Uri uri) throws FileNotFoundException {
        if (!uri.getPath().equals("/tv-morph.apk")) throw new FileNotFoundException();
        File file = new File(getContext().getCacheDir(), "verified-update.apk");
        if (!file.isFile()) throw new FileNotFoundException();
        return file;
    }
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r" is refused.
        if (!"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        try {
            // A null projection defaults to display name and size. Columns the provider does not
            // know get null.
            File file = file(uri); if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            MatrixCursor cursor = new MatrixCursor(projection); Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) values[i] = projection[i].equals(OpenableColumns.DISPLAY_NAME) ? "TV-Morph-TV.apk" : projection[i].equals(OpenableColumns.SIZE) ? file.length() : null;
            cursor.addRow(values); return cursor;
        } catch (Exception ignored) { return null; }
    }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
