/*
 * Stores resume positions in milliseconds under keys built from scope, kind and item. The account
 * suffix, and the clear method, both follow the current viewerId setting.
 */
package local.tvmorph.tv;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Saved watching positions for resume, scoped per account and viewer.
 */
final class PlaybackMemory {
    static String key(String scope, String kind, String item) { return scope + ":" + kind + ":" + item; }

    static String account(Context c, String base) {
        String viewer = UiSettings.prefs(c).getString("viewerId", "default");
        // The default viewer uses the bare base. Any other viewer appends "@" and the viewer id.
        return viewer.equals("default") ? base : base + "@" + viewer;
    }

    /** Positions near the start or the end are not kept for resuming. */
    static int resumable(int positionMs, int durationMs) {
        if (positionMs < 3_000) return 0;
        // For a 600000 ms item, 580000 returns 0 because fewer than 30000 ms are left. A duration
        // of 0 or less applies only the 3-second start rule.
        if (durationMs > 0 && (durationMs - positionMs < 30_000 || positionMs > durationMs * 0.97)) return 0;
        return positionMs;
    }

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("tvmorph-playback", Context.MODE_PRIVATE);
    }

    static int get(Context c, String key) { return key == null ? 0 : prefs(c).getInt(key, 0); }

    static void put(Context c, String key, int positionMs, int durationMs) {
        if (key == null || key.isEmpty()) return;
        int save = resumable(positionMs, durationMs);
        SharedPreferences.Editor edit = prefs(c).edit();
        // A position that is not resumable removes the key, so a stale resume point is not left
        // behind.
        if (save > 0) edit.putInt(key, save); else edit.remove(key);
        edit.apply();
    }

    static void clear(Context c) {
        String viewer = UiSettings.prefs(c).getString("viewerId", "default");
        SharedPreferences.Editor edit = prefs(c).edit();
        for (String key : prefs(c).getAll().keySet()) {
            // The scope is the text before the first colon. The default viewer clears scopes with
            // no "@", and any other viewer clears scopes ending in "@" plus its id.
            String scope = key.split(":", 2)[0];
            if (viewer.equals("default") ? !scope.contains("@") : scope.endsWith("@" + viewer)) edit.remove(key);
        }
        edit.apply();
    }
}
