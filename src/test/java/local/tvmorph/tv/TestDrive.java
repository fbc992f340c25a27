/*
 * Acts as a content provider under the "test.usb" authority, backed by a static map from document
 * id to display name and MIME type. A URI whose path ends in "/children" returns every entry as
 * one folder. Any other URI resolves one document id to a name row or an empty cursor. Tests fill
 * the map directly, and the provider only reads it.
 */
package local.tvmorph.tv;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.util.LinkedHashMap;
import java.util.Map;

/** A USB drive for the tests: documents with names and types, listed as one folder "root". */
public class TestDrive extends ContentProvider {
    static final String AUTHORITY = "test.usb";
    /**
     * The map is static and shared by every instance and test, so setup must clear it.
     * LinkedHashMap keeps insertion order, so children come back in the order the files were put.
     */
    static final Map<String, String[]> files = new LinkedHashMap<>();

    static Uri file(String id) { return DocumentsContract.buildDocumentUri(AUTHORITY, id); }
    static Uri tree() { return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root"); }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Any tree's children query returns all files, whatever the parent id, because the drive
        // has a single folder.
        if (uri.getPath().endsWith("/children")) {
            MatrixCursor out = new MatrixCursor(new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE});
            for (Map.Entry<String, String[]> file : files.entrySet()) out.addRow(new Object[]{file.getKey(), file.getValue()[0], file.getValue()[1]});
            return out;
        }
        String[] file = files.get(DocumentsContract.getDocumentId(uri));
        MatrixCursor out = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
        // An unknown id yields a cursor with no rows, not null, so callers see no display name.
        if (file != null) out.addRow(new Object[]{file[0]});
        return out;
    }

    /**
     * getType returns the stored MIME type, or null for an unknown id. Writes are accepted and
     * change nothing.
     */
    @Override public String getType(Uri uri) { String[] file = files.get(DocumentsContract.getDocumentId(uri)); return file == null ? null : file[1]; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
