/*
 * Runs a JDK HttpServer on a free loopback port that answers "/player_api.php" and "/portal.php".
 * player_api queries are parsed into a decoded map, checked against the one account, and answered
 * with fixed JSON chosen by the action parameter. Portal requests get a token for a handshake, an
 * empty profile, or an empty body. Tests read url and account for their configuration, can slow
 * replies through delayMs, and must close the provider to stop the server.
 */
package local.tvmorph.tv;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** A small Xtream-style provider on 127.0.0.1 for the IPTV tests: one account, one category per kind; its Portal answers a
 * handshake and a profile, and an empty account info. */
final class TestProvider implements AutoCloseable {
    /**
     * requests counts player_api hits. delayMs is volatile because tests set it while handler
     * threads on the pooled executor read it.
     */
    final HttpServer server; final String url; int requests; volatile long delayMs;

    TestProvider() throws Exception {
        // Port 0 lets the system pick a free port, and url is built from the port actually bound
        // after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/player_api.php", exchange -> {
            requests++; if (delayMs > 0) try { Thread.sleep(delayMs); } catch (InterruptedException ignored) {}
            Map<String, String> query = new HashMap<>();
            // Each pair is split at its first "=". The value is URL-decoded and a missing value
            // becomes "", so "action=" and a bare "action" both map to "".
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) { String[] kv = pair.split("=", 2); query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8)); }
            byte[] body;
            // Any failure while building an answer still returns status 200 with "{}".
            try { body = answer(query).getBytes(StandardCharsets.UTF_8); } catch (Exception error) { body = "{}".getBytes(StandardCharsets.UTF_8); }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.createContext("/portal.php", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            byte[] body = (query.contains("action=handshake") ? "{\"js\":{\"token\":\"t1\"}}" : query.contains("action=get_profile") ? "{\"js\":{}}" : "").getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body. An empty answer must not pass 0,
            // which would mean a chunked body.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    JSONObject account() throws Exception { return new JSONObject().put("server", url).put("username", "viewer").put("password", "secret").put("name", "Test TV"); }

    private String answer(Map<String, String> q) throws Exception {
        // Any other username or password gets auth 0 for every action.
        if (!"viewer".equals(q.get("username")) || !"secret".equals(q.get("password"))) return "{\"user_info\":{\"auth\":0}}";
        String action = q.getOrDefault("action", ""); long now = System.currentTimeMillis() / 1000;
        switch (action) {
            // Without an action the account info is returned, active and with auth 1.
            case "": return "{\"user_info\":{\"auth\":1,\"status\":\"Active\",\"exp_date\":\"1999999999\"}}";
            case "get_live_categories": return "[{\"category_id\":\"1\",\"category_name\":\"News\"},{\"category_id\":\"2\",\"category_name\":\"Hidden\"}]";
            case "get_vod_categories": return "[{\"category_id\":\"10\",\"category_name\":\"Films\"}]";
            case "get_series_categories": return "[{\"category_id\":\"20\",\"category_name\":\"Drama\"}]";
            // The three live channels are in neither name order nor added order.
            case "get_live_streams": return new JSONArray().put(new JSONObject().put("stream_id", 101).put("name", "Zeta News").put("category_id", "1").put("added", "1700000300"))
                .put(new JSONObject().put("stream_id", 102).put("name", "Alpha Sport").put("category_id", "1").put("added", "1700000100"))
                .put(new JSONObject().put("stream_id", 103).put("name", "Beta Kids").put("category_id", "1").put("added", "1700000200")).toString();
            case "get_vod_streams": return "[{\"stream_id\":201,\"name\":\"The Film (2004)\",\"category_id\":\"10\",\"container_extension\":\"mkv\",\"added\":\"1700000000\"}]";
            case "get_series": return "[{\"series_id\":301,\"name\":\"The Show\",\"cover\":\"\",\"category_id\":\"20\"}]";
            case "get_vod_info": return "{\"info\":{\"plot\":\"A film.\",\"releasedate\":\"2004-05-01\",\"genre\":\"Drama\",\"youtube_trailer\":\"dQw4w9WgXcQ\"}}";
            // Season "2" is listed before season "1".
            case "get_series_info": return "{\"info\":{\"plot\":\"A show.\",\"releaseDate\":\"2019-01-01\"},\"episodes\":{\"2\":[{\"id\":\"402\",\"title\":\"Return\",\"container_extension\":\"mp4\"}],\"1\":[{\"id\":\"401\",\"title\":\"Pilot\",\"container_extension\":\"mp4\"}]}}";
            // The EPG title is Base64 text, and the programme runs from ten minutes before now to
            // ten minutes after, so it is always current.
            case "get_short_epg": return new JSONObject().put("epg_listings", new JSONArray().put(new JSONObject().put("title", Base64.getEncoder().encodeToString("Morning news".getBytes(StandardCharsets.UTF_8))).put("start_timestamp", now - 600).put("stop_timestamp", now + 600))).toString();
            default: return "[]";
        }
    }

    @Override public void close() { server.stop(0); }
}
