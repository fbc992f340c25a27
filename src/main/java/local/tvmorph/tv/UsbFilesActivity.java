/*
 * Lets the user pick media on a USB volume through the system document picker and hands the result
 * to the matching player. onCreate launches ACTION_OPEN_DOCUMENT. If no app handles it, it tries
 * ACTION_GET_CONTENT, and failing that it shows a dialog that points to storage settings. When a
 * "volume" extra is present, the picker starts at that volume's root. onActivityResult sends a
 * pick of several files to UsbPlayerActivity as a queue, a single video to UsbPlayerActivity
 * directly, and a single audio or image file to an outside app through a chooser. Once a PICK_USB
 * result is handled, every branch finishes the activity.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UsbFilesActivity extends Activity {
  /**
   * Request code that marks this picker's result in onActivityResult.
   */
  private static final int PICK_USB = 671;

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    // A restored state means the picker was already launched before recreation, so launching again
    // would stack a second picker; the pending result still arrives in onActivityResult.
    if (state != null) return;
    Intent picker = picker(Intent.ACTION_OPEN_DOCUMENT)
        .setType("*/*")
        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
    // The extra holds a volume UUID, and "uuid:" is the root document id of that volume in the
    // external storage documents provider.
    String volume = getIntent().getStringExtra("volume");
    if (volume != null)
      picker.putExtra(
          DocumentsContract.EXTRA_INITIAL_URI,
          DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", volume + ":"));
    // Each launch returns at once on success; ActivityNotFoundException drops through to the next,
    // weaker option.
    try {
      startActivityForResult(picker, PICK_USB);
      return;
    } catch (ActivityNotFoundException ignored) { }
    try {
      startActivityForResult(picker(Intent.ACTION_GET_CONTENT).setType("*/*")
          .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), PICK_USB);
      return;
    } catch (ActivityNotFoundException ignored) { }
    new AlertDialog.Builder(this)
        .setTitle("USB")
        .setMessage(UiSettings.text(this,
            "النظام لا يوفر متصفح ملفات للتطبيقات. افتح الفلاشة من مشغّل الوسائط أو مدير الملفات الخاص بالجهاز.",
            "This TV has no system file picker. Open USB using the TV media player or an installed file manager."))
        .setPositiveButton(UiSettings.text(this, "إعدادات التخزين", "Storage settings"), (dialog, which) -> {
          // Some TVs lack this settings screen, so the failure is swallowed and finish() still
          // runs.
          try {
            startActivity(new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS));
          } catch (RuntimeException ignored) { }
          finish();
        })
        .setNegativeButton(UiSettings.text(this, "رجوع", "Back"), (dialog, which) -> finish())
        .setOnCancelListener(dialog -> finish())
        .show();
  }

  /**
   * CATEGORY_OPENABLE limits the picker to documents that can be opened as streams, and the flag
   * asks for read access to whatever is returned.
   */
  private static Intent picker(String action) {
    return new Intent(action)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request != PICK_USB) return;
    // RESULT_OK alone is not enough, because the picked URI may be in getData, in ClipData, or in
    // neither.
    if (result == RESULT_OK && data != null && (data.getData() != null || data.getClipData() != null)) {
      // Only a ClipData with more than one item builds a queue; a one-item ClipData takes the
      // single-file path below.
      if (data.getClipData() != null && data.getClipData().getItemCount() > 1) {
        List<Uri> uris = new ArrayList<>();
        // At most 200 URIs are taken, however many were picked.
        for (int index = 0; index < data.getClipData().getItemCount() && index < 200; index++)
          uris.add(data.getClipData().getItemAt(index).getUri());
        try {
          JSONArray queue = LocalMediaQueue.selected(this, uris);
          // An empty queue means nothing picked qualified, which gives the "no videos" toast.
          if (queue.length() > 0) {
            JSONObject first = queue.getJSONObject(0);
            Intent intent = new Intent(this, UsbPlayerActivity.class)
                .setData(Uri.parse(first.getString("uri")))
                .putExtra("queue", queue.toString())
                .putExtra("queueIndex", 0)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // FLAG_GRANT_READ_URI_PERMISSION covers only the data URI and ClipData URIs, so every
            // queue item's URI is put in ClipData to carry the read grant to the player.
            intent.setClipData(LocalMediaQueue.grants(queue));
            startActivity(intent);
            finish();
            return;
          }
          Toast.makeText(this, UiSettings.text(this,
              "الاختيار لا يحتوي على فيديوهات.",
              "The selection contains no videos."), Toast.LENGTH_LONG).show();
        } catch (Exception ignored) {
          Toast.makeText(this, UiSettings.text(this,
              "تعذّر فتح الملفات المختارة.",
              "Could not open the selected files."), Toast.LENGTH_LONG).show();
        }
        finish();
        return;
      }
      // A single pick may arrive only as the first ClipData item when getData is null.
      Uri uri = data.getData() != null ? data.getData() : data.getClipData().getItemAt(0).getUri();
      // Only content URIs go on; file or other schemes are dropped without a message.
      if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
        finish();
        return;
      }
      // The last path segment is the fallback name when the DISPLAY_NAME query throws or returns
      // no row.
      String name = uri.getLastPathSegment();
      try (Cursor cursor =
               getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
        if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
      } catch (RuntimeException ignored) { }
      // Example: a provider type of "application/octet-stream" with name "clip.mkv" resolves to
      // "video/x-matroska" and takes the video branch.
      String mime = UsbMediaTypes.resolve(getContentResolver().getType(uri), name);
      if (mime == null) {
        Toast.makeText(this, UiSettings.text(this,
            "نوع الملف غير معروف كصورة أو صوت أو فيديو.",
            "The selected file is not recognized as video, audio or an image."), Toast.LENGTH_LONG).show();
      } else if (mime.startsWith("video/")) {
        Intent intent = new Intent(this, UsbPlayerActivity.class)
            .setData(uri)
            .putExtra("name", name)
            .putExtra("mime", mime)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The ClipData carries the read grant for this one URI into the player.
        intent.setClipData(ClipData.newRawUri("USB video", uri));
        startActivity(intent);
        finish();
        return;
      } else {
        try {
          // A failed launch shows the toast and falls through to the final finish().
          Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          open.setClipData(ClipData.newRawUri("USB media", uri));
          startActivity(Intent.createChooser(open, UiSettings.text(this, "فتح ملف الفلاشة", "Open USB media")));
          finish();
          return;
        } catch (RuntimeException ignored) {
          Toast.makeText(this, UiSettings.text(this,
              "لا يوجد مشغّل مثبت يدعم الملف المختار.",
              "No installed player supports the selected file."), Toast.LENGTH_LONG).show();
        }
      }
    }
    finish();
  }
}
