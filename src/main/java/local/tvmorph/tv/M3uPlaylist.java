/*
 * Loads a live-channel M3U list, either over HTTP(S) with redirects followed by hand and optional
 * gzip, or from a local file opened through the LocalFiles hook, and turns it into JSON channel
 * rows plus a map from channel id to stream URL. The constructor fixes the config with normalize.
 * Every query method calls ensure first, which reparses only when nothing is loaded or the last
 * load is ten minutes old. parseReader fills new collections and installs them only after the
 * whole list succeeds, so a failed reload keeps the previous rows. All methods that touch the
 * shared state are synchronized on the instance.
 */
package local.tvmorph.tv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** M3U playlist provider for live channels. */
final class M3uPlaylist {
    /**
     * Holds the same address that publicUrl returns for the default arabic source.
     */
    static final String PUBLIC_URL = "https://iptv-org.github.io/iptv/languages/ara.m3u";

    /**
     * Hook for reading an uploaded playlist by id; while it is null, ensure rejects any config
     * that has a localFileId.
     */
    interface LocalFiles { InputStream open(String id) throws Exception; }
    static volatile LocalFiles localFiles;
    /**
     * rows stays null until the first successful parse; loaded is the wall-clock time in
     * milliseconds of that parse and drives the ten-minute cache.
     */
    final JSONObject config; private JSONArray rows; private long loaded;
    /**
     * Maps each channel id to its absolute stream URL; callers reach a URL only through stream().
     */
    private final Map<String, String> streams = new LinkedHashMap<>();

    M3uPlaylist(JSONObject config) throws Exception { this.config = normalize(config); }
    /**
     * Works on a copy made by a JSON text round trip, so the caller's object is left unchanged. In
     * public mode the server is replaced by the address for the chosen source; otherwise the
     * trimmed server is checked, and credentials and the VOD and series flags are always
     * overwritten.
     */
    static JSONObject normalize(JSONObject input) throws Exception {
        JSONObject result = new JSONObject(input.toString());
        String source = publicSource(result);
        String link;
        if (result.optBoolean("publicMode")) link = publicUrl(source);
        else link = result.optString("server", "").trim();
        if (result.optBoolean("publicMode")) result.put("publicSource", source);
        valid(link);
        return result.put("type", "m3u").put("server", link).put("username", "").put("password", "")
                .put("live", true).put("vod", false).put("series", false).put("format", "m3u8");
    }
    /**
     * An explicit known source wins; otherwise the source is read back from a server that matches
     * a public address, e.g. the categories/news.m3u link yields "news", and anything else falls
     * back to "arabic".
     */
    static String publicSource(JSONObject object) {
        String explicit = object.optString("publicSource", "");
        if (Arrays.asList("arabic", "arab-region", "news").contains(explicit)) return explicit;
        String old = object.optString("server");
        if (old.equals(publicUrl("news"))) return "news";
        if (old.equals(publicUrl("arab-region"))) return "arab-region";
        return "arabic";
    }
    static String publicUrl(String source) {
        String path = source.equals("arab-region") ? "regions/arab.m3u" :
                source.equals("news") ? "categories/news.m3u" : "languages/ara.m3u";
        return "https://iptv-org.github.io/iptv/" + path;
    }
    /**
     * The authority check also catches the Arabic comma, which is often typed for a dot. A null
     * scheme becomes the string "null" and fails the http/https test. Links over 4000 characters,
     * without a host or with user info are refused, and the parsed URI is returned so parseReader
     * can reuse it as the base.
     */
    static URI valid(String raw) throws Exception {
        URI uri = new URI(raw);
        if (uri.getRawAuthority() != null && (uri.getRawAuthority().contains(",") || uri.getRawAuthority().contains("،")))
            throw new IOException("راجع عنوان السيرفر: استخدم نقطة (.) بدل الفاصلة (,).");
        if (raw.length() > 4000 || !Arrays.asList("http", "https").contains(String.valueOf(uri.getScheme()).toLowerCase(java.util.Locale.ROOT)) ||
                uri.getHost() == null || uri.getUserInfo() != null)
            throw new IOException("اكتب رابط M3U كاملًا مع http أو https.");
        return uri;
    }
    /**
     * Runs two 32-bit FNV-style hashes with different multipliers over the UTF-16 characters and
     * joins them: h1 moved up 12 bits plus the top 12 bits of h2. Equal strings always give equal
     * ids, which is how duplicate streams and shared groups are found.
     */
    static String id(String source) {
        long h1 = 2166136261L, h2 = 2166136261L;
        for (int i = 0; i < source.length(); i++) { h1 = ((h1 ^ source.charAt(i)) * 16777619L) & 0xffffffffL;
            h2 = ((h2 ^ source.charAt(i)) * 2246822519L) & 0xffffffffL; }
        return Long.toString(h1 * 4096L + (h2 >>> 20));
    }
    /**
     * The name must begin the line or follow whitespace, so "tvg-name" does not match inside
     * "xtvg-name". A value is double-quoted, single-quoted or bare up to whitespace or a comma,
     * e.g. group-title="News" gives News; a missing attribute gives "".
     */
    static String attr(String line, String name) {
        Matcher match = Pattern.compile("(?:^|\\s)" + Pattern.quote(name) + "\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s,]+))",
                Pattern.CASE_INSENSITIVE).matcher(line);
        if (!match.find()) return "";
        if (match.group(1) != null) return match.group(1);
        return match.group(2) != null ? match.group(2) : match.group(3);
    }

