/*
 * Detects a quick double Back press while an armed target package is in the foreground, so the
 * shell can take over that press. arm sets the target, window reports the current foreground
 * package, and key decides per key event whether to consume it. The sentinel -10,000 for first
 * keeps any press from counting as the second of a pair.
 */
package local.tvmorph.tv;

import android.view.KeyEvent;

final class BackReturnPolicy {
    private static final long WINDOW_MS = 650L;
    private String target = "";
    private String foreground = "";
    private long first = -10_000L;
    private boolean consumeUp;

    void arm(String packageName) {
        target = packageName == null ? "" : packageName;
        foreground = "";
        first = -10_000L;
        consumeUp = false;
    }

    void disarm() {
        target = "";
        first = -10_000L;
    }

    void window(String packageName) {
        foreground = packageName == null ? "" : packageName;
        // Leaving the target drops any pending first press.
        if (!foreground.equals(target)) first = -10_000L;
    }

    /**
     * A second DOWN within 650 ms returns true and also swallows the matching UP; the target is
     * cleared, so this fires once per arm. Example: first press at 1000, second at 1500 gives 500
     * ≤ 650, so true; a second press at 1700 gives 700, which only restarts the window.
     */
    boolean key(boolean shellFocused, int action, int key, int repeat, long now) {
        if (key != KeyEvent.KEYCODE_BACK) return false;
        if (action == KeyEvent.ACTION_UP && consumeUp) {
            consumeUp = false;
            return true;
        }
        if (!shellFocused || target.isEmpty() || !target.equals(foreground)
                || action != KeyEvent.ACTION_DOWN || repeat != 0) return false;
        if (now - first >= 0L && now - first <= WINDOW_MS) {
            first = -10_000L;
            consumeUp = true;
            target = "";
            return true;
        }
        first = now;
        return false;
    }
}
