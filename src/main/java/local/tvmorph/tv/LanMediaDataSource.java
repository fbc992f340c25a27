/*
 * Media3 DataSource that reads one LAN URL over HttpURLConnection. open checks that the URL's
 * origin equals root, opens it through LanHttpClient, adds saved Authorization and a Range header,
 * and works out how many bytes remain. read counts those down, and close releases the stream and
 * connection. Calls follow the usual open, read…, close order, and close also cleans up when open
 * fails.
 */
package local.tvmorph.tv;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/** Media3 source for LAN items: pinned local address, no redirects, only inside its root, with the root's saved credentials. */
final class LanMediaDataSource extends BaseDataSource {
    /**
     * Every URL's origin is compared with root, which also selects the saved credentials.
     */
    private final Context context; private final String root;
    private Uri uri; private HttpURLConnection connection; private InputStream input; private long remaining;

    /**
     * super(true) marks the transfers as network transfers for listeners.
     */
    LanMediaDataSource(Context context, String root) { super(true); this.context = context; this.root = root; }

    @Override public long open(DataSpec spec) throws IOException {
        transferInitializing(spec);
        String value = spec.uri.toString();
        try {
            // Non-IO failures are wrapped so Media3 always sees an IOException.
            if (!LanPolicy.origin(LanPolicy.validate(value)).equals(root)) throw new IOException("Outside the network source.");
            LanHttpClient.Target target = LanHttpClient.open(value); connection = target.connection;
        } catch (IOException error) { throw error; } catch (Exception error) { throw new IOException(error.getMessage(), error); }
        connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(8000); connection.setReadTimeout(15000);
        // Host carries the URI's authority, including any port.
        connection.setRequestProperty("Host", spec.uri.getEncodedAuthority()); connection.setRequestProperty("User-Agent", "MorphTV LocalNetwork/1");
        String authorization = LanVault.auth(context, root); if (!authorization.isEmpty()) connection.setRequestProperty("Authorization", authorization);
        // Position 1000 with length 500 sends "bytes=1000-1499"; with an unset length it sends
        // "bytes=1000-".
        if (spec.position > 0 || spec.length != C.LENGTH_UNSET) connection.setRequestProperty("Range", "bytes=" + spec.position + "-" + (spec.length == C.LENGTH_UNSET ? "" : String.valueOf(spec.position + spec.length - 1)));
        int status = connection.getResponseCode();
        // close() runs before throwing so the connection is not left open.
        if (status != 200 && status != 206) { close(); throw new IOException("Local device HTTP " + status + "."); }
        input = connection.getInputStream(); uri = spec.uri;
        // A server that ignores Range sends the whole file: skip to the position.
        if (status == 200 && spec.position > 0 && input.skip(spec.position) < spec.position) { close(); throw new IOException("Position past the end."); }
        long length = connection.getContentLengthLong();
        // A requested length wins; otherwise a 200 of 10000 bytes read from position 4000 leaves
        // 6000, while a 206 length already covers only the range.
        remaining = spec.length != C.LENGTH_UNSET ? spec.length : length < 0 ? C.LENGTH_UNSET : status == 200 ? length - spec.position : length;
        transferStarted(spec);
        return remaining;
    }

    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) return 0;
        if (remaining == 0) return C.RESULT_END_OF_INPUT;
        // Reads are capped at what remains, so a known length is never overrun.
        int read = input.read(buffer, offset, remaining == C.LENGTH_UNSET ? length : (int) Math.min(length, remaining));
        if (read < 0) return C.RESULT_END_OF_INPUT;
        if (remaining != C.LENGTH_UNSET) remaining -= read;
        bytesTransferred(read); return read;
    }

    @Override public Uri getUri() { return uri; }

    @Override public void close() throws IOException {
        // opened is true once open has set uri, and only then is transferEnded reported.
        boolean opened = uri != null; uri = null;
        try { if (input != null) input.close(); } finally { input = null; if (connection != null) connection.disconnect(); connection = null; if (opened) transferEnded(); }
    }
}
