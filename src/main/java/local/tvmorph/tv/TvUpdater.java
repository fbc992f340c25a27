/*
 * Receives an APK from a phone on the local network, checks it and hands it to the system
 * installer. start validates the link with source and downloads on a worker thread. It then checks
 * the file with verify and renames it to verified-update.apk, the name UpdateProvider serves.
 * prompt then opens the install screen through a content URI. The static pending flag carries a
 * ready update across a trip to the install-permission settings, and resume picks it up
 * afterwards. The busy flag keeps a second download from starting while one is running.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URL;

final class TvUpdater {
    private static boolean pending;
    private static volatile boolean busy;

    // Only a plain-HTTP APK link on a private IPv4 address is accepted.
    static URL source(String raw) throws Exception {
        URL url = new URL(raw);
        String host = url.getHost();
        if (!url.getProtocol().equals("http") || url.getPort() != 8788 || !url.getPath().equals("/tv-morph.apk")
            || url.getUserInfo() != null || url.getQuery() != null || url.getRef() != null || !host.matches("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+"))
            throw new IOException("Invalid update source");
        InetAddress address = InetAddress.getByName(host);
        if (!(address instanceof Inet4Address) || !address.isSiteLocalAddress() || address.isLoopbackAddress())
            throw new IOException("Invalid update network");
        return url;
    }

    static void verify(Context context, File file) throws Exception {
        PackageManager manager = context.getPackageManager();
        PackageInfo current = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        PackageInfo update = manager.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        // Accepts the update only if it has the same package name, a version code no lower than
        // the installed one (equal is allowed), and exactly one signature on each side that match.
        if (update == null || !context.getPackageName().equals(update.packageName) || update.versionCode < current.versionCode
            || update.signatures == null || current.signatures == null || update.signatures.length != 1 || current.signatures.length != 1
            || !update.signatures[0].equals(current.signatures[0]))
            throw new IOException("Update package identity or signature rejected");
    }

    static synchronized void start(Activity activity, String source) throws Exception {
        // The link is checked before the busy test, so a bad link fails straight away even during
        // a download.
        URL url = source(source);
        if (busy) throw new IOException("Update already in progress");
        busy = true;
        Toast.makeText(activity, UiSettings.text(activity, "جاري استلام التحديث من الموبايل…", "Receiving update from phone…"), Toast.LENGTH_LONG).show();
        new Thread(() -> {
            File output = new File(activity.getCacheDir(), "update-partial.apk");
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(15000);
                // Redirects are refused so the download cannot leave the checked address.
                connection.setInstanceFollowRedirects(false);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Download failed");
                int total = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(output)) {
                    byte[] buffer = new byte[32 * 1024]; int read;
                    while ((read = in.read(buffer)) != -1) {
                        total += read;
                        // The limit is checked before each write, so at most 33,554,432 bytes (32
                        // MiB) reach the file. The same bound keeps total far from int overflow.
                        if (total > 32 * 1024 * 1024) throw new IOException("Update too large");
                        out.write(buffer, 0, read);
                    }
                }
                // Files under 10,000 bytes are treated as invalid before the package is parsed.
                if (total < 10_000) throw new IOException("Invalid update");
                verify(activity, output);
                File ready = new File(activity.getCacheDir(), "verified-update.apk");
                // The file is only renamed to the served name after verify passes, so the provider
                // never exposes an unchecked download.
                if (!output.renameTo(ready)) throw new IOException("Could not stage update");
                activity.runOnUiThread(() -> { pending = true; prompt(activity); });
            } catch (Exception ignored) {
                // Any failure removes the partial file and shows an error dialog, unless the
                // activity is finishing.
                output.delete();
                activity.runOnUiThread(() -> { if (!activity.isFinishing()) new AlertDialog.Builder(activity).setTitle("Morph TV")
                    .setMessage(UiSettings.text(activity, "تعذّر استلام تحديث موثوق. جدّد الرابط من الموبايل وجرّب تاني.", "Could not receive a verified update. Refresh the phone download link and retry."))
                    .setPositiveButton("OK", null).show(); });
            } finally {
                if (connection != null) connection.disconnect();
                // busy is cleared in finally, so a later start is possible after success or
                // failure.
                busy = false;
            }
        }, "tv-morph-update").start();
    }

    /**
     * Reopens the prompt once the install permission has been granted while an update is waiting.
     */
    static void resume(Activity activity) { if (pending && activity.getPackageManager().canRequestPackageInstalls()) prompt(activity); }

    private static void prompt(Activity activity) {
        // pending and the dialogs are only touched on the UI thread, through runOnUiThread or
        // activity callbacks.
        if (!pending || activity.isFinishing()) return;
        try {
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                new AlertDialog.Builder(activity)
                    .setTitle(UiSettings.text(activity, "السماح بتحديث Morph TV", "Allow Morph TV updates"))
                    .setMessage(UiSettings.text(activity, "فعّل السماح بالتثبيت لـ Morph TV، وبعد الرجوع وافق على تحديث التطبيق.", "Allow Morph TV to install apps, then return and approve the update."))
                    .setPositiveButton(UiSettings.text(activity, "فتح الإعدادات", "Open settings"), (d, w) -> {
                        try {
                            // If the settings screen cannot be opened, pending is dropped. Cancel
                            // also drops it.
                            activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())));
                        } catch (Exception ignored) { pending = false; }
                    }).setNegativeButton(UiSettings.text(activity, "إلغاء", "Cancel"), (d, w) -> pending = false).show();
                return;
            }
            // pending is cleared before launching the installer, so resume does not open it a
            // second time.
            pending = false;
            Uri update = Uri.parse("content://" + activity.getPackageName() + ".updates/tv-morph.apk");
            activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(update, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Exception e) {
            pending = false;
            Toast.makeText(activity, UiSettings.text(activity, "افتح ملف التحديث من المتصفح بدلًا من ذلك.", "Open the update file from the browser instead."), Toast.LENGTH_LONG).show();
        }
    }
}