    /* Finds the comma that separates EXTINF attributes from the channel name, while ignoring
     * quoted commas in values such as tvg-name="News, Sports". */
    static int comma(String line) {
        // quote holds the open quote character, or 0 outside quotes; an unclosed quote hides every
        // later comma and the result is -1.
        char quote = 0;
        for (int i = 0; i < line.length(); i++) {
            char character = line.charAt(i);
            if (quote != 0) { if (character == quote) quote = 0; }
            else if (character == '"' || character == '\'') quote = character;
            else if (character == ',') return i;
        }
        return -1;
    }

    /** Reads one line of at most 65536 characters; longer lines are rejected. */
    static String limitedLine(BufferedReader reader) throws IOException {
        StringBuilder line = new StringBuilder();
        while (true) {
            int character = reader.read();
            // At end of input a partial last line is still returned; null only means nothing was
            // left to read.
            if (character == -1) return line.length() == 0 ? null : line.toString();
            if (character == '\n') return line.toString();
            // The limit is hit only when a 65537th character arrives; a trailing '\r' is kept here
            // and removed by trim in parseReader.
            if (line.length() >= 65536)
                throw new IOException("سطر M3U أطول من الحد المسموح.");
            line.append((char) character);
        }
    }

    /**
     * Parses text with no deadline; base must itself pass valid, since it becomes the base for
     * relative entries.
     */
    synchronized void parse(String text, String base) throws Exception {
        parseReader(new BufferedReader(new StringReader(text)), base, Long.MAX_VALUE);
    }

