/*
 * Stores one user and password per origin string, as a small JSON text in private preferences.
 * auth turns the stored pair back into an HTTP Basic header value.
 */
package local.tvmorph.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Credentials of LAN media servers, one per origin, in the app's private preferences. */
final class LanVault {
    private static SharedPreferences prefs(Context context) { return context.getSharedPreferences("tvmorph-lan-vault", Context.MODE_PRIVATE); }

    static void save(Context context, String origin, String user, String password) throws Exception {
        // Nulls are stored as empty strings, and a later save for the same origin replaces the
        // earlier one; apply writes asynchronously.
        prefs(context).edit().putString(origin, new JSONObject().put("user", user == null ? "" : user).put("password", password == null ? "" : password).toString()).apply();
    }

    static void remove(Context context, String origin) { prefs(context).edit().remove(origin).apply(); }

    /** The HTTP Basic Authorization value for the origin, "" when none is saved. */
    static String auth(Context context, String origin) {
        try {
            String saved = prefs(context).getString(origin, null); if (saved == null) return "";
            JSONObject value = new JSONObject(saved); if (value.optString("user").isEmpty() && value.optString("password").isEmpty()) return "";
            // Saved text that cannot be parsed also yields "" through the catch. User "tv" with
            // password "pw" gives "Basic dHY6cHc=", and NO_WRAP keeps the value on one line, as a
            // header needs.
            return "Basic " + Base64.encodeToString((value.optString("user") + ":" + value.optString("password")).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        } catch (Exception error) { return ""; }
    }

    private LanVault() {}
}
