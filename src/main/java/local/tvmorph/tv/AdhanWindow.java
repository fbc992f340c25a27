package local.tvmorph.tv;

/**
 * With previous 1000 and now 2000, a due time of 1500 matches but 1000 does not.
 */
final class AdhanWindow {
    // True when the scheduled time falls in (previous, now] and neither the tick gap nor the delay since it reaches 90 seconds.
    static boolean due(long due, long previous, long now, boolean running) {
        return running && now > previous && now - previous < 90_000L && due > previous && due <= now && now - due < 90_000L;
    }
}
