/*
 * Lists mounted removable volumes as JSON rows and opens a chosen one in UsbFilesActivity. list
 * keeps only removable volumes that are mounted (read-write or read-only) and have a non-empty
 * UUID, and gives each an id of the form "usb:<uuid>". open runs list again to confirm the id is
 * still present, then launches the picker with the UUID as the "volume" extra.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

final class UsbStorage {
  static JSONArray list(Context context) {
    JSONArray volumes = new JSONArray();
    try {
      StorageManager storage = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
      if (storage == null) return volumes;
      for (StorageVolume volume : storage.getStorageVolumes()) {
        String state = volume.getState();
        String uuid = volume.getUuid();
        // A UUID is required because both the row id and the picker's starting URI are built from
        // it.
        if (!volume.isRemovable()
            || (!Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
            || uuid == null
            || uuid.isEmpty()) continue;
        // "connected" is always true, since only mounted volumes reach this point; "number" is
        // fixed at 0.
        volumes.put(new JSONObject()
            .put("id", "usb:" + uuid)
            .put("type", "USB")
            .put("number", 0)
            .put("title", volume.getDescription(context))
            .put("connected", true));
      }
    } catch (Exception ignored) { }
    return volumes;
  }

  static void open(Activity context, String id) {
    try {
      boolean connected = false;
      // The volumes are listed again rather than trusted from an earlier list, so a drive pulled
      // out since then gets the toast.
      JSONArray volumes = list(context);
      for (int index = 0; index < volumes.length(); index++)
        connected = connected || volumes.getJSONObject(index).optString("id").equals(id);
      if (!connected) {
        Toast.makeText(context, UiSettings.text(context,
            "الفلاشة اتفصلت أو النظام لم يركبها بعد.",
            "USB drive is disconnected or not mounted yet."), Toast.LENGTH_LONG).show();
        return;
      }
      context.startActivity(new Intent(context, UsbFilesActivity.class)
          .putExtra("volume", id.substring(4)));
    } catch (Exception ignored) {
      Toast.makeText(context, UiSettings.text(context,
          "تعذّر فتح ملفات الفلاشة.",
          "USB files could not open."), Toast.LENGTH_LONG).show();
    }
  }

  private UsbStorage() { }
}
