/*
 * Builds the candidate stream URLs for playback and sorts MediaPlayer error codes into categories.
 * For an Xtream live URL ending in a numeric id with .ts or .m3u8, a second candidate swaps that
 * extension.
 */
package local.tvmorph.tv;

import android.media.MediaPlayer;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class StreamFallback {
    static List<String> sources(String sourceUrl, boolean xtreamLiveOnly) {
        List<String> sources = new ArrayList<>();
        try {
            URI uri = new URI(sourceUrl);
            // URLs that are not http or https, or that have no host or have user info, give an
            // empty list, and so do syntax errors caught below.
            if (!Arrays.asList("http", "https").contains(uri.getScheme()) ||
                uri.getHost() == null || uri.getUserInfo() != null) return sources;
            sources.add(sourceUrl);
            String path = uri.getRawPath();
            // Matches paths such as "/live/user/pass/123.ts".
            if (xtreamLiveOnly && path != null &&
                path.matches("(?i).*/live/[^/]+/[^/]+/[0-9]{1,14}\\.(ts|m3u8)")) {
                int cut = sourceUrl.indexOf('?');
                int hash = sourceUrl.indexOf('#');
                // The query string is split off first; with no "?", a fragment is split off
                // instead, and otherwise the whole URL is kept.
                if (cut < 0) cut = hash >= 0 ? hash : sourceUrl.length();
                String head = sourceUrl.substring(0, cut);
                String tail = sourceUrl.substring(cut);
                int dot = head.lastIndexOf('.');
                String alternate = head.substring(0, dot) +
                    (head.substring(dot).equalsIgnoreCase(".ts") ? ".m3u8" : ".ts") + tail;
                sources.add(alternate);
            }
        } catch (Exception ignored) {}
        return sources;
    }

    static String category(int media, int detail) {
        // The detail code is checked before the media code, so a server-died error with an IO
        // detail counts as "network".
        if (detail == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) return "unsupported";
        if (detail == MediaPlayer.MEDIA_ERROR_MALFORMED) return "malformed";
        // -1001, -1002, -1003 and -1005 are connection-level media framework errors.
        if (detail == -1001 ||
            detail == -1002 ||
            detail == -1003 ||
            detail == MediaPlayer.MEDIA_ERROR_IO ||
            detail == -1005 ||
            detail == MediaPlayer.MEDIA_ERROR_TIMED_OUT) return "network";
        if (media == MediaPlayer.MEDIA_ERROR_SERVER_DIED) return "engine";
        return "unknown";
    }
}