    synchronized void parseReader(BufferedReader reader, String base,
                                  long deadline) throws Exception {
        // Size is counted in characters, each line plus one for its newline, against a cap of 96
        // MiB.
        final long maxCharacters = 96L * 1024 * 1024;
        long read = 0; int started = 0; String info = "", group = "";
        JSONArray next = new JSONArray(); Map<String, String> nextStreams = new LinkedHashMap<>();
        URI baseUri = valid(base);
        String line;
        while ((line = limitedLine(reader)) != null) {
            read += line.length() + 1;
            if (read > maxCharacters)
                throw new IOException("قائمة M3U تجاوزت الحد الآمن (96 MB). استخدم ربط Xtream أو قائمة أصغر.");
            if (line.length() > 65536)
                throw new IOException("سطر M3U أطول من الحد المسموح.");
            // Checked once per line, so an interrupt or the nanoTime deadline stops a slow
            // download between lines.
            if (Thread.currentThread().isInterrupted() || System.nanoTime() > deadline)
                throw new IOException("انتهت مهلة تحميل القائمة. أعد المحاولة.");
            // Removes byte order marks anywhere in the line and skips blank lines.
            String clean = line.replace("\uFEFF", "").trim(); if (clean.isEmpty()) continue;
            // The first non-blank line must start with #EXTM3U, or the whole input is refused.
            if (started == 0) { if (clean.startsWith("#EXTM3U")) started = 1; else throw new IOException("الرابط مش قائمة M3U صالحة."); continue; }
            // These tags belong to single-stream HLS playlists, which means a channel link was
            // given instead of a list.
            if (clean.startsWith("#EXT-X-TARGETDURATION") || clean.startsWith("#EXT-X-STREAM-INF"))
                throw new IOException("استخدم رابط قائمة القنوات، مش رابط بث قناة واحدة.");
            // #EXTINF sets the pending name line and group; a later #EXTGRP replaces that group
            // before the URL line.
            if (clean.startsWith("#EXTINF:")) { group = attr(clean, "group-title"); info = clean; continue; }
            if (clean.startsWith("#EXTGRP:")) { group = clean.substring(8).trim(); continue; }
            if (clean.isEmpty() || clean.startsWith("#")) continue;
            String stream;
            try {
                // A local file has no real location, so relative entries are refused; the
                // exception drops only this row through the catch below.
                if (!config.optString("localFileId").isEmpty() && !new URI(clean).isAbsolute())
                    throw new IOException("Absolute HTTP media URLs required");
                stream = baseUri.resolve(clean).toString(); valid(stream);
            } catch (Exception bad) { /* Public lists contain occasional invalid rows; discard only that row. */ info = ""; group = ""; continue; }
            String cid = id(stream);
            // A repeated URL hashes to the same id, so the first copy is kept and later ones are
            // dropped along with their pending info.
            if (nextStreams.containsKey(cid)) { info = ""; group = ""; continue; }
            // The name comes after the first unquoted comma, else from tvg-name, else from the
            // position: the third kept row becomes "Channel 3".
            int comma = comma(info); String name = comma >= 0 ? info.substring(comma + 1).trim() : attr(info, "tvg-name");
            if (name.isEmpty()) name = "Channel " + (next.length() + 1); String icon = attr(info, "tvg-logo");
            // A logo that fails to resolve or validate is blanked; the channel itself is kept.
            try { if (!icon.isEmpty()) { icon = baseUri.resolve(icon).toString(); valid(icon); } } catch (Exception ignored) { icon = ""; }
            // The category id is hashed from the full group text, before the 160-character cut, so
            // equal groups share one category.
            if (group.isEmpty()) group = "General"; String category = id(group);
            next.put(new JSONObject().put("id", cid).put("kind", "live").put("name", name.substring(0, Math.min(250, name.length())))
                    .put("icon", icon).put("category", category).put("group", group.substring(0, Math.min(160, group.length()))).put("ext", "m3u8"));
            nextStreams.put(cid, stream); info = ""; group = "";
            // Checked after adding, so the 100001st channel triggers the error.
            if (next.length() > 100000) throw new IOException("القائمة تجاوزت 100000 قناة. استخدم ربط Xtream أو قائمة أصغر.");
        }
        if (next.length() == 0) throw new IOException("القائمة مفيهاش روابط قنوات HTTP صالحة.");
        // The new rows and streams replace the old ones only here, after the whole list parsed.
        rows = next; streams.clear(); streams.putAll(nextStreams); loaded = System.currentTimeMillis();
    }

