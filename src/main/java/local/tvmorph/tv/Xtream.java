/*
 * Wraps an Xtream-style IPTV provider's player_api.php JSON interface and its stream paths. The
 * constructor checks and stores the server URL and credentials. Every catalogue call (auth,
 * categories, list, episodes, details, epg) goes through request, which sends it to
 * networkRequest. For series and VOD info, request first checks a small shared cache and reuses
 * any fetch already in flight. Each catalogue method reshapes the provider JSON into compact
 * objects with ids, names and icons, and stream builds the playback URL for a chosen item.
 */
package local.tvmorph.tv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class Xtream {
    final JSONObject config;
    final String server, user, password, format;
    /**
     * Cached series/VOD info keyed by "action:value". Insertion order lets the oldest entry be
     * evicted first once more than four are held.
     */
    private final Map<String, Object> metadata = new LinkedHashMap<>();
    /**
     * Time in milliseconds when each metadata entry was stored; an entry is served only while it
     * is under 300000 ms (five minutes) old.
     */
    private final Map<String, Long> metadataTimes = new HashMap<>();
    /**
     * Fetches in flight per cache key, so callers asking for the same key at the same time share
     * one network call.
     */
    private final Map<String, FutureTask<Object>> metadataRequests = new HashMap<>();
    /**
     * Raised by clearMetadata; request compares it before and after a fetch so results started
     * before a clear are not cached.
     */
    private int metadataEpoch;

    /**
     * Accepts only absolute http/https URLs with a host and no user info, query or fragment;
     * anything else throws before any field is set.
     */
    Xtream(JSONObject config) throws Exception {
        this.config = config;
        URI base = new URI(config.getString("server").trim());
        if (!Arrays.asList("http", "https").contains(String.valueOf(base.getScheme()).toLowerCase(java.util.Locale.ROOT)) || base.getHost() == null || base.getUserInfo() != null || base.getQuery() != null || base.getFragment() != null) throw new IOException("اكتب رابط المزوّد كاملًا مع http أو https والمنفذ.");
        server = base.toString().replaceAll("/+$", "");
        user = config.optString("username");
        password = config.optString("password");
        // Any format value other than exactly "ts", including a missing one, becomes "m3u8".
        format = config.optString("format", "m3u8").equals("ts") ? "ts" : "m3u8";
        if (user.isEmpty() || password.isEmpty() || user.length() > 256 || password.length() > 512) throw new IOException("أدخل اسم المستخدم وكلمة السر داخل التطبيق.");
    }

    /**
     * URLEncoder encodes spaces as "+", which is only valid in query strings; swapping to "%20"
     * keeps the value usable in path segments too. A literal "+" is already "%2B" before the swap,
     * so only spaces are affected.
     */
    static String enc(String value) throws Exception { return URLEncoder.encode(value, "UTF-8").replace("+", "%20"); }

    synchronized void clearMetadata() {
        metadataEpoch++;
        metadata.clear(); metadataTimes.clear(); metadataRequests.clear();
    }

    Object request(String action, String parameter, String value) throws Exception {
        // Only series/VOD info is cached; concurrent callers share one in-flight request.
        if (!"get_series_info".equals(action) && !"get_vod_info".equals(action)) return networkRequest(action, parameter, value);
        // Key uses the value but not the parameter name, so get_series_info for series 7 is
        // "get_series_info:7" whichever caller issued it.
        String key = action + ":" + value;
        FutureTask<Object> task;
        int epoch;
        synchronized (this) {
            Long at = metadataTimes.get(key);
            // Fresh hit: returned without touching the network.
            if (at != null && System.currentTimeMillis() - at < 300000) return metadata.get(key);
            epoch = metadataEpoch;
            task = metadataRequests.get(key);
            if (task == null) {
                // The task is created under the lock but run outside it, so the monitor is not
                // held during network I/O.
                task = new FutureTask<>(() -> networkRequest(action, parameter, value));
                metadataRequests.put(key, task);
            }
        }
        // Every caller calls run, but FutureTask executes its body only once; later callers' run
        // is a no-op and get blocks until the first caller's fetch finishes.
        task.run();
        try {
            Object result = task.get();
            synchronized (this) {
                // Skip caching if the cache was cleared while the request was running.
                if (epoch == metadataEpoch && result.toString().length() < 1048576) {
                    metadata.put(key, result); metadataTimes.put(key, System.currentTimeMillis());
                    // Trims to four entries, removing from the map's first (oldest-inserted) key;
                    // a refreshed key keeps its original position.
                    while (metadata.size() > 4) { String old = metadata.keySet().iterator().next(); metadata.remove(old); metadataTimes.remove(old); }
                }
            }
            return result;
        } catch (ExecutionException error) {
            Throwable cause = error.getCause();
            // Rethrows the IOException from networkRequest as is, so callers see the provider
            // message and not an ExecutionException.
            if (cause instanceof Exception) throw (Exception) cause;
            throw new IOException("Provider metadata unavailable");
        } finally {
            synchronized (this) {
                // Removes the entry only if it is still this task, so a newer task registered
                // after a clear is left alone. A failed fetch is therefore retried by the next
                // caller.
                if (metadataRequests.get(key) == task) metadataRequests.remove(key);
            }
        }
    }

    Object networkRequest(String action, String parameter, String value) throws Exception {
        // Credentials go in the query string; the extra parameter is added only when a name is
        // given, and the action only when non-null (auth passes null for both).
        String url = server + "/player_api.php?username=" + enc(user) + "&password=" + enc(password) + (action == null ? "" : "&action=" + enc(action)) + (parameter == null ? "" : "&" + parameter + "=" + enc(value));
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are not followed, so a 3xx reply fails the 200 check below.
            c.setConnectTimeout(8000); c.setReadTimeout(18000); c.setInstanceFollowRedirects(false); c.setRequestProperty("User-Agent", "Morph TV/0.4");
            // Any non-200 status, including redirects, goes to the catch and becomes the generic
            // connection message.
            if (c.getResponseCode() != 200) throw new IOException();
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Stops reading once the body would exceed 24 MiB (25165824 bytes), checked
                    // before each chunk is written.
                    if (raw.size() + read > 24 * 1_048_576) throw new IOException();
                    raw.write(buffer, 0, read);
                }
            }
            // nextValue returns whatever top-level JSON value the body holds; callers check
            // whether it is an object or an array.
            return new JSONTokener(raw.toString("UTF-8")).nextValue();
        } catch (Exception e) {
            throw new IOException("تعذّر الاتصال بمزوّد IPTV. راجع الرابط والمنفذ والاشتراك واتصال التلفزيون بالإنترنت.");
        } finally {
            if (c != null) c.disconnect();
        }
    }

    JSONObject auth() throws Exception {
        Object o = request(null, null, null);
        JSONObject u = o instanceof JSONObject ? ((JSONObject) o).optJSONObject("user_info") : null;
        // A missing status counts as Active, but auth must be exactly 1.
        if (u == null || u.optInt("auth") != 1 || !u.optString("status", "Active").equalsIgnoreCase("Active")) throw new IOException("بيانات الاشتراك غير صحيحة أو الاشتراك غير نشط.");
        // Returns the connection name and the live/vod/series flags from the saved config, with
        // the provider's expiry date as given.
        return new JSONObject().put("connected", true).put("name", config.optString("name", "My TV")).put("expires", u.optString("exp_date", "")).put("live", config.optBoolean("live", true)).put("vod", config.optBoolean("vod", true)).put("series", config.optBoolean("series", true));
    }

    JSONArray categories(String kind) throws Exception {
        // Any kind other than "live" or "vod" is treated as series.
        Object o = request(kind.equals("live") ? "get_live_categories" : kind.equals("vod") ? "get_vod_categories" : "get_series_categories", null, null);
        if (!(o instanceof JSONArray)) throw new IOException("المزوّد لم يرجع قائمة تصنيفات صالحة.");
        return (JSONArray) o;
    }

    JSONArray list(String kind, String category) throws Exception {
        String action = kind.equals("live") ? "get_live_streams" : kind.equals("vod") ? "get_vod_streams" : "get_series";
        // An empty category fetches the whole list without category_id.
        Object o = request(action, category.isEmpty() ? null : "category_id", category);
        if (!(o instanceof JSONArray)) throw new IOException("قائمة المحتوى غير متاحة عند المزوّد.");
        JSONArray in = (JSONArray) o, out = new JSONArray();
        for (int i = 0; i < in.length(); i++) {
            JSONObject x = in.optJSONObject(i);
            if (x == null) continue;
            // Series entries are identified by series_id, others by stream_id. Ids that are not 1
            // to 14 digits are dropped, which keeps them safe to put into URLs later.
            String id = x.optString(kind.equals("series") ? "series_id" : "stream_id");
            if (!id.matches("[0-9]{1,14}")) continue;
            // Falls back to last_modified when added is absent, and to rating_5based when rating
            // is absent.
            out.put(new JSONObject().put("id", id).put("name", x.optString("name", "Untitled")).put("icon", x.optString(kind.equals("series") ? "cover" : "stream_icon")).put("category", x.optString("category_id")).put("added", x.optLong("added", x.optLong("last_modified", 0))).put("kind", kind).put("rating", x.optString("rating", x.optString("rating_5based", ""))).put("ext", x.optString("container_extension", "mp4")));
        }
        return out;
    }

    JSONArray episodes(String seriesId) throws Exception {
        if (!seriesId.matches("[0-9]{1,14}")) throw new IOException("Invalid series");
        Object o = request("get_series_info", "series_id", seriesId);
        if (!(o instanceof JSONObject)) throw new IOException("الحلقات غير متاحة.");
        JSONObject raw = ((JSONObject) o).optJSONObject("episodes");
        JSONArray out = new JSONArray();
        if (raw == null) return out;
        List<String> seasons = new ArrayList<>();
        for (Iterator<String> it = raw.keys(); it.hasNext(); ) seasons.add(it.next());
        // Seasons sort numerically so "10" follows "2"; if either key is not an integer, plain
        // string order is used for that pair.
        Collections.sort(seasons, (a, b) -> {
            try { return Integer.compare(Integer.parseInt(a), Integer.parseInt(b)); } catch (Exception ignored) { return a.compareTo(b); }
        });
        for (String season : seasons) {
            JSONArray xs = raw.optJSONArray(season);
            if (xs == null) continue;
            for (int i = 0; i < xs.length(); i++) {
                JSONObject x = xs.optJSONObject(i);
                if (x == null || !x.optString("id").matches("[0-9]{1,14}")) continue;
                // The title fallback uses the position within its season, so the third untitled
                // entry of season 2 becomes "S2 · Episode 3".
                out.put(new JSONObject().put("id", x.getString("id")).put("name", "S" + season + " · " + x.optString("title", "Episode " + (i + 1))).put("kind", "episode").put("ext", x.optString("container_extension", "mp4")).put("icon", x.optJSONObject("info") == null ? "" : x.optJSONObject("info").optString("movie_image", "")).put("duration", x.optJSONObject("info") == null ? "" : x.optJSONObject("info").optString("duration", "")).put("plot", x.optJSONObject("info") == null ? "" : x.optJSONObject("info").optString("plot", ""))
                        .put("rating", x.optJSONObject("info") == null ? "" : x.optJSONObject("info").optString("rating", "")));
            }
        }
        return out;
    }

    JSONObject details(JSONObject selected) throws Exception {
        String kind = selected.optString("kind"), id = selected.optString("id");
        JSONObject out = new JSONObject(selected.toString());
        // Anything without a numeric id or not vod/series comes back as an unchanged copy, with no
        // network call.
        if (!id.matches("[0-9]{1,14}") || !Arrays.asList("vod", "series").contains(kind)) return out;
        Object o = request(kind.equals("vod") ? "get_vod_info" : "get_series_info", kind.equals("vod") ? "vod_id" : "series_id", id);
        // For series, only the sorted season keys are added here; the episodes themselves come
        // from episodes().
        if (selected.optString("kind").equals("series") && o instanceof JSONObject) {
            JSONObject episodes = ((JSONObject)o).optJSONObject("episodes");
            JSONArray seasons = new JSONArray();
            if (episodes != null) {
                List<String> names = new ArrayList<>();
                for (Iterator<String> it = episodes.keys(); it.hasNext(); ) names.add(it.next());
                Collections.sort(names, (a,b) -> { try { return Integer.compare(Integer.parseInt(a), Integer.parseInt(b)); } catch (Exception ignored) { return a.compareTo(b); } });
                for (String season : names) seasons.put(season);
            }
            out.put("seasons", seasons);
        }
        JSONObject info = o instanceof JSONObject ? ((JSONObject) o).optJSONObject("info") : null;
        if (info != null) {
            // Pairs of provider key and output key, applied in order, so a later key for the same
            // output overwrites an earlier one. For example, description replaces plot when both
            // are non-empty.
            String[][] fields = {{"plot", "plot"}, {"description", "plot"}, {"genre", "genre"}, {"releaseDate", "released"}, {"releasedate", "released"}, {"release_date", "released"}, {"rating", "rating"}, {"duration", "duration"}, {"cast", "cast"}, {"director", "director"}, {"youtube_trailer", "trailer"}};
            for (String[] field : fields) {
                String v = info.optString(field[0], "");
                // Skips empty values and the literal text "null", and truncates to 2000
                // characters.
                if (!v.isEmpty() && !v.equals("null")) out.put(field[1], v.substring(0, Math.min(v.length(), 2000)));
            }
            // The movie_image field is preferred over cover; the selected item's icon is kept if
            // both are empty.
            String icon = info.optString("movie_image", info.optString("cover", ""));
            if (!icon.isEmpty()) out.put("icon", icon);
        }
        return out;
    }

    // EPG text may arrive Base64-encoded; fall back to the raw value when it does not decode cleanly.
    static String epgText(String value) {
        if (value == null) return "";
        try {
            String decoded = new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
            // Accepts the decoded text only if it holds no U+FFFD replacement character and is not
            // blank; otherwise the original value is returned.
            if (decoded.indexOf('\ufffd') < 0 && !decoded.trim().isEmpty()) return decoded;
        } catch (Exception ignored) { }
        return value;
    }

    JSONObject epg(String channelId) throws Exception {
        if (!channelId.matches("[0-9]{1,14}")) throw new IOException("Invalid channel");
        Object o = request("get_short_epg", "stream_id", channelId);
        JSONArray in = o instanceof JSONObject ? ((JSONObject) o).optJSONArray("epg_listings") : null;
        JSONArray out = new JSONArray();
        if (in == null) return new JSONObject().put("items", out);
        // At most the first 32 listings are examined; skipped entries still count toward that
        // limit.
        for (int i = 0; i < Math.min(32, in.length()); i++) {
            JSONObject x = in.optJSONObject(i);
            if (x == null) continue;
            long start = x.optLong("start_timestamp", 0), end = x.optLong("stop_timestamp", x.optLong("end_timestamp", 0));
            // Timestamps given in milliseconds are normalised to seconds.
            if (start > 100_000_000_000L) start /= 1000;
            if (end > 100_000_000_000L) end /= 1000;
            // Listings lacking a start, or whose end is not after the start, are dropped.
            if (start <= 0 || end <= start) continue;
            String title = epgText(x.optString("title", "")), plot = epgText(x.optString("description", ""));
            // Title is capped at 500 characters and description at 4000; start and end are in
            // seconds.
            out.put(new JSONObject().put("title", title.substring(0, Math.min(title.length(), 500))).put("description", plot.substring(0, Math.min(plot.length(), 4000))).put("start", start).put("end", end));
        }
        return new JSONObject().put("items", out);
    }

    String stream(JSONObject item) throws Exception {
        String id = item.optString("id"), kind = item.optString("kind"), ext = item.optString("ext", "mp4");
        if (!id.matches("[0-9]{1,14}") || !Arrays.asList("live", "vod", "episode").contains(kind)) throw new IOException("اختر قناة أو فيلمًا أو حلقة.");
        // An unusable extension falls back to "mp4" instead of failing.
        if (!ext.matches("[A-Za-z0-9]{1,8}")) ext = "mp4";
        // Live channels use the configured format and others their own container, e.g. live id 42
        // gives server/live/user/pass/42.m3u8.
        return server + "/" + (kind.equals("live") ? "live" : kind.equals("vod") ? "movie" : "series") + "/" + enc(user) + "/" + enc(password) + "/" + id + "." + (kind.equals("live") ? format : ext);
    }
}
