/*
 * Builds and tidies the local video queue from content URIs. row and selected turn single picks
 * into rows, folder lists a picked folder's direct children, clean drops unusable rows, and grants
 * wraps every queued URI in one ClipData. Types go through UsbMediaTypes.resolve with the
 * provider's MIME type and the display name, and only results starting with "video/" are kept.
 */
package local.tvmorph.tv;

import android.content.ClipData;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The USB player's queue: rows of {"uri", "name", "mime"}, videos only. */
final class LocalMediaQueue {
    /** One grant for every URI in the queue, so the player may read them all. */
    static ClipData grants(JSONArray queue) {
        ClipData clip = null;
        for (int i = 0; i < queue.length(); i++) {
            // Rows that are not objects or have no uri are skipped, so the result is null when no
            // row has one.
            JSONObject row = queue.optJSONObject(i); if (row == null || row.optString("uri").isEmpty()) continue;
            ClipData.Item item = new ClipData.Item(Uri.parse(row.optString("uri")));
            if (clip == null) clip = new ClipData("Local media", new String[]{"video/*"}, item); else clip.addItem(item);
        }
        return clip;
    }

    /**
     * Keeps only object rows with a non-empty uri, in their order; a null queue gives an empty
     * array.
     */
    static JSONArray clean(JSONArray queue) {
        JSONArray out = new JSONArray(); if (queue == null) return out;
        for (int i = 0; i < queue.length(); i++) { JSONObject row = queue.optJSONObject(i); if (row != null && !row.optString("uri").isEmpty()) out.put(row); }
        return out;
    }

    /**
     * Returns the provider's display name. It falls back to the URI's last path segment when the
     * query fails, finds no row or holds null, and that fallback may itself be null.
     */
    static String name(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getString(0);
        } catch (Exception ignored) {}
        return uri.getLastPathSegment();
    }

    /** The queue row for a video, null for anything else. */
    static JSONObject row(Context context, Uri uri) throws Exception {
        // A provider that throws on getType is treated as having no type, so resolve gets null for
        // it.
        String name = name(context, uri), type; try { type = context.getContentResolver().getType(uri); } catch (Exception unknown) { type = null; }
        String mime = UsbMediaTypes.resolve(type, name);
        // A null name is stored as "", so every returned row has all three keys.
        return mime == null || !mime.startsWith("video/") ? null : new JSONObject().put("uri", uri.toString()).put("name", name == null ? "" : name).put("mime", mime);
    }

    /** The videos directly inside a picked folder. */
    static JSONArray folder(Context context, Uri tree) throws Exception {
        JSONArray out = new JSONArray();
        // Lists only the children of the tree's root document; subfolders are not entered.
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
        try (Cursor cursor = context.getContentResolver().query(children, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String name = cursor.getString(1), mime = UsbMediaTypes.resolve(cursor.getString(2), name);
                // Child URIs are built under the tree, so they fall within the access granted to
                // the picked folder.
                if (mime != null && mime.startsWith("video/")) out.put(new JSONObject().put("uri", DocumentsContract.buildDocumentUriUsingTree(tree, cursor.getString(0)).toString()).put("name", name).put("mime", mime));
            }
        }
        return out;
    }

    static JSONArray selected(Context context, List<Uri> uris) throws Exception {
        JSONArray out = new JSONArray();
        // Null URIs and non-videos are skipped, and the rest keep their pick order.
        for (Uri uri : uris) { JSONObject row = uri == null ? null : row(context, uri); if (row != null) out.put(row); }
        return out;
    }

    private LocalMediaQueue() {}
}
