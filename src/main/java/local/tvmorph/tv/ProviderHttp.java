/*
 * Performs bounded HTTP GETs to an IPTV provider: `json` and `catalog` pick an overall deadline
 * and byte limit, and `exchange` follows redirects by hand, checks each target URL, rejects any
 * status but 200, and gives a size- and deadline-checked body stream to a reader. Redirect,
 * status, size, timeout and URL errors all reach callers as IOException with a short message.
 */
package local.tvmorph.tv;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class ProviderHttp {
    /**
     * Byte cap for `json` responses: 24 << 20 = 25,165,824 bytes (24 MiB), counted after gzip
     * decoding.
     */
    static final int LIMIT = 24 << 20;

    /**
     * Receives the bounded stream, which is closed as soon as `read` returns, so the result must
     * not keep the stream for later use.
     */
    interface Body<T> { T read(InputStream stream) throws IOException; }

    static Object json(String url, String agent) throws IOException {
        return json(url, agent, "application/json");
    }

    static Object json(String url, String agent, String accept) throws IOException {
        // Gives the whole exchange, redirects included, 45 seconds, and loads the full body into
        // memory before parsing.
        return exchange(url, agent, accept, 45, LIMIT, input -> {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192]; int read;
            while ((read = input.read(chunk)) != -1) buffer.write(chunk, 0, read);
            try {
                Object value = new JSONTokener(buffer.toString("UTF-8")).nextValue();
                // Bare scalars such as a quoted string or a number are rejected along with parse
                // errors, so callers only ever get a JSONObject or a JSONArray.
                if (value instanceof JSONObject || value instanceof JSONArray) return value;
            } catch (JSONException ignored) {}
            throw new IOException("Provider returned invalid JSON.");
        });
    }

    static <T> T catalog(String url, String agent, Body<T> body) throws IOException {
        return catalog(url, agent, "application/json", body);
    }

    static <T> T catalog(String url, String agent, String accept, Body<T> body)
            throws IOException {
        // Catalogs get a longer 180-second deadline and a 512 MiB cap, and the caller's reader can
        // stream the body rather than buffer it.
        return exchange(url, agent, accept, 180, 512L << 20, body);
    }

    private static <T> T exchange(String url, String agent, String accept, int seconds,
                                  long limit, Body<T> body) throws IOException {
        // One deadline covers every redirect hop and every body read, so the time limit applies to
        // the whole request.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        try {
            URI uri = new URI(url);
            // Allows at most six requests, which means the original URL plus up to five redirects;
            // a redirect at the sixth request fails.
            for (int i = 0; i <= 5; i++) {
                List<String> schemes = Arrays.asList("http", "https");
                // Checked on the starting URL and again on each redirect target: only http or
                // https with a host, with no user info and no fragment.
                if (!schemes.contains(uri.getScheme()) || uri.getHost() == null ||
                    uri.getUserInfo() != null || uri.getFragment() != null)
                    throw new IOException("Invalid provider redirect.");
                if (System.nanoTime() >= deadline) throw new SocketTimeoutException();
                HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
                try {
                    // Clamped to at least 1 ms because HttpURLConnection treats a timeout of 0 as
                    // no timeout at all.
                    int remaining = Math.max(1, (int) TimeUnit.NANOSECONDS.toMillis(
                        deadline - System.nanoTime()));
                    connection.setConnectTimeout(Math.min(8000, remaining));
                    connection.setReadTimeout(Math.min(12000, remaining));
                    // Redirects are handled by the loop so that each target passes the URL checks
                    // and the HTTPS downgrade check.
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestProperty("User-Agent", agent);
                    connection.setRequestProperty("Accept", accept);
                    connection.setRequestProperty("Accept-Encoding", "gzip");
                    int code = connection.getResponseCode();
                    if (Arrays.asList(301, 302, 303, 307, 308).contains(code)) {
                        String location = connection.getHeaderField("Location");
                        if (location == null || i == 5)
                            throw new IOException("Provider redirect limit or missing destination.");
                        // Relative Location values resolve against the current URL; moving from
                        // http to https is allowed, but moving from https to http is not.
                        URI next = uri.resolve(location);
                        if ("https".equals(uri.getScheme()) &&
                            !"https".equals(next.getScheme()))
                            throw new IOException("Provider redirected HTTPS to an insecure URL.");
                        uri = next;
                        continue;
                    }
                    if (code != 200) throw new IOException("IPTV provider HTTP " + code + ".");
                    // The wrapping stream enforces the overall deadline and size limit on every read.
                    try (InputStream source = connection.getInputStream();
                         InputStream stream = "gzip".equalsIgnoreCase(connection.getContentEncoding()) ?
                            new GZIPInputStream(source) : source; InputStream bounded =
                            new FilterInputStream(stream) {
                                // Decoded bytes delivered so far; the end-of-stream value -1 never
                                // adds to it.
                                long count;
                                private void guard() throws IOException {
                                    long ms = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
                                    if (ms <= 0) throw new SocketTimeoutException();
                                    // Before each read, fails once the deadline has passed and
                                    // caps the read timeout at the time left.
                                    connection.setReadTimeout((int) Math.min(12000, ms));
                                }
                                private int checked(int read) throws IOException {
                                    if (read > 0) count += read;
                                    // Checked after the read, so the read that crosses the limit
                                    // throws instead of returning its bytes; with LIMIT, reaching
                                    // 25,165,825 bytes fails.
                                    if (count > limit) throw new IOException("Provider response too large.");
                                    if (System.nanoTime() >= deadline) throw new SocketTimeoutException();
                                    return read;
                                }
                                @Override public int read() throws IOException {
                                    // A single-byte read counts as 1, or as 0 at end of stream.
                                    guard(); int value=in.read(); checked(value<0?0:1); return value;
                                }
                                @Override public int read(byte[] b, int o, int l) throws IOException {
                                    guard(); return checked(in.read(b,o,l));
                                }
                            }) {
                        return body.read(bounded);
                    }
                } finally {
                    // Runs after every attempt, including redirect hops, before the loop moves on.
                    connection.disconnect();
                }
            }
            throw new IOException("Provider redirect limit.");
        } catch (SocketTimeoutException timeout) {
            // Also catches the SocketTimeoutException that the deadline checks and the body reader
            // raise, and reports them all as one timeout message.
            throw new IOException("IPTV provider request timed out.");
        } catch (URISyntaxException invalid) {
            throw new IOException("Invalid provider URL.");
        }
    }
}
