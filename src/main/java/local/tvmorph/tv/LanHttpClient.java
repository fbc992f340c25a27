/*
 * Sends small HTTP requests to devices on the local network. open validates the URL with
 * LanPolicy, resolves the host and requires every resolved address to be local. It then connects
 * to the first address by IP, keeping the original host name for the Host header, the TLS server
 * name and the certificate check, so the name cannot resolve differently between check and
 * connect. request runs that connection with time and size limits and records it in active, weakly
 * keyed by Context, so cancel can disconnect every in-flight request of one Context. request
 * always removes and disconnects its connection in finally.
 */
package local.tvmorph.tv;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

final class LanHttpClient {
    /**
     * Cap on non-range response bodies: 1 MiB, 1,048,576 bytes.
     */
    static final int LIMIT = 1024 * 1024;
    static final class Target {
        /**
         * uri is the original, unpinned address; ip is the text of the address actually connected
         * to.
         */
        final URI uri; final String ip; final HttpURLConnection connection;
        Target(URI uri, String ip, HttpURLConnection connection){this.uri=uri;this.ip=ip;this.connection=connection;}
    }
    /**
     * The weak keys let a Context drop out once it is unreachable; compound updates synchronize on
     * the map itself.
     */
    static final Map<Context, Set<HttpURLConnection>> active =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Removes the Context's set before disconnecting its connections, so their request finally
     * blocks find no set to update.
     */
    static void cancel(Context context) {
        synchronized (active) {
            Set<HttpURLConnection> connections = active.remove(context);
            if (connections != null) for (HttpURLConnection connection : connections)
                connection.disconnect();
        }
    }

    static Target open(String value) throws Exception {
        URI uri = LanPolicy.validate(value);
        InetAddress[] resolved = InetAddress.getAllByName(uri.getHost());
        for (InetAddress address : resolved)
            if (!LanPolicy.local(address)) throw new IOException("Device address changed outside local network.");
        InetAddress address = resolved[0];
        String peer = uri.getHost(), ip = address.getHostAddress();
        URI pinned = new URI(uri.getScheme() + "://" + (ip.contains(":") ? "[" + ip + "]" : ip)
                + (uri.getPort() < 0 ? "" : ":" + uri.getPort())
                + (uri.getRawPath()==null||uri.getRawPath().isEmpty() ? "/" : uri.getRawPath())
                + (uri.getRawQuery()==null ? "" : "?" + uri.getRawQuery()));
        HttpURLConnection connection = (HttpURLConnection) pinned.toURL().openConnection();
        if (connection instanceof HttpsURLConnection) {
            SSLSocketFactory base = (SSLSocketFactory) SSLSocketFactory.getDefault();
            // Connect to the resolved address while keeping the original host for SNI and verification.
            ((HttpsURLConnection) connection).setSSLSocketFactory(new SSLSocketFactory() {
                public Socket createSocket(Socket socket, String host, int port, boolean close) throws IOException {
                    return base.createSocket(socket, peer, port, close);
                }
                public Socket createSocket(String host, int port) throws IOException {
                    return base.createSocket(new Socket(address, port), peer, port, true);
                }
                public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException {
                    Socket socket = new Socket();
                    socket.bind(new InetSocketAddress(local, localPort));
                    socket.connect(new InetSocketAddress(address, port), 4000);
                    return base.createSocket(socket, peer, port, true);
                }
                public Socket createSocket(InetAddress host, int port) throws IOException {
                    return createSocket(peer, port);
                }
                public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException {
                    return createSocket(peer, port, local, localPort);
                }
                public String[] getDefaultCipherSuites() { return base.getDefaultCipherSuites(); }
                public String[] getSupportedCipherSuites() { return base.getSupportedCipherSuites(); }
            });
            HostnameVerifier delegate = HttpsURLConnection.getDefaultHostnameVerifier();
            ((HttpsURLConnection) connection).setHostnameVerifier((host, session) -> delegate.verify(peer, session));
        }
        return new Target(uri, ip, connection);
    }

