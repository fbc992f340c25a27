/*
 * Holds the TV's display preferences in the private preferences file tvmorph-ui. Single-value
 * getters supply defaults. get gathers the settings into JSON. save checks each incoming field on
 * its own, writes only what passes, and returns the stored result through get.
 */
package local.tvmorph.tv;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;

import org.json.JSONObject;

final class UiSettings {
    static SharedPreferences prefs(Context context) { return context.getSharedPreferences("tvmorph-ui", Context.MODE_PRIVATE); }
    static String language(Context context) { return prefs(context).getString("language", "en"); }
    /**
     * Only "ar" picks the first string. Every other language, including fr, zh and ja, gets the
     * English text.
     */
    static String text(Context context, String ar, String en) { return language(context).equals("ar") ? ar : en; }
    static float fontScale(Context context) { return prefs(context).getFloat("fontScale", 1f); }
    /** A #RRGGBB preference as an opaque colour; the fallback when unset or malformed. */
    static int color(Context context, String key, int fallback) { String value = prefs(context).getString(key, ""); return value.matches("#[0-9a-fA-F]{6}") ? 0xff000000 | Integer.parseInt(value.substring(1), 16) : fallback; }
    /**
     * Missing keys appear with their defaults, for example theme "blue" and glassOpacity 18.
     */
    static JSONObject get(Context context) throws Exception {
        return new JSONObject().put("language", language(context)).put("scale", prefs(context).getString("scale", "fit"))
            .put("resume", prefs(context).getBoolean("resume", true))
            .put("viewerName", prefs(context).getString("viewerName", "Family")).put("viewerId", prefs(context).getString("viewerId", "default"))
            .put("theme", prefs(context).getString("theme", "blue")).put("cardColor", prefs(context).getString("cardColor", ""))
            .put("accent", prefs(context).getString("accent", "")).put("glassOpacity", prefs(context).getInt("glassOpacity", 18));
    }

    static JSONObject save(Context context, JSONObject input) throws Exception {
        SharedPreferences.Editor editor = prefs(context).edit();
        String language = input.optString("language"), scale = input.optString("scale");
        // A language or scale outside its list is ignored, and the stored value stays.
        if (Arrays.asList("ar", "en", "fr", "zh", "ja").contains(language)) editor.putString("language", language);
        if (Arrays.asList("fit", "fill", "stretch").contains(scale)) editor.putString("scale", scale);
        // getBoolean throws on a value that is not a boolean. That happens before apply, so
        // nothing from this call is written.
        if (input.has("resume")) editor.putBoolean("resume", input.getBoolean("resume"));
        if (input.has("theme") && Arrays.asList("blue", "night", "emerald", "amber", "violet", "ahly", "zamalek", "barcelona", "madrid", "egypt", "basketball", "baseball", "montreal", "toronto", "argentina", "portugal", "ismaily", "king-salman", "crown-prince", "nassr", "hilal", "ittihad", "ahli-saudi").contains(input.optString("theme"))) editor.putString("theme", input.optString("theme"));
        for (String key : new String[]{"cardColor", "accent"}) {
            if (input.has(key)) {
                String value = input.optString(key);
                // An invalid colour is stored as empty, so color then returns its fallback.
                editor.putString(key, value.matches("#[0-9a-fA-F]{6}") ? value : "");
            }
        }
        // Clamped to 10..80: 95 becomes 80, 3 becomes 10, and a non-number becomes 18.
        if (input.has("glassOpacity")) editor.putInt("glassOpacity", Math.max(10, Math.min(80, input.optInt("glassOpacity", 18))));
        if (input.has("viewerId") && input.optString("viewerId").matches("(default|v[0-9a-z]+)")) editor.putString("viewerId", input.optString("viewerId"));
        // Names are cut to 24 UTF-16 units, so a 30-character name keeps its first 24.
        if (input.has("viewerName")) { String name = input.optString("viewerName", "Family"); editor.putString("viewerName", name.substring(0, Math.min(24, name.length()))); }
        editor.apply();
        // apply updates the in-memory preferences at once, so get already shows the new values.
        return get(context);
    }
}
