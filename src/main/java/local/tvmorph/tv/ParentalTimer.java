/*
 * Counts down per-app time allowances and opens TimeUpActivity when one runs out. Limits live in a
 * private preferences file under "budget:" plus the app id: a missing key (read as -1) means no
 * limit, 0 means time is up, and a positive value is the milliseconds left. Each entry point calls
 * settle before changing focus, so the ForegroundAllowance object is brought up to date before the
 * focused app changes. schedule then runs a one-second poll on the main thread while a limited app
 * has focus. All state is static and shared by these calls: the application context, the id of the
 * internal screen, and the flag that marks a pending poll.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.widget.EditText;

import org.json.JSONObject;

/**
 * Countdowns for internal and external foreground apps. Only the remaining allowance per app is
 * persisted.
 */
final class ParentalTimer {
    /**
     * Posts the poll on the main looper, so the poll callback always runs on the main thread.
     */
    private static final Handler h = new Handler(Looper.getMainLooper());
    /**
     * Stays null until set, enter, window or stop runs. While it is null, the Store reads -1 (no
     * limit), drops writes, and schedule does nothing.
     */
    private static Context app;
    /**
     * Holds the id of an in-app screen that was entered through enter. While it is non-empty,
     * window ignores this package's own id, so the internal screen keeps the focus.
     */
    private static String internal = "";
    /**
     * True while one poll is pending, so repeated calls to schedule never stack several callbacks.
     */
    private static boolean queued;
    /**
     * The Store reads and writes the same "budget:" keys as remaining and set, so the allowance
     * object shares the persisted values.
     */
    private static final ForegroundAllowance clock = new ForegroundAllowance(new ForegroundAllowance.Store() {
        @Override public long read(String packageName) { return app == null ? -1L : remaining(app, packageName); }
        @Override public void write(String packageName, long remainingMs) {
            if (app != null) prefs(app).edit().putLong("budget:" + packageName, remainingMs).apply();
        }
    });

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("tvmorph-parental-time", Context.MODE_PRIVATE);
    }

    /**
     * Returns -1 when the app has no limit. For example, after set(c, id, 15) it returns 900000
     * until time is charged.
     */
    static long remaining(Context c, String id) {
        return prefs(c).getLong("budget:" + id, -1L);
    }

    /**
     * Scans every key by prefix and stops at the first one found, so it returns false on an empty
     * file.
     */
    static boolean any(Context c) {
        for (String k : prefs(c).getAll().keySet()) if (k.startsWith("budget:")) return true;
        return false;
    }

    /**
     * Clears the whole preferences file, drops focus, and forgets the internal screen. The
     * application context stays set.
     */
    static void clear(Context c) { prefs(c).edit().clear().apply(); clock.focus("", SystemClock.elapsedRealtime()); internal = ""; HomeOverrideService.refresh(); }

    private static String t(Context c, String ar, String en) { return FamilyText.t(c, ar, en); }

    /**
     * settle runs before the edit, so pending time is settled before the new value replaces it.
     */
    static void set(Context c, String id, int minutes) {
        app = c.getApplicationContext(); settle();
        SharedPreferences.Editor edit = prefs(c).edit();
        // Zero or negative minutes remove the limit. The multiplication is done in long, so 1440
        // minutes gives 86400000 ms without int overflow.
        if (minutes <= 0) edit.remove("budget:" + id); else edit.putLong("budget:" + id, minutes * 60000L);
        edit.apply();
        HomeOverrideService.refresh(); schedule();
    }

    static void enter(Context c, String id) {
        app = c.getApplicationContext(); settle(); internal = id; clock.focus(id, SystemClock.elapsedRealtime());
        // An allowance that is already spent opens the time-up screen and clears the focus at
        // once, instead of starting a poll.
        if (remaining(app, id) == 0L) { TimeUpActivity.open(app, id); clock.focus("", SystemClock.elapsedRealtime()); internal = ""; }
        else schedule();
    }

    /**
     * Acts only when the id matches the current internal screen, so a leave call from another
     * screen is ignored.
     */
    static void leave(String id) { if (internal.equals(id)) { settle(); internal = ""; clock.focus("", SystemClock.elapsedRealtime()); } }

    static void window(Context c, String id) {
        // A null or empty id, and the literal text "null", are ignored.
        if (id == null || id.isEmpty() || id.equals("null")) return;
        // The context is stored even when the call returns early. This package's own id is skipped
        // while an internal screen is active, so that screen keeps being the one charged.
        app = c.getApplicationContext(); if (id.equals(c.getPackageName()) && !internal.isEmpty()) return;
        settle(); clock.focus(id, SystemClock.elapsedRealtime()); schedule();
    }

    /**
     * Charges the time used so far and clears all focus. A pending poll then finds no focused app
     * and stops.
     */
    static void sleep() { settle(); clock.focus("", SystemClock.elapsedRealtime()); internal = ""; }

    static String current() { return clock.current(); }

    static JSONObject status(Context c) throws Exception {
        settle();
        String id = clock.current(), name;
        // Falls back to the raw id when the package lookup fails, which includes the empty id when
        // nothing has focus.
        try { name = c.getPackageManager().getApplicationLabel(c.getPackageManager().getApplicationInfo(id, 0)).toString(); } catch (Exception e) { name = id; }
        return new JSONObject().put("id", id).put("name", name).put("remainingMs", remaining(c, id)).put("serviceEnabled", HomeOverrideService.granted(c)).put("serviceRunning", HomeOverrideService.running());
    }

    static boolean stop(Context c, String id) {
        // Forces the allowance to 0 and returns whatever TimeUpActivity.open reports.
        app = c.getApplicationContext(); settle(); prefs(c).edit().putLong("budget:" + id, 0L).apply(); HomeOverrideService.refresh(); return TimeUpActivity.open(c, id);
    }

    private static void settle() { clock.settle(SystemClock.elapsedRealtime()); }

    private static void schedule() {
        // There is nothing to poll without a context, without a focused app, or when the focused
        // app has no limit (-1).
        if (queued || app == null || clock.current().isEmpty() || remaining(app, clock.current()) < 0) return;
        queued = true;
        h.postDelayed(() -> {
            // The flag is cleared before the next schedule call can run. When the focused app
            // reaches 0, focus is dropped before TimeUpActivity opens. Otherwise the poll re-arms
            // every second until focus clears or the limit is removed.
            queued = false; settle();
            if (app != null && !clock.current().isEmpty() && remaining(app, clock.current()) == 0L) {
                String finished = clock.current(); clock.focus("", SystemClock.elapsedRealtime()); internal = ""; TimeUpActivity.open(app, finished);
            } else schedule();
        }, 1000L);
    }

    private static boolean builtIn(String id) {
        return id.equals("local.tvmorph.tv.play") || id.equals("local.tvmorph.tv.radio");
    }

    /** Returns true when the app may start. Built-ins skip the navigation service check. */
    static boolean allow(Activity a, String id) {
        long remaining = remaining(a, id);
        // A spent allowance blocks the launch and shows the time-up screen.
        if (remaining == 0) { TimeUpActivity.open(a, id); return false; }
        // A positive limit on an external app needs the navigation service, so without it the
        // launch is blocked and the permission dialog is shown. Apps with no limit always start.
        if (remaining > 0 && !builtIn(id) && !HomeOverrideService.granted(a)) { permission(a); return false; }
        return true;
    }

    private static void permission(Activity a) {
        new AlertDialog.Builder(a).setTitle(t(a, "الرقابة الأبوية", "Parental controls"))
            .setMessage(t(a, "توقيت التطبيقات الخارجية يحتاج خدمة التنقل في Morph TV. فعّلها يدويًا من إعدادات التلفزيون ← تسهيلات الاستخدام. الخدمة تتابع اسم التطبيق الظاهر فقط لحساب وقت استخدامه، ولا تقرأ محتوى الشاشة. الوقت رصيد محفوظ لا يتجدد يوميًا تلقائيًا.", "Time limits for external apps require the Morph TV navigation service. Enable it manually in TV Settings → Accessibility. The service observes the foreground app package name to count use, without reading screen contents. Time is a saved allowance, not an automatic daily reset."))
            .setPositiveButton(t(a, "فتح تسهيلات الاستخدام", "Open Accessibility settings"), (d, w) -> {
                // If no activity handles the accessibility settings action, the exception is
                // swallowed and the dialog simply closes.
                try { a.startActivity(new Intent("android.settings.ACCESSIBILITY_SETTINGS")); } catch (Exception ignored) {}
            }).setNegativeButton(t(a, "رجوع", "Back"), null).show();
    }

    static void configure(Activity a, String id) {
        // Indexes 0 to 3 map onto the minutes table in the click handler, and index 4 opens the
        // custom entry dialog.
        String[] options = {t(a, "بدون حد زمني", "No time limit"), t(a, "١٥ دقيقة", "15 minutes"), t(a, "٣٠ دقيقة", "30 minutes"), t(a, "٦٠ دقيقة", "60 minutes"), t(a, "دقائق مخصّصة", "Custom minutes")};
        new AlertDialog.Builder(a).setTitle(t(a, "وقت التطبيقات المسموح", "App time allowances"))
            .setItems(options, (d, which) -> {
                if (which < 4) {
                    // Index 0 maps to 0 minutes, which removes the limit through set.
                    int[] minutes = {0, 15, 30, 60}; set(a, id, minutes[which]);
                    if (minutes[which] > 0 && !builtIn(id) && !HomeOverrideService.granted(a)) permission(a);
                } else {
                    EditText input = new EditText(a); input.setSingleLine(true); input.setInputType(InputType.TYPE_CLASS_NUMBER);
                    input.setHint(t(a, "دقائق من ١ إلى ١٤٤٠", "Minutes (1–1440)"));
                    AlertDialog custom = new AlertDialog.Builder(a).setTitle(options[4]).setView(input)
                        .setPositiveButton(t(a, "حفظ", "Save"), null)
                        .setNegativeButton(t(a, "إلغاء", "Cancel"), null).create();
                    // The positive button's listener is replaced once the dialog is shown, so
                    // invalid input keeps the dialog open instead of dismissing it.
                    custom.setOnShowListener(shown -> custom.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                        // Text that is not a number, or is too large for an int, leaves minutes at
                        // 0, which the range check rejects.
                        int minutes = 0; try { minutes = Integer.parseInt(input.getText().toString()); } catch (Exception ignored) {}
                        if (minutes < 1 || minutes > 1440) { input.setError(t(a, "اكتب رقمًا من ١ إلى ١٤٤٠.", "Enter a number from 1 to 1440.")); return; }
                        set(a, id, minutes); custom.dismiss();
                        if (!builtIn(id) && !HomeOverrideService.granted(a)) permission(a);
                    })); custom.show();
                }
            }).setNegativeButton(t(a, "رجوع", "Back"), null).show();
    }
}
