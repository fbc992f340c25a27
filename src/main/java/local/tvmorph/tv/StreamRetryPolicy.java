package local.tvmorph.tv;

final class StreamRetryPolicy {
    /**
     * Outcomes returned by decide.
     */
    static final int FAIL = 0, RECONNECT = 1, ALTERNATE = 2;

    private int attempts;
    private int lastRetriedSource = -1;

    int decide(int source, boolean live, boolean xtream, int media, int detail) {
        String category = StreamFallback.category(media, detail);
        boolean networkFailure = "network".equals(category);
        // Only network failures are reconnected, at most twice and never twice for the same source;
        // Xtream streams reconnect only after a lost connection and otherwise switch transport.
        if (live && networkFailure && attempts < 2 && lastRetriedSource != source &&
            (detail == -1005 || !xtream)) {
            attempts++;
            lastRetriedSource = source;
            return RECONNECT;
        }
        // Non-live streams always fail; live Xtream streams that are not reconnected switch to the
        // alternate source.
        return live && xtream ? ALTERNATE : FAIL;
    }

    /**
     * Gives 1000 ms after the first reconnect and 2000 ms after the second; attempts never exceeds
     * 2.
     */
    int delayMillis() { return Math.min(2500, attempts * 1000); }

    void reset() {
        attempts = 0;
        lastRetriedSource = -1;
    }
}
