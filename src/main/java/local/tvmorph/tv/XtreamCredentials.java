/*
 * Converts IPTV account JSON into Xtream form: normalize cleans the server URL, cuts a get.php or
 * player_api.php endpoint down to its base path and fills empty username or password from its
 * query, throwing IOException with an Arabic message on bad input. playlistAccount runs normalize
 * on M3U accounts whose server is such an endpoint, enables live, vod and series, and picks the
 * stream format from the output parameter.
 */
package local.tvmorph.tv;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;

final class XtreamCredentials {
    // Turns an M3U account whose URL is an Xtream get/player_api link into an Xtream account.
    static JSONObject playlistAccount(JSONObject account) throws Exception {
        // Non-M3U or publicMode accounts, unparsable URIs and other paths all return null.
        if (!"m3u".equals(account.optString("type")) || account.optBoolean("publicMode")) return null;
        var source = account.optString("server").trim();
        URI uri;
        try { uri = new URI(source); } catch (Exception notUri) { return null; }
        String path = uri.getPath() == null ? "" : uri.getPath();
        if (!path.matches("(?i).*/(?:get|player_api)\\.php") || uri.getRawQuery() == null) return null;
        // Any failure inside, including normalize's IOException for missing credentials, becomes
        // null instead of propagating.
        try {
            var normalized = normalize(account);
            normalized.put("type", "xtream").put("live", true).put("vod", true).put("series", true);
            var output = "";
            for (var part : uri.getRawQuery().split("&")) {
                int split = part.indexOf('=');
                // Only an exact output key counts and a later one overwrites an earlier one; with
                // none, output stays empty.
                if (split > 0 && URLDecoder.decode(part.substring(0, split), "UTF-8").equals("output")) {
                    output = URLDecoder.decode(part.substring(split + 1), "UTF-8");
                }
            }
            // For example output=ts gives ts, while output=m3u8, any other value or no output
            // parameter gives m3u8.
            normalized.put("format", output.equalsIgnoreCase("ts") ? "ts" : "m3u8");
            return normalized;
        } catch (Exception ignored) { return null; }
    }

    static JSONObject normalize(JSONObject account) throws Exception {
        // Copy the account so other keys are kept; the Xtream fields below are overwritten.
        var result = new JSONObject(account.toString());
        // Strips Unicode bidirectional marks, embeddings and isolates, which pasted text can carry
        // into the URL.
        String raw = account.optString("server").trim().replaceAll("[\\u200E\\u200F\\u202A-\\u202E\\u2066-\\u2069]", "");
        // A dangling colon such as host: is dropped, but a bare scheme separator is kept.
        if (raw.endsWith(":") && !raw.endsWith("://")) raw = raw.substring(0, raw.length() - 1);
        // A scheme-less entry like host:8080 is parsed as http.
        if (!raw.contains("://")) raw = "http://" + raw;
        URI uri;
        try { uri = new URI(raw); } catch (URISyntaxException e) {
            throw new IOException("رابط المزوّد غير صحيح. راجع العنوان والمنفذ بدون مسافات.");
        }
        // String.valueOf turns a missing scheme into "null", so it fails this check too.
        if (!Arrays.asList("http", "https").contains(String.valueOf(uri.getScheme()).toLowerCase(java.util.Locale.ROOT)) || uri.getHost() == null
            || uri.getUserInfo() != null || uri.getFragment() != null)
            throw new IOException("اكتب رابط مزوّد IPTV صحيحًا يبدأ بـ http:// أو https://");

        String path = uri.getRawPath() == null ? "" : uri.getRawPath();
        String username = account.optString("username").trim();
        String password = account.optString("password");
        boolean knownPlayer = path.matches("(?i).*/(?:get|player_api)\\.php");
        // A query is accepted only on a get.php or player_api.php endpoint.
        if (uri.getRawQuery() != null) {
            if (!knownPlayer) throw new IOException("استخدم رابط السيرفر أو رابط Xtream الذي يحتوي username وpassword، وليس رابط فيديو أو قائمة M3U عامة.");
            var queries = new HashMap<String, String>();
            for (var part : uri.getRawQuery().split("&")) {
                int split = part.indexOf('=');
                if (split > 0) queries.put(URLDecoder.decode(part.substring(0, split), "UTF-8"),
                    URLDecoder.decode(part.substring(split + 1), "UTF-8"));
            }
            // Explicit account fields take precedence over values from the query.
            if (username.isEmpty()) username = queries.getOrDefault("username", "");
            if (password.isEmpty()) password = queries.getOrDefault("password", "");
        }
        if (knownPlayer) path = path.substring(0, path.lastIndexOf('/'));
        result.put("server", uri.getScheme() + "://" + uri.getRawAuthority() + path.replaceAll("/+$", ""));
        result.put("username", username);
        result.put("password", password);
        // The username is trimmed but the password is not, so spaces in a password are kept and
        // counted toward the 512 limit.
        if (username.isEmpty() || password.isEmpty() || username.length() > 256 || password.length() > 512)
            throw new IOException("أدخل اسم المستخدم وكلمة السر، أو رابط Xtream كاملًا بالبيانات.");
        return result;
    }
}
