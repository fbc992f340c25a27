/*
 * Turns a held left or right D-pad key into an accelerating seek target in milliseconds. begin
 * jumps 10 s from the current position, clamped to 0 through duration minus 1000; advance then
 * moves the target continuously once the hold passes 350 ms. stale flags a hold whose last key
 * event is over 1.2 s old, and reset ends it.
 */
package local.tvmorph.tv;

import android.view.KeyEvent;

final class SeekHoldPolicy {
    private int key;
    private long last;
    private long eventAt;
    private long started;
    private double target;
    private long limit;

    boolean begin(int keyCode, boolean repeat, long now, long position, long duration) {
        // A repeat with no hold in progress is refused; holds begin only on a first press.
        if (key == 0 && repeat) return false;
        if (key == keyCode) { eventAt = now; return true; }
        key = keyCode; eventAt = now; last = now; started = now;
        limit = Math.max(0, duration - 1_000);
        target = Math.max(0, Math.min(limit, position + (keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -10_000 : 10_000)));
        return true;
    }

    long advance(long now) {
        if (key == 0) return Math.round(target);
        long dueAt = Math.max(last, started + 350);
        long elapsed = Math.max(0, Math.min(64, now - dueAt));
        long accelerationTime = Math.max(0, now - started - 350);
        // Example: 850 ms into a hold, speed is 30 + 500 × 0.02 = 40 ms of media per ms, capped at
        // 240; each step covers at most 64 ms.
        double velocity = Math.min(240, 30 + accelerationTime * .02);
        target = Math.max(0, Math.min(limit, target + (key == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1) * elapsed * velocity));
        last = now;
        return position();
    }

    boolean active() { return key != 0; }
    boolean held(long now) { return active() && now - started >= 350; }
    long position() { return Math.round(target); }
    boolean stale(long now) { return active() && now - eventAt > 1_200; }

    void reset() { key = 0; eventAt = 0; last = 0; started = 0; }
}
