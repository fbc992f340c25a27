/*
 * Caches playback hints (a container extension and a direct stream URL) for VOD and episode items,
 * keyed "kind:id". Entries expire after five minutes and the cache keeps at most 512 of them,
 * evicting the oldest. The instance methods synchronize on the cache, and lookups remove expired
 * entries.
 */
package local.tvmorph.tv;

import java.net.URI;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;

final class ProviderPlayback {
    private static final int LIMIT = 512;
    /**
     * 300,000 ms.
     */
    private static final long TTL = 5 * 60 * 1000L;
    private static final class Hint { String ext, direct; long at;
        Hint(String ext, String direct, long at) { this.ext = ext; this.direct = direct; this.at = at; } }
    /**
     * Kept in insertion order; `put` removes a key before adding it back, so a refreshed key moves
     * to the end and eviction takes the least recently stored one.
     */
    private final LinkedHashMap<String, Hint> hints = new LinkedHashMap<>();

    static String extension(String raw) {
        String value = raw == null ? "" : raw.trim().toLowerCase(Locale.US);
        if (value.startsWith(".")) value = value.substring(1);
        // For example ".MKV" becomes "mkv"; values with 9 or more characters or with punctuation
        // give "".
        return value.matches("[a-z0-9]{1,8}") && !Arrays.asList("null","none","undefined").contains(value) ?
            value : "";
    }

    static String direct(String base, String raw) {
        if (raw == null || raw.length() > 4096 || raw.trim().isEmpty() ||
            Arrays.asList("null","undefined","none","n/a","false","0").contains(raw.trim().toLowerCase(Locale.US)))
            return "";
        try {
            URI uri = new URI(base + "/").resolve(raw.trim().replace(" ", "%20"));
            if (!Arrays.asList("http","https").contains(uri.getScheme()) || uri.getHost() == null ||
                uri.getUserInfo() != null || uri.getFragment() != null || uri.getRawPath() == null ||
                uri.getRawPath().isEmpty()) return "";
            return uri.toASCIIString();
        } catch (Exception ignored) { return ""; }
    }

    synchronized void put(String base, String kind, String id, String ext, String direct, long now) {
        // Other kinds and ids that are not 1 to 14 digits are ignored and leave any existing entry
        // unchanged.
        if (!Arrays.asList("vod","episode").contains(kind) || !id.matches("[0-9]{1,14}")) return;
        String extension = extension(ext), stream = direct(base, direct), key = kind + ":" + id;
        hints.remove(key);
        // The old entry is already gone at this point, so a put with neither usable value clears
        // the stale hint.
        if (extension.isEmpty() && stream.isEmpty()) return;
        hints.put(key, new Hint(extension, stream, now));
        while (hints.size() > LIMIT) hints.remove(hints.keySet().iterator().next());
    }

    private Hint get(String key, long now) {
        Hint hint = hints.get(key);
        // A timestamp from the future, for example after the clock moves back, is treated as
        // expired.
        if (hint != null && (now < hint.at || now - hint.at >= TTL)) { hints.remove(key); hint = null; }
        return hint;
    }

    synchronized String direct(String kind, String id, long now) {
        Hint hint = get(kind + ":" + id, now);
        return hint == null ? "" : hint.direct;
    }

    synchronized String extension(String kind, String id, String fallback, long now) {
        Hint hint = get(kind + ":" + id, now);
        String ext = hint == null ? "" : hint.ext;
        if (ext.isEmpty()) ext = extension(fallback);
        // The cached extension comes first, then the caller's fallback, and "mp4" if neither is
        // usable.
        return ext.isEmpty() ? "mp4" : ext;
    }

    synchronized void clear() { hints.clear(); }
}
