/*
 * Gates an action on an active Plus activation for the tv scope. require hands the check to one
 * background thread, then returns to the UI thread to either run the action or show an explanatory
 * dialog. verified reads the stored token and accepts it without a network call if the same token
 * passed within the last five minutes. Otherwise it posts the token to the status endpoint. The
 * static cache is shared by all callers and guarded by the class lock.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class PlusAccess {
  /**
   * One thread, so checks run one at a time in submission order and off the UI thread.
   */
  private static final ExecutorService worker = Executors.newSingleThreadExecutor();
  private static String verifiedToken = "";
  private static long verifiedAt;

  /**
   * Synchronized on the class, so a network check holds other callers until its request finishes.
   */
  static synchronized boolean verified(Context context) {
    try {
      String token = new JSONObject(PlusIdentity.read(context)).optString("token");
      // Cache hit only when the same non-empty token was verified within 300,000 ms; a different
      // stored token always goes to the network.
      if (!token.isEmpty() && token.equals(verifiedToken) && System.currentTimeMillis() - verifiedAt < 300_000) return true;
      if (token.isEmpty()) return false;
      HttpURLConnection connection = (HttpURLConnection)new URL("https://plus-service.example/api/plus/status").openConnection();
      try {
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        byte[] body = new JSONObject().put("token", token).toString().getBytes("UTF-8");
        // Fixed-length mode sends the exact body size instead of chunked encoding.
        connection.setFixedLengthStreamingMode(body.length);
        try (OutputStream output = connection.getOutputStream()) { output.write(body); }
        // Any status other than 200 counts as inactive and leaves the cache as it was.
        if (connection.getResponseCode() != 200) return false;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream input = connection.getInputStream()) {
          byte[] buffer = new byte[1024];
          for (int count; (count = input.read(buffer)) != -1;) {
            bytes.write(buffer, 0, count);
            // More than 16,384 bytes ends reading with an IOException, which the outer catch turns
            // into false.
            if (bytes.size() > 16384) throw new IOException("Response too large");
          }
        }
        JSONObject result = new JSONObject(bytes.toString("UTF-8"));
        // Active needs both active true and scope exactly "tv"; missing fields read as false and
        // empty.
        boolean active = result.optBoolean("active") && result.optString("scope").equals("tv");
        if (active) {
          verifiedToken = token;
          verifiedAt = System.currentTimeMillis();
        }
        return active;
      } finally { connection.disconnect(); }
    } catch (Exception ignored) { return false; }
  }

  static void require(Activity activity, Runnable action) {
    worker.execute(() -> {
      boolean active = verified(activity);
      activity.runOnUiThread(() -> {
        // Neither outcome runs if the activity closed while the check was in progress.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (active) action.run();
        else new AlertDialog.Builder(activity)
          .setTitle("Morph Plus")
          .setMessage(FamilyText.t(activity,
            "قفل التطبيقات بالوقت ضمن Plus. فعّل Plus من الإعدادات، وتأكد من الإنترنت للتحقق من التفعيل.",
            "Timed app locks are included in Plus. Activate Plus in Settings and connect to the internet to verify activation."))
          .setPositiveButton(FamilyText.t(activity, "رجوع", "Back"), null)
          .show();
      });
    });
  }
}
