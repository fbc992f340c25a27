/*
 * Serves HTTP/1.1 on one port. A daemon accept thread hands each connection to a cached worker
 * pool, and serve reads one request line, the headers and a Content-Length body there, passes the
 * method, path, headers and body to the Handler, writes its Response and closes the socket.
 * Connections share nothing but the Handler, so it may run on several workers at once. Bind errors
 * surface from the constructor, and close stops accepting and interrupts the workers.
 */
package local.cleartv.mobile;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * A small HTTP/1.1 server for the phone link: one request per connection, each served on a worker thread.
 */
public final class LanHttp {
    /**
     * Returns the reply for one request; serve turns a null into a 404 JSON body and any thrown
     * exception into a 500 whose JSON error field holds the exception message.
     */
    public interface Handler { Response handle(String method, String path, Map<String, String> headers, byte[] body) throws Exception; }

    public static final class Response {
        /**
         * The fields are final but the headers map is mutable; its entries are written after
         * Content-Type, Content-Length and Connection, in insertion order.
         */
        public final int status; public final String type; public final byte[] body; public final Map<String, String> headers = new LinkedHashMap<>();
        /**
         * A null body becomes an empty array, so write can always use body.length for
         * Content-Length.
         */
        public Response(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body == null ? new byte[0] : body; }
        public static Response json(String value) { return new Response(200, "application/json; charset=utf-8", value.getBytes(StandardCharsets.UTF_8)); }
    }

    /**
     * 64 × 1024 × 1024 = 67,108,864 bytes; a larger declared Content-Length gets 413 before any
     * body is read.
     */
    private static final int MAX_BODY = 64 * 1024 * 1024;
    private final ServerSocket socket; private final Handler handler; private final ExecutorService workers = Executors.newCachedThreadPool();

    public LanHttp(int port, Handler handler) throws IOException {
        // Reuse is set before bind so the port can be bound again while old connections linger; a
        // port already in use fails here with IOException.
        this.handler = handler; socket = new ServerSocket(); socket.setReuseAddress(true); socket.bind(new InetSocketAddress(port));
        Thread accept = new Thread(this::accept, "lan-http-" + port); accept.setDaemon(true); accept.start();
    }

    public void close() { try { socket.close(); } catch (IOException ignored) {} workers.shutdownNow(); }

    private void accept() {
        while (!socket.isClosed()) {
            // Accept errors are ignored while the socket is open; once close() closes it, accept
            // throws and the loop returns.
            try { Socket client = socket.accept(); workers.execute(() -> serve(client)); } catch (Exception error) { if (socket.isClosed()) return; }
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(); int c;
        // Ends at LF and drops every CR, so CRLF and bare LF both work; past 16384 bytes it
        // throws, and serve then drops the connection without a reply.
        while ((c = in.read()) != -1 && c != '\n') { if (c != '\r') out.write(c); if (out.size() > 16384) throw new IOException("Line too long"); }
        // Null only when the stream ends before any byte; a blank line returns "", which is how
        // the header loop finds the end of the headers.
        return c == -1 && out.size() == 0 ? null : out.toString("UTF-8");
    }

    private void serve(Socket client) {
        try (Socket open = client) {
            // The 30-second timeout bounds each blocking read; a timeout throws and the connection
            // closes without a reply.
            open.setSoTimeout(30_000); InputStream in = new BufferedInputStream(open.getInputStream()); OutputStream out = open.getOutputStream();
            String request = line(in); if (request == null) return;
            // "GET /a?x=1 HTTP/1.1" gives ["GET", "/a?x=1", "HTTP/1.1"]; only the first two parts
            // are used and the protocol is not checked.
            String[] parts = request.split(" ");
            if (parts.length < 2) { write(out, new Response(400, "text/plain", "Bad request".getBytes(StandardCharsets.UTF_8))); return; }
            Map<String, String> headers = new LinkedHashMap<>(); String header;
            // Names are lowercased so the "content-length" lookup matches any case; a repeated
            // header keeps its last value, and lines with no colon or a leading colon are skipped.
            while ((header = line(in)) != null && !header.isEmpty()) { int colon = header.indexOf(':'); if (colon > 0) headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT), header.substring(colon + 1).trim()); }
            // A missing or non-numeric length counts as 0, giving an empty body.
            int length = 0; try { length = Integer.parseInt(headers.getOrDefault("content-length", "0")); } catch (NumberFormatException ignored) {}
            if (length < 0 || length > MAX_BODY) { write(out, new Response(413, "text/plain", "Too large".getBytes(StandardCharsets.UTF_8))); return; }
            // readNBytes blocks until length bytes or end of stream; the query is cut off, so
            // "/a?x=1" reaches the handler as "/a".
            byte[] body = in.readNBytes(length); String path = parts[1]; int query = path.indexOf('?'); if (query >= 0) path = path.substring(0, query);
            Response response;
            try { response = handler.handle(parts[0].toUpperCase(Locale.ROOT), path, headers, body); if (response == null) response = new Response(404, "application/json", "{\"error\":\"Not found\"}".getBytes(StandardCharsets.UTF_8)); }
            catch (Exception error) { response = new Response(500, "application/json", new JSONObject().put("error", String.valueOf(error.getMessage())).toString().getBytes(StandardCharsets.UTF_8)); }
            write(out, response);
        } catch (Exception ignored) {}
    }

    private static void write(OutputStream out, Response response) throws IOException {
        // Connection: close matches the one-request-per-connection model; the reason phrase comes
        // from reason().
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(response.status).append(' ').append(reason(response.status)).append("\r\n")
            .append("Content-Type: ").append(response.type).append("\r\nContent-Length: ").append(response.body.length).append("\r\nConnection: close\r\n");
        for (Map.Entry<String, String> entry : response.headers.entrySet()) head.append(entry.getKey()).append(": ").append(entry.getValue()).append("\r\n");
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8)); out.write(response.body); out.flush();
    }

    private static String reason(int status) {
        switch (status) { case 200: return "OK"; case 400: return "Bad Request"; case 401: return "Unauthorized"; case 404: return "Not Found"; case 409: return "Conflict"; case 413: return "Payload Too Large"; case 429: return "Too Many Requests"; case 500: return "Internal Server Error"; default: return "Status"; }
    }
}
