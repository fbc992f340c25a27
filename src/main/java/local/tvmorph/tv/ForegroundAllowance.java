/*
 * Charges elapsed foreground time against a per-package allowance held in an external Store. focus
 * settles the previous package before tracking the new one.
 */
package local.tvmorph.tv;

final class ForegroundAllowance {
    interface Store { long read(String pkg); void write(String pkg, long remaining); }
    private final Store store; private String id = ""; private long at = -1L;
    ForegroundAllowance(Store store) { this.store = store; }
    void focus(String pkg, long now) { settle(now); id = pkg == null ? "" : pkg; at = now; }
    void settle(long now) {
        if (at >= 0 && !id.isEmpty()) {
            long remaining = store.read(id);
            // Only positive allowances are charged, clamped at 0. For example, 5000 left after
            // 2000 elapsed stores 3000.
            if (remaining > 0) store.write(id, Math.max(0, remaining - Math.max(0, now - at)));
        }
        at = now;
    }
    String current() { return id; }
}
