/*
 * Keeps a JSON queue of local media items on top of PlayerActivity. The queue and current index
 * come from saved state or the launching intent. itemIntent turns each item into an intent that
 * carries the URI, name, MIME type, a SHA-256 fingerprint used as the item id and resume key, the
 * whole queue and read grants. adjacent steps through the queue with replacePlayback. localFiles
 * lists the queue and lets the user replace it from a folder or from files, and pickSubtitle
 * chooses a subtitle file. Picker results are read on one background thread and applied on the UI
 * thread only while the activity is still alive.
 */
package local.tvmorph.tv;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UsbPlayerActivity extends PlayerActivity {
  /**
   * Request codes for the three pickers, also used to route results in onActivityResult.
   */
  private static final int FOLDER = 674;
  private static final int FILES = 675;
  private static final int SUBTITLE = 676;

  /**
   * Rows carrying at least "uri", "name" and "mime", which itemIntent reads.
   */
  private JSONArray queue = new JSONArray();
  /**
   * Position of the playing item in queue.
   */
  private int index;
  /**
   * One thread, so picker results are read one at a time away from the UI thread; it is shut down
   * in onDestroy.
   */
  private final ExecutorService files =
      Executors.newSingleThreadExecutor();
  private String text(String arabic, String english) { return UiSettings.text(this, arabic, english); }
  @Override
  protected boolean localMedia() { return true; }

  /**
   * Throws if the row lacks "uri", "name" or "mime", so callers treat any exception as "cannot
   * open".
   */
  private Intent itemIntent(int position) throws Exception {
    JSONObject item = queue.getJSONObject(position);
    Uri uri = Uri.parse(item.getString("uri"));
    // The fingerprint depends only on the URI string, so the same file gets the same item id and
    // resume key each time it is opened.
    String fingerprint = Base64.getUrlEncoder().withoutPadding().encodeToString(
        MessageDigest.getInstance("SHA-256").digest(uri.toString().getBytes("UTF-8")));
    Intent intent = new Intent(this, UsbPlayerActivity.class)
        .setData(uri)
        .putExtra("url", uri.toString())
        .putExtra("name", item.getString("name"))
        .putExtra("mime", item.getString("mime"))
        .putExtra("itemKind", "local")
        .putExtra("itemId", fingerprint)
        .putExtra("resumeKey", PlaybackMemory.key(PlaybackMemory.account(this, "usb"), "local", fingerprint))
        .putExtra("queue", queue.toString())
        .putExtra("queueIndex", position)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // Grants for every queue URI go along so that later items stay readable after the intent is
    // reused.
    intent.setClipData(LocalMediaQueue.grants(queue));
    return intent;
  }

  @Override
  public void onCreate(Bundle state) {
    try {
      // Saved state wins over the extras, so recreation keeps a queue that was replaced by a later
      // pick.
      String json = state != null ? state.getString("localQueue") : getIntent().getStringExtra("queue");
      queue = LocalMediaQueue.clean(json == null ? null : new JSONArray(json));
      // A single-video launch carries no "queue" extra, so a one-row queue is built from the data
      // URI.
      if (queue.length() == 0 && getIntent().getData() != null) {
        JSONObject one = LocalMediaQueue.row(this, getIntent().getData());
        if (one != null) queue.put(one);
      }
      // super.onCreate must run before finish(), or Android raises an error for the missing super
      // call.
      if (queue.length() == 0) {
        super.onCreate(state);
        finish();
        return;
      }
      // The index is clamped into range: with 3 items, 7 becomes 2 and -1 becomes 0.
      index = Math.max(0, Math.min(queue.length() - 1, state != null
          ? state.getInt("localIndex") : getIntent().getIntExtra("queueIndex", 0)));
      // Set before super.onCreate, so getIntent() inside it already returns the current item's
      // intent.
      setIntent(itemIntent(index));
    } catch (Exception ignored) {
      super.onCreate(state);
      finish();
      return;
    }
    super.onCreate(state);
    // Tells the base class whether a previous or next item exists.
    adjacentAvailable(index > 0, index + 1 < queue.length());
  }

  @Override
  protected void adjacent(int offset) {
    // Example: at index 2 with 3 items, offset +1 gives 3, which is out of range and shows the
    // "last video" toast.
    int next = index + offset;
    if (next < 0 || next >= queue.length()) {
      Toast.makeText(this, text(offset < 0 ? "ده أول فيديو في القائمة." : "ده آخر فيديو في القائمة.",
          offset < 0 ? "This is the first video in the queue." : "This is the last video in the queue."),
          Toast.LENGTH_SHORT).show();
      return;
    }
    try {
      // The index moves only when replacePlayback reports success, so a failed switch leaves the
      // current position unchanged.
      if (replacePlayback(itemIntent(next))) {
        index = next;
        adjacentAvailable(index > 0, index + 1 < queue.length());
      }
    } catch (Exception ignored) {
      Toast.makeText(this, text("تعذّر فتح الفيديو.", "Could not open video."), Toast.LENGTH_LONG).show();
    }
  }

  @Override
  protected void localFiles() {
    String[] labels = new String[queue.length()];
    for (int i = 0; i < labels.length; i++) labels[i] = queue.optJSONObject(i).optString("name");
    new AlertDialog.Builder(this)
        .setTitle(text("قائمة الفيديوهات", "Video queue"))
        .setSingleChoiceItems(labels, index, (dialog, chosen) -> {
          dialog.dismiss();
          // A choice is turned into a relative jump: playing 1 and choosing 4 calls adjacent(3).
          if (chosen != index) adjacent(chosen - index);
        })
        .setPositiveButton(text("فتح مجلد", "Open folder"), (dialog, which) -> pick(FOLDER))
        .setNeutralButton(text("اختيار ملفات", "Choose files"), (dialog, which) -> pick(FILES))
        .setNegativeButton(text("إغلاق", "Close"), null)
        .show();
  }

  private void pick(int request) {
    // FOLDER uses the tree picker with no type. SUBTITLE allows any type because subtitle MIME
    // types vary. FILES limits the picker to video and, below, allows several files.
    Intent intent = request == FOLDER
        ? new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        : new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(request == SUBTITLE ? "*/*" : "video/*");
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    if (request == FILES) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
    try {
      startActivityForResult(intent, request);
    } catch (ActivityNotFoundException missing) {
      Toast.makeText(this, text("النظام لا يوفر متصفح ملفات متوافق.", "This device has no compatible system file picker."),
          Toast.LENGTH_LONG).show();
    }
  }

  @Override
  protected void pickSubtitle() { pick(SUBTITLE); }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // Ignores cancelled picks and request codes that belong to the base class.
    if (result != RESULT_OK || data == null || !Arrays.asList(FOLDER, FILES, SUBTITLE).contains(request)) return;
    // Named for the folder case, but for FILES and SUBTITLE this holds the single picked document.
    Uri tree = data.getData();
    // Captured now, so that after the background read the code can tell whether playback moved to
    // another item.
    String currentUri = getIntent().getData().toString();
    files.execute(() -> {
      try {
        if (request == SUBTITLE) {
          if (tree == null) return;
          // String.valueOf turns a null name into "null", which matches no subtitle extension and
          // so leads to the error toast.
          String lowerName = String.valueOf(LocalMediaQueue.name(this, tree)).toLowerCase(Locale.ROOT);
          // Example: "Film.EN.SRT" lowercases to end in ".srt" and maps to "application/x-subrip".
          String subtitleMime = lowerName.endsWith(".srt") ? "application/x-subrip"
              : lowerName.endsWith(".vtt") ? "text/vtt"
              : lowerName.endsWith(".ass") || lowerName.endsWith(".ssa") ? "text/x-ssa" : null;
          // The throw reaches the outer catch, which shows the subtitle toast.
          if (subtitleMime == null) throw new IllegalArgumentException();
          runOnUiThread(() -> {
            // The subtitle is dropped if the activity is closing or another item started while the
            // name was being read.
            if (isFinishing() || isDestroyed() || !currentUri.equals(getIntent().getData().toString())) return;
            attachSubtitle(tree, subtitleMime);
          });
          return;
        }
        List<Uri> uris = new ArrayList<>();
        if (data.getClipData() != null)
          for (int i = 0; i < data.getClipData().getItemCount() && i < 200; i++)
            uris.add(data.getClipData().getItemAt(i).getUri());
        // A single pick comes only in getData; a file already in ClipData is not added twice.
        if (tree != null && !uris.contains(tree)) uris.add(tree);
        JSONArray selection = request == FOLDER
            ? LocalMediaQueue.folder(this, tree)
            : LocalMediaQueue.selected(this, uris);
        // An empty selection becomes the "could not read the selected videos" toast through the
        // catch.
        if (selection.length() == 0) throw new IllegalArgumentException();
        runOnUiThread(() -> {
          if (isFinishing() || isDestroyed()) return;
          JSONArray previous = queue;
          int previousIndex = index;
          try {
            queue = selection;
            // Keeps the playing item if it is in the new selection (the last match wins);
            // otherwise playback starts from index 0.
            int same = 0;
            for (int i = 0; i < queue.length(); i++)
              if (currentUri.equals(queue.getJSONObject(i).getString("uri"))) same = i;
            index = same;
            // The picker's grants are put on the current intent, and a single pick is wrapped in
            // its own ClipData.
            ClipData grants = data.getClipData();
            if (grants == null && tree != null) grants = ClipData.newRawUri("Selected media", tree);
            if (grants != null) getIntent().setClipData(grants);
            // Like adjacent(), the queue and index change only if the item replaced playback.
            if (!replacePlayback(itemIntent(index))) { queue = previous; index = previousIndex; }
            adjacentAvailable(index > 0, index + 1 < queue.length());
          } catch (Exception ignored) { }
        });
      } catch (Exception ignored) {
        runOnUiThread(() -> {
          if (isFinishing() || isDestroyed()) return;
          Toast.makeText(this, text(
              request == SUBTITLE ? "اختر ملف ترجمة SRT أو VTT أو ASS صالحًا."
                  : "تعذّر قراءة فيديوهات الاختيار. اختار ملفًا أو مجلدًا مسموحًا للتطبيق.",
              request == SUBTITLE ? "Choose a valid SRT, VTT or ASS subtitle file."
                  : "Could not read the selected videos. Choose an accessible file or folder."),
              Toast.LENGTH_LONG).show();
        });
      }
    });
  }

  @Override
  protected void onSaveInstanceState(Bundle state) {
    // Read back in onCreate, so the queue and position survive recreation.
    state.putString("localQueue", queue.toString());
    state.putInt("localIndex", index);
    super.onSaveInstanceState(state);
  }

  @Override
  protected void onDestroy() {
    // Interrupts any pending read; results that still reach the UI thread check isDestroyed first.
    files.shutdownNow();
    super.onDestroy();
  }
}