    static class Reply { byte[] bytes; String type; String host; Reply(byte[]b,String t,String h){bytes=b;type=t;host=h;} }

    static Reply request(Context context, String url, String method, String body, String action, boolean rangeOnly) throws Exception {
        Target target = open(url);
        URI uri = target.uri; String ip = target.ip;
        HttpURLConnection c = target.connection;
        synchronized (active) {
            active.computeIfAbsent(context, ignored -> new HashSet<>()).add(c);
        }
        try {
            // An overall 10 s deadline is checked after each read, on top of the 4 s connect
            // timeout and 6 s per-read timeout.
            long end = System.nanoTime() + 10_000_000_000L;
            c.setConnectTimeout(4000); c.setReadTimeout(6000); c.setInstanceFollowRedirects(false);
            // The Host header carries the original authority, e.g. "receiver.local:8080", because
            // the URL holds the IP.
            c.setRequestProperty("Host", uri.getRawAuthority());
            c.setRequestProperty("User-Agent", "MorphTV LocalNetwork/1");
            // Credentials come from LanVault for the URL's origin; an empty string means no header
            // is sent.
            String authorization = LanVault.auth(context, LanPolicy.origin(uri));
            if (!authorization.isEmpty())
                c.setRequestProperty("Authorization", authorization);
            if (rangeOnly) c.setRequestProperty("Range", "bytes=0-1023");
            c.setRequestMethod(method);
            if (method.equals("POST")) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                c.setRequestProperty("SOAPAction", action);
                byte[] input = body.getBytes("UTF-8");
                // The body size is checked before the output stream is opened, so an oversized
                // body is never sent.
                if (input.length > 64 * 1024) throw new IOException("Request too large.");
                c.getOutputStream().write(input);
            }
            int status = c.getResponseCode();
            // Any non-2xx status fails, including 3xx, since redirects are disabled.
            if (status < 200 || status > 299) throw new IOException(status == 401 || status == 403
                    ? "Receiver authentication/access denied (HTTP " + status + ")."
                    : "Local device HTTP " + status + ". Redirects are not followed.");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = c.getInputStream()) {
                byte[]buffer=new byte[8192]; int length;
                while ((length=input.read(buffer))!=-1) {
                    if (System.nanoTime() > end) throw new SocketTimeoutException();
                    if (rangeOnly) {
                        // Even if the device ignores Range and sends the full body, at most 1024
                        // bytes are kept: a first 8192-byte read writes 1024, and the loop breaks.
                        output.write(buffer, 0, Math.min(length, 1024 - output.size()));
                        if (output.size() >= 1024) break;
                    } else {
                        // For example, 1,045,000 buffered bytes plus an 8,192-byte read make
                        // 1,053,192, which exceeds 1,048,576, so it throws instead of writing a
                        // partial chunk.
                        if (output.size() + length > LIMIT) throw new IOException("Device response exceeds 1 MiB.");
                        output.write(buffer, 0, length);
                    }
                    // Interruption is checked after each chunk, so a cancelled thread stops at the
                    // next read.
                    if (Thread.currentThread().isInterrupted()) throw new IOException("Cancelled.");
                }
            }
            // The host field is the pinned IP, not the name; a missing content type becomes "".
            return new Reply(output.toByteArray(), c.getContentType()==null?"":c.getContentType(), ip);
        } catch (SocketTimeoutException e) {
            // Both socket timeouts and the overall deadline, thrown as SocketTimeoutException in
            // the loop, end here with one message.
            throw new IOException("Local device timed out. Check power, network and streaming limits.");
        } finally {
            // Removes only this connection and drops the Context's entry once its set is empty; a
            // set already taken by cancel is simply absent.
            synchronized (active) {
                Set<HttpURLConnection> connections = active.get(context);
                if (connections != null) {
                    connections.remove(c);
                    if (connections.isEmpty()) active.remove(context);
                }
            }
            c.disconnect();
        }
    }
}