    synchronized void ensure() throws Exception {
        if (rows != null && System.currentTimeMillis() - loaded < 10 * 60 * 1000) return;
        String id = config.optString("localFileId");
        // A local file is still resolved against the configured server and gets the same 90-second
        // deadline.
        if (!id.isEmpty()) {
            if (localFiles == null) throw new IOException("ملف القائمة غير متاح في هذه النسخة.");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(localFiles.open(id),
                    "UTF-8"), 16384)) { parseReader(reader, config.getString("server"),
                            System.nanoTime() + 90L * 1000000000L); }
            return;
        }
        String server = config.getString("server"); long deadline = System.nanoTime() + 90L * 1000000000L;
        // Allows up to six requests; each hop goes through valid at the top of the loop, so a
        // redirect to a non-http scheme is refused. Running out of hops ends at the final error
        // below.
        for (int redirect = 0; redirect <= 5; redirect++) {
            valid(server); HttpURLConnection connection = (HttpURLConnection) new URL(server).openConnection();
            try {
                // Automatic redirects are off so that every Location can be checked here first.
                connection.setConnectTimeout(8000); connection.setReadTimeout(10000); connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("User-Agent", "Morph TV M3U");
                connection.setRequestProperty("Accept-Encoding", "gzip");
                int status = connection.getResponseCode();
                if (Arrays.asList(301, 302, 303, 307, 308).contains(status)) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) throw new IOException("رابط تحويل القائمة غير صالح.");
                    server = new URI(server).resolve(location).toString(); continue;
                }
                if (status != 200) throw new IOException("تعذر تحميل قائمة M3U (HTTP " + status + ").");
                InputStream raw = connection.getInputStream();
                // gzip is requested, but the body is unpacked only when the response says it is
                // gzip.
                InputStream source = "gzip".equalsIgnoreCase(connection.getContentEncoding()) ?
                        new GZIPInputStream(raw) : raw;
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(source,
                        "UTF-8"), 16384)) {
                    parseReader(reader, server, deadline);
                }
                return;
            } finally { connection.disconnect(); }
        }
        throw new IOException("تعذّر تحميل قائمة M3U. راجع الرابط والإنترنت.");
    }
    /**
     * Drops the cache so the next ensure downloads and parses again.
     */
    synchronized void clear() { rows = null; streams.clear(); loaded = 0; }
    synchronized JSONObject auth() throws Exception { ensure(); return new JSONObject().put("connected", true)
            .put("name", config.optString("name", "M3U")).put("type", "m3u")
            .put("live", true).put("vod", false).put("series", false).put("channels", rows.length()); }
    /**
     * Gives one entry per distinct category in first-seen order; any kind other than "live" gets
     * an empty array.
     */
    synchronized JSONArray categories(String kind) throws Exception { ensure(); JSONArray output = new JSONArray();
        if (!kind.equals("live")) return output; Set<String> seen = new LinkedHashSet<>();
        for (int i = 0; i < rows.length(); i++) { JSONObject row = rows.getJSONObject(i);
            if (seen.add(row.getString("category"))) output.put(new JSONObject().put("category_id", row.getString("category"))
                    .put("category_name", row.getString("group"))); }
        return output; }
    /**
     * An empty category returns every row; each row is copied so callers cannot change the cached
     * list.
     */
    synchronized JSONArray list(String kind, String category) throws Exception { ensure(); JSONArray output = new JSONArray();
        if (!kind.equals("live")) return output; for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i); if (category.isEmpty() || category.equals(row.getString("category")))
                output.put(new JSONObject(row.toString())); } return output; }
    /**
     * The id must be in the current list and the kind must be "live"; a channel that a reload
     * dropped fails here.
     */
    synchronized String stream(JSONObject item) throws Exception { ensure(); String url = streams.get(item.optString("id"));
        if (!"live".equals(item.optString("kind")) || url == null) throw new IOException("اختار قناة من القائمة الحالية."); return url; }
}
