/*
 * Opens an Xtream client and returns it with its auth() response, preferring the playlist account
 * derived from the configuration.
 */
package local.tvmorph.tv;

import org.json.JSONObject;

final class IptvConnection {
    static final class Result {
        final Xtream client;
        final JSONObject auth;
        Result(Xtream client, JSONObject auth) {
            this.client = client;
            this.auth = auth;
        }
    }

    static Result open(JSONObject configuration) throws Exception {
        JSONObject playlist = XtreamCredentials.playlistAccount(configuration);
        if (playlist != null) {
            // Any failure building or authenticating the playlist client falls back to the plain
            // configuration; failures there propagate.
            try {
                Xtream client = new Xtream(playlist);
                return new Result(client, client.auth());
            } catch (Exception ignored) {
                // Fall back to the configuration as given.
            }
        }
        Xtream client = new Xtream(configuration);
        return new Result(client, client.auth());
    }
}
