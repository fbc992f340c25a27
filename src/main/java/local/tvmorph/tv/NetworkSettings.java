/*
 * Opens the most specific settings screen the device can start, trying Wi-Fi, then wireless, then
 * general settings. If none can be started, it shows a dialog with manual directions in the UI
 * language.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.Settings;

final class NetworkSettings {
    static void open(Activity activity) {
        // Returns after the first action that starts; a missing activity or a SecurityException
        // moves on to the next one.
        for (String action : new String[]{Settings.ACTION_WIFI_SETTINGS, Settings.ACTION_WIRELESS_SETTINGS, Settings.ACTION_SETTINGS}) {
            try { activity.startActivity(new Intent(action)); return; }
            catch (ActivityNotFoundException | SecurityException ignored) {}
        }
        String lang = UiSettings.language(activity);
        // Any language code other than ar, fr, zh or ja falls back to English.
        String msg = lang.equals("ar") ? "افتح إعدادات التلفزيون ← الشبكة والإنترنت ← Wi-Fi."
            : lang.equals("fr") ? "Ouvrez Paramètres du téléviseur → Réseau et Internet → Wi-Fi."
            : lang.equals("zh") ? "打开电视设置 → 网络和互联网 → Wi-Fi。"
            : lang.equals("ja") ? "テレビの設定 → ネットワークとインターネット → Wi-Fi を開いてください。"
            : "Open TV Settings → Network & Internet → Wi-Fi.";
        new AlertDialog.Builder(activity).setTitle("Wi-Fi").setMessage(msg)
            .setPositiveButton(lang.equals("ar") ? "تمام" : lang.equals("fr") ? "Fermer" : lang.equals("zh") ? "确定" : lang.equals("ja") ? "閉じる" : "OK", null)
            .show();
    }
}
