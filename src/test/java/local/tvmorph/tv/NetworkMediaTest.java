/*
 * Tests NetworkActivity's page bridge and the LAN media classes against a JDK HttpServer on a free
 * loopback port. serve() registers fixed responses, records each request's Authorization header,
 * and answers Range requests on /video.bin with 206 and the requested slice. Bridge calls go
 * through the NetworkNative JavaScript interface by reflection, and request() waits for the
 * activity to evaluate window.networkResult for that call's id. The result comes back as a true or
 * false flag, a comma, then a JSON value. The tests cover SSDP scanning, restricted fetches, saved
 * credentials, photos and playback, and ranged reads by LanMediaDataSource.
 */
package local.tvmorph.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import androidx.media3.datasource.DataSpec;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class NetworkMediaTest {
    /**
     * authorizations gains one entry per served request, holding the string null when no header
     * was sent, so tests check the last element.
     */
    private HttpServer server; private String base; private final List<String> authorizations = new ArrayList<>();
    /**
     * ids numbers request() calls so that each call waits for its own result prefix.
     */
    private ActivityController<NetworkActivity> controller; private NetworkActivity network; private ShadowWebView page; private Object bridge; private int ids;
    /**
     * A shared 4096-byte body, filled in start() so each byte holds the low byte of its index.
     */
    private static final byte[] VIDEO = new byte[4096];

    private void serve(String path, String type, byte[] body) {
        server.createContext(path, exchange -> {
            authorizations.add(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
            byte[] out = body; int status = 200; String range = exchange.getRequestHeaders().getFirst("Range");
            // Expects the bytes=from-to form: substring(6) drops the bytes= unit, and an empty end
            // means the last byte, so bytes=1000-1099 returns 100 bytes beginning with (byte)
            // 1000.
            if (range != null && path.equals("/video.bin")) { String[] span = range.substring(6).split("-", -1); int from = Integer.parseInt(span[0]), to = span[1].isEmpty() ? body.length - 1 : Integer.parseInt(span[1]); out = java.util.Arrays.copyOfRange(body, from, to + 1); status = 206; }
            exchange.getResponseHeaders().add("Content-Type", type); exchange.sendResponseHeaders(status, out.length);
            try (OutputStream stream = exchange.getResponseBody()) { stream.write(out); }
        });
    }

    @Before public void start() throws Exception {
        Host.fresh();
        for (int i = 0; i < VIDEO.length; i++) VIDEO[i] = (byte) i;
        // Port 0 lets the system choose a free port, which base then records.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0); base = "http://127.0.0.1:" + server.getAddress().getPort();
        serve("/desc.xml", "text/xml", "<root><device><friendlyName>Shelf</friendlyName></device></root>".getBytes(StandardCharsets.UTF_8));
        serve("/control", "text/xml", "<BrowseResponse>ok</BrowseResponse>".getBytes(StandardCharsets.UTF_8));
        serve("/photo.png", "image/png", new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        serve("/notes.txt", "text/plain", "plain".getBytes(StandardCharsets.UTF_8));
        serve("/video.bin", "application/octet-stream", VIDEO);
        server.start();
        network = (controller = Robolectric.buildActivity(NetworkActivity.class).setup()).get();
        WebView web = Host.views(network.getWindow().getDecorView(), WebView.class).get(0);
        // The bridge is fetched by the name the activity registered, and the page must be the
        // bundled network index.
        page = shadowOf(web); bridge = page.getJavascriptInterface("NetworkNative");
        assertEquals("file:///android_asset/tv/network/index.html", page.getLastLoadedUrl());
    }

    /**
     * stop(0) shuts the server down at once instead of waiting for open exchanges.
     */
    @After public void stop() { controller.pause().stop().destroy(); server.stop(0); }

    /** Sends one request through the page's bridge and returns what came back to window.networkResult. */
    private String request(String op, JSONObject body) throws Exception {
        // For id t3 the prefix is window.networkResult("t3", and the closing parenthesis is cut
        // off, leaving text such as true,{...}.
        String id = "t" + (++ids), prefix = "window.networkResult(\"" + id + "\",";
        bridge.getClass().getMethod("request", String.class, String.class, String.class).invoke(bridge, id, op, body.toString());
        Host.until(() -> String.valueOf(page.getLastEvaluatedJavascript()).startsWith(prefix));
        return page.getLastEvaluatedJavascript().substring(prefix.length(), page.getLastEvaluatedJavascript().length() - 1);
    }

    @Test public void scanFindsAResponderOnThisMachine() throws Exception {
        try (DatagramSocket responder = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // The responder accepts only one SSDP M-SEARCH containing ssdp:discover and answers it
            // unicast with the description location; any other packet or error ends the thread
            // quietly.
            Thread answer = new Thread(() -> { try { DatagramPacket search = new DatagramPacket(new byte[2048], 2048); responder.receive(search);
                String text = new String(search.getData(), 0, search.getLength(), StandardCharsets.US_ASCII);
                if (!text.startsWith("M-SEARCH") || !text.contains("ssdp:discover")) return;
                byte[] reply = ("HTTP/1.1 200 OK\r\nLOCATION: " + base + "/desc.xml\r\nSERVER: Test/1 UPnP/1.0 Shelf\r\nST: urn:schemas-upnp-org:device:MediaServer:1\r\nUSN: uuid:shelf::urn:schemas-upnp-org:device:MediaServer:1\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                responder.send(new DatagramPacket(reply, reply.length, search.getSocketAddress())); } catch (Exception ignored) {} });
            answer.start();
            // Pointing LanSsdp at the loopback responder's port and allowing 1500 ms lets the scan
            // reach it and wait for its answer.
            LanSsdp.address = "127.0.0.1"; LanSsdp.port = responder.getLocalPort(); LanSsdp.waitMs = 1500;
            String result = request("scan", new JSONObject());
            assertTrue(result, result.startsWith("true,"));
            // substring(5) skips true, so the JSON payload can be parsed.
            JSONObject device = new JSONObject(result.substring(5)).getJSONArray("items").getJSONObject(0);
            assertEquals(base + "/desc.xml", device.getString("location"));
            assertEquals("uuid:shelf::urn:schemas-upnp-org:device:MediaServer:1", device.getString("usn"));
        }
    }

    @Test public void fetchAllowsDescriptionsAndBrowseOnly() throws Exception {
        assertTrue(request("fetch", new JSONObject().put("url", base + "/desc.xml")).contains("friendlyName"));
        // A POST fetch passes only with the ContentDirectory Browse SOAP action; DestroyObject, a
        // public address and a non-http scheme are each refused with the message shown.
        String browse = request("fetch", new JSONObject().put("url", base + "/control").put("method", "POST").put("soap", "\"urn:schemas-upnp-org:service:ContentDirectory:1#Browse\"").put("body", "<Browse/>"));
        assertTrue(browse, browse.startsWith("true,") && browse.contains("BrowseResponse"));
        assertEquals("false,\"Only media browsing requests are allowed.\"", request("fetch", new JSONObject().put("url", base + "/control").put("method", "POST").put("soap", "\"urn:schemas-upnp-org:service:ContentDirectory:1#DestroyObject\"")));
        assertEquals("false,\"Only devices on the local network are allowed.\"", request("fetch", new JSONObject().put("url", "http://203.0.113.5/desc.xml")));
        assertEquals("false,\"Only http and https addresses are allowed.\"", request("fetch", new JSONObject().put("url", "ftp://127.0.0.1/x")));
    }

    @Test public void credentialsAreSentUntilForgotten() throws Exception {
        // Saved credentials are sent as Basic plus base64 of user:password.
        assertTrue(request("credentials", new JSONObject().put("url", base + "/desc.xml").put("username", "ana").put("password", "pw")).startsWith("true,"));
        request("fetch", new JSONObject().put("url", base + "/desc.xml"));
        assertEquals("Basic " + java.util.Base64.getEncoder().encodeToString("ana:pw".getBytes(StandardCharsets.UTF_8)), authorizations.get(authorizations.size() - 1));
        // Forgetting under another path on the same server still stops the header, so the
        // credentials are not tied to the exact URL.
        request("forget", new JSONObject().put("url", base + "/other"));
        request("fetch", new JSONObject().put("url", base + "/desc.xml"));
        assertEquals("null", authorizations.get(authorizations.size() - 1));
    }

    @Test public void photosAndPlayback() throws Exception {
        // The served bytes come back base64-encoded in a data URL typed image/png, while a
        // text/plain body is refused.
        assertEquals("data:image/png;base64,iVBORw==", new JSONObject(request("photo", new JSONObject().put("url", base + "/photo.png")).substring(5)).getString("data"));
        assertEquals("false,\"Unsupported photo format.\"", request("photo", new JSONObject().put("url", base + "/notes.txt")));
        // play starts NetworkPlayerActivity with the server's origin as networkOrigin and the live
        // flag passed through.
        assertTrue(request("play", new JSONObject().put("url", base + "/video.bin").put("name", "Clip").put("live", true)).startsWith("true,"));
        Host.until(() -> true);
        Intent play = shadowOf(network).getNextStartedActivity();
        assertEquals(NetworkPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(base, play.getStringExtra("networkOrigin"));
        assertTrue(play.getBooleanExtra("live", false));
    }

    @Test public void lanSourceReadsARangeInsideItsRootOnly() throws Exception {
        // Credentials saved for base are used by a source rooted at base, which then sends Basic
        // auth.
        LanVault.save(network, base, "ana", "pw");
        LanMediaDataSource source = new LanMediaDataSource(network, base);
        // Position 1000 with length 100 asks for bytes 1000 to 1099, and open reports 100.
        long length = Host.meanwhile(() -> source.open(new DataSpec.Builder().setUri(Uri.parse(base + "/video.bin")).setPosition(1000).setLength(100).build()));
        assertEquals(100, length);
        byte[] read = new byte[200]; int total = 0, n;
        while ((n = source.read(read, total, read.length - total)) > 0) total += n;
        source.close();
        assertEquals(100, total);
        // Both ends match VIDEO's pattern: index 1000 holds (byte) 1000, and index 1099 holds
        // (byte) 1099.
        assertEquals((byte) 1000, read[0]);
        assertEquals((byte) 1099, read[99]);
        assertTrue(authorizations.get(authorizations.size() - 1).startsWith("Basic "));
        // A source rooted at another origin refuses with an IOException to open a URL outside that
        // root.
        LanMediaDataSource outside = new LanMediaDataSource(network, "http://127.0.0.2:1");
        assertThrows(java.io.IOException.class, () -> outside.open(new DataSpec(Uri.parse(base + "/video.bin"))));
    }
}
