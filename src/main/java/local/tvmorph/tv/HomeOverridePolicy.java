/*
 * Decides whether to relaunch this app when the system default home activity is in the foreground.
 * Launches must be at least 1800 apart, and more than four within one 10,000 window sets paused;
 * settled resets that count.
 */
package local.tvmorph.tv;

final class HomeOverridePolicy {
    boolean paused;
    private long last = -10_000L;
    private long window = -10_000L;
    private int launches;

    void settled() { window = -10_000L; launches = 0; }

    boolean shouldLaunch(boolean armed, String selfPackage, String foregroundPackage,
                         String foregroundComponent, String defaultPackage,
                         String defaultComponent, long now) {
        if (!armed || paused || foregroundPackage == null || foregroundComponent == null
                || foregroundPackage.equals(selfPackage) || !foregroundPackage.equals(defaultPackage)) return false;
        String foreground = foregroundComponent.startsWith(".")
                ? foregroundPackage + foregroundComponent : foregroundComponent;
        String home = defaultComponent != null && defaultComponent.startsWith(".")
                ? defaultPackage + defaultComponent : defaultComponent;
        if (!foreground.equals(home) || now - last < 1_800L) return false;
        if (now - window > 10_000L) { window = now; launches = 0; }
        // Starting at now 20000, launches at 20000, 22000, 24000 and 26000 pass. At 28000 the
        // count reaches 5, so paused is set; settled does not clear it.
        if (++launches > 4) { paused = true; return false; }
        last = now;
        return true;
    }
}
