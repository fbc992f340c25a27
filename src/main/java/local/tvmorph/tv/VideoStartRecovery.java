/*
 * Counts how long observe keeps seeing playback advance past one second; each unbroken 8-second
 * streak escalates once, first to QUALITY, then ENGINE, then only NONE; reset re-arms both steps
 * and skipQuality spends QUALITY.
 */
package local.tvmorph.tv;

final class VideoStartRecovery {
    static final int NONE = 0, QUALITY = 1, ENGINE = 2;
    private long since = -1, lastPosition = -1;
    private boolean quality, engine;
    void reset() { since = lastPosition = -1; quality = engine = false; }
    void skipQuality() { quality = true; since = -1; }
    int observe(long now, boolean playWhenReady, boolean hasCandidate, boolean buffering, long position) {
        // Any failed check, or a position not above the previous call's, restarts the streak.
        if (!playWhenReady || !hasCandidate || buffering || position < 1000 || (lastPosition >= 0 && position <= lastPosition)) {
            since = -1; lastPosition = position; return NONE;
        }
        lastPosition = position;
        if (since < 0) { since = now; return NONE; }
        if (now - since < 8_000) return NONE;
        since = now;
        if (!quality) { quality = true; return QUALITY; }
        if (!engine) { engine = true; return ENGINE; }
        return NONE;
    }
}
