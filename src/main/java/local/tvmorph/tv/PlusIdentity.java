/*
 * Keeps the Plus identity as a small JSON object in private preferences, returning "{}" when
 * nothing is saved, and accepts a new one only if its device and token pass format checks.
 */
package local.tvmorph.tv;

import android.content.Context;

import org.json.JSONObject;

final class PlusIdentity {
  static String read(Context context) {
    return context.getSharedPreferences("morph-plus-identity", Context.MODE_PRIVATE).getString("identity", "{}");
  }

  static void save(Context context, String identity) {
    try {
      // Null or over-1024-character input, malformed JSON or any other exception leaves the stored
      // identity unchanged.
      if (identity == null || identity.length() > 1024) return;
      JSONObject source = new JSONObject(identity);
      String device = source.optString("device");
      String token = source.optString("token");
      // Device must be 20 to 80 and token 32 to 128 letters, digits, underscores or hyphens; only
      // these two fields are saved, so other keys are dropped.
      if (!device.matches("[A-Za-z0-9_-]{20,80}") || !token.matches("[A-Za-z0-9_-]{32,128}")) return;
      // commit writes synchronously, so the new identity is stored when save returns.
      context.getSharedPreferences("morph-plus-identity", Context.MODE_PRIVATE).edit()
        .putString("identity", new JSONObject().put("device", device).put("token", token).toString()).commit();
    } catch (Exception ignored) {}
  }
}
