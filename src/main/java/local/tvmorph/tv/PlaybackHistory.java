/*
 * Keeps a recently-watched list per account as one JSON array in preferences, newest first.
 * remember validates and trims an item, puts it at the front, drops an older copy with the same
 * kind and id, and keeps at most 66 entries of each kind.
 */
package local.tvmorph.tv;

import android.content.Context;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class PlaybackHistory {
    static JSONArray entries(Context c, String accountId) {
        try {
            // The key comes from PlaybackMemory.account, so each viewer gets a separate list.
            // Unreadable JSON yields an empty array.
            return new JSONArray(c.getSharedPreferences("tvmorph-playback-history", Context.MODE_PRIVATE).getString(PlaybackMemory.account(c, accountId), "[]"));
        } catch (Exception e) { return new JSONArray(); }
    }
    static synchronized void remember(Context c, String accountId, JSONObject item) throws Exception {
        String kind = item.optString("kind"), id = item.optString("id");
        // Only the kinds live, vod and episode are kept, and the id must be 1 to 14 digits.
        if (!Arrays.asList("live", "vod", "episode").contains(kind) || !id.matches("[0-9]{1,14}")) return;
        JSONObject clean = new JSONObject();
        for (String k : new String[]{"id", "kind", "name", "icon", "ext", "category", "seriesName"}) {
            // Missing fields become empty strings. Icons are cut to 2000 characters and all other
            // fields to 250.
            String v = item.optString(k, ""); clean.put(k, v.substring(0, Math.min(v.length(), k.equals("icon") ? 2000 : 250)));
        }
        clean.put("watchedAt", System.currentTimeMillis());
        JSONArray old = entries(c, accountId), chosen = new JSONArray(); chosen.put(clean);
        // The new item already counts as 1 for its kind. So with 66 older vod entries, only 65 of
        // them are kept.
        Map<String, Integer> counts = new HashMap<>(); counts.put(kind, 1);
        for (int i = 0; i < old.length(); i++) {
            JSONObject o = old.optJSONObject(i); if (o == null) continue;
            String k = o.optString("kind");
            if (!Arrays.asList("live", "vod", "episode").contains(k)) continue;
            int n = counts.containsKey(k) ? counts.get(k) : 0;
            if (n < 66 && (!o.optString("id").equals(id) || !k.equals(kind))) { chosen.put(o); counts.put(k, n + 1); }
        }
        c.getSharedPreferences("tvmorph-playback-history", Context.MODE_PRIVATE).edit().putString(PlaybackMemory.account(c, accountId), chosen.toString()).apply();
    }
}
