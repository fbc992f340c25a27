package local.tvmorph.tv;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.util.Locale;

/** Local-network-only rule for LAN media: http or https to a host that resolves to local addresses alone. */
final class LanPolicy {
    static URI validate(String value) throws Exception {
        URI uri;
        // Null input becomes the empty string, and any parse failure is reported as one
        // IOException with a fixed message.
        try { uri = new URI(value == null ? "" : value.trim()); } catch (Exception error) { throw new IOException("Invalid address."); }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https")) throw new IOException("Only http and https addresses are allowed.");
        if (uri.getHost() == null || uri.getHost().isEmpty()) throw new IOException("The address needs a host.");
        if (uri.getRawUserInfo() != null) throw new IOException("Put the user name and password in the credential fields, not in the address.");
        InetAddress[] resolved;
        // Resolution happens here, before any connection, so a name is judged by every address it
        // maps to.
        try { resolved = InetAddress.getAllByName(uri.getHost()); } catch (Exception error) { throw new IOException("The device name could not be resolved on the local network."); }
        for (InetAddress address : resolved) if (!local(address)) throw new IOException("Only devices on the local network are allowed.");
        return uri;
    }

    static String origin(URI uri) {
        // An IPv6 host without brackets gets them, which keeps the port separator unambiguous.
        String host = uri.getHost(); if (host.contains(":") && !host.startsWith("[")) host = "[" + host + "]";
        return uri.getScheme().toLowerCase(Locale.ROOT) + "://" + host.toLowerCase(Locale.ROOT) + (uri.getPort() < 0 ? "" : ":" + uri.getPort());
    }

    /** Site-local, link-local, unique-local IPv6 (fc00::/7), or loopback, which is the device itself. */
    static boolean local(InetAddress address) {
        if (address.isSiteLocalAddress() || address.isLinkLocalAddress() || address.isLoopbackAddress()) return true;
        return address instanceof Inet6Address && (address.getAddress()[0] & 0xfe) == 0xfc;
    }

    private LanPolicy() {}
}
