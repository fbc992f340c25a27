/*
 * Finds UPnP media servers by multicasting one search and collecting replies until waitMs runs out
 * or cancel is called from another thread. scan returns one JSON object per distinct server,
 * holding the reply's source address and its LOCATION, SERVER, ST and USN headers.
 */
package local.tvmorph.tv;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** SSDP discovery of media servers: one M-SEARCH, then the replies gathered for a few seconds. */
final class LanSsdp {
    // The SSDP group and port; a setting, so tests and tries can point the search at a responder on this machine.
    static String address = System.getProperty("tvmorph.ssdp.address", "239.255.255.250");
    /**
     * The port is read once, when the class loads; later changes to the property are not seen, but
     * the static fields can be reassigned.
     */
    static int port = Integer.getInteger("tvmorph.ssdp.port", 1900);
    /**
     * Three seconds outlasts the MX: 2 in the request, which is the longest a responder may delay
     * its reply.
     */
    static int waitMs = 3000;
    /**
     * Volatile so a cancel from another thread is seen by the receive loop; nothing here clears
     * it.
     */
    volatile boolean cancelled;

    void cancel() { cancelled = true; }

    JSONArray scan() throws Exception {
        Map<String, JSONObject> found = new LinkedHashMap<>();
        String search = "M-SEARCH * HTTP/1.1\r\nHOST: " + address + ":" + port + "\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: urn:schemas-upnp-org:device:MediaServer:1\r\n\r\n";
        // Port 0 binds an ephemeral port, where the unicast replies to this search arrive.
        try (MulticastSocket socket = new MulticastSocket(new InetSocketAddress(0))) {
            // The 250 ms receive timeout makes the loop recheck the deadline and the cancel flag
            // at least four times a second.
            socket.setTimeToLive(2); socket.setSoTimeout(250);
            byte[] request = search.getBytes(StandardCharsets.US_ASCII);
            socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(address), port));
            long end = System.currentTimeMillis() + waitMs; byte[] buffer = new byte[8192];
            while (!cancelled && System.currentTimeMillis() < end) {
                DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                // A timeout only means no reply has arrived yet, and the loop goes on until the
                // deadline.
                try { socket.receive(reply); } catch (SocketTimeoutException tick) { continue; }
                JSONObject device = new JSONObject().put("address", reply.getAddress().getHostAddress());
                for (String line : new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8).split("\r?\n")) {
                    // Header names are matched case-insensitively, and the start line and lines
                    // with nothing before the colon are skipped.
                    int colon = line.indexOf(':'); if (colon <= 0) continue;
                    String name = line.substring(0, colon).trim().toUpperCase(Locale.ROOT);
                    if (name.equals("LOCATION") || name.equals("SERVER") || name.equals("ST") || name.equals("USN")) device.put(name.toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                }
                // Replies without LOCATION are dropped. Keying by USN, or by LOCATION when USN is
                // absent, gives a server that answers twice one entry: the later reply replaces
                // the earlier one at its first position.
                if (device.has("location")) found.put(device.optString("usn", device.getString("location")), device);
            }
        }
        JSONArray out = new JSONArray(); for (JSONObject device : found.values()) out.put(device); return out;
    }
}
