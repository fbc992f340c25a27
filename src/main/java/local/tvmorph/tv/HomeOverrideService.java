/*
 * Accessibility service that reacts only to window-state changes and key events. Each window
 * change whose package and class resolve to a declared activity becomes the foreground record.
 * That window goes to ParentalTimer and BackReturnPolicy, and HomeOverridePolicy decides whether
 * TvActivity comes back over the default Home. Keys go to BackReturnPolicy only while
 * returnExternal is set, and a consumed key-down also brings TvActivity forward. State is static
 * so activities can call refresh, settled and externalOpened; refresh must follow preference
 * changes, because the flags are copied from preferences only there.
 */
package local.tvmorph.tv;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

/**
 * "Morph TV · Home navigation": watches which app and activity are in front (never the screen's contents) to bring
 * Morph TV back over the system Home, to count app time allowances, and to return on a double Back; it filters only Back.
 */
public class HomeOverrideService extends AccessibilityService {
    /**
     * Set in onServiceConnected and cleared in onDestroy; while it is null, refresh does nothing
     * and running() reports false.
     */
    private static volatile HomeOverrideService instance;
    private static final HomeOverridePolicy policy = new HomeOverridePolicy();
    private static final BackReturnPolicy back = new BackReturnPolicy();
    /**
     * Copies of the preferences taken in refresh; they stay stale until refresh runs again.
     */
    private static volatile boolean overrideHome, returnExternal;
    // The window in front is an activity of its app, not a dialog, menu or keyboard over it.
    private static volatile boolean shellFocused;
    /**
     * Empty until the first activity window arrives; diagnostics show "-" for that case.
     */
    private static volatile String foregroundPackage = "", foregroundComponent = "";

    static boolean running() { return instance != null; }

    /**
     * The setting is a colon-separated list of flattened component names; a null setting is
     * treated as empty.
     */
    private static String enabled(Context context) { String value = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES); return value == null ? "" : value; }

    static boolean granted(Context context) {
        ComponentName self = new ComponentName(context, HomeOverrideService.class);
        // Entries are parsed into ComponentName before comparing, so short and full class forms
        // both match; an entry that cannot be parsed gives null and never matches.
        for (String name : enabled(context).split(":")) { ComponentName value = ComponentName.unflattenFromString(name); if (self.equals(value)) return true; }
        return false;
    }

    static boolean projectivyEnabled(Context context) { return enabled(context).contains("com.spocky.projengmenu"); }

    /** The default HOME activity, or null while the system would still ask which one. */
    static ComponentName home(Context context) {
        ResolveInfo info = context.getPackageManager().resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY);
        if (info == null || info.activityInfo == null || info.activityInfo.packageName.equals("android")) return null;
        return new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
    }

    static void refresh() {
        HomeOverrideService service = instance; if (service == null) return;
        overrideHome = UiSettings.prefs(service).getBoolean("overrideHome", false);
        returnExternal = UiSettings.prefs(service).getBoolean("returnExternal", false);
        if (!returnExternal) back.disarm();
        // Any refresh lifts a paused override.
        policy.paused = false;
        ParentalTimer.window(service, foregroundPackage);
    }

    /** Morph TV is in front again: a launch went through. */
    static void settled(Context context) { policy.settled(); back.disarm(); }

    /**
     * Arms the double-Back return only if returnExternal is on at this moment; the target package
     * may be null when the intent resolves to nothing.
     */
    static void externalOpened(Activity activity, Intent intent) { if (UiSettings.prefs(activity).getBoolean("returnExternal", false)) back.arm(target(activity, intent)); }

    static void externalForeground(Activity activity, Intent intent) { String target = target(activity, intent); if (target != null) ParentalTimer.window(activity, target); }

    private static String target(Context context, Intent intent) {
        // An explicit component wins, then an explicit package, then whatever activity the intent
        // resolves to by default.
        if (intent.getComponent() != null) return intent.getComponent().getPackageName();
        if (intent.getPackage() != null) return intent.getPackage();
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return info == null || info.activityInfo == null ? null : info.activityInfo.packageName;
    }

    static CharSequence diagnostics(Context context) {
        ComponentName home = home(context);
        return "Home: " + (home == null ? "not selected" : home.flattenToShortString())
            + "\nAccessibility granted: " + granted(context) + "\nService running: " + running()
            + "\noverrideHome: " + UiSettings.prefs(context).getBoolean("overrideHome", false) + "\nreturnExternal: " + UiSettings.prefs(context).getBoolean("returnExternal", false)
            + "\nOverride paused: " + policy.paused + "\nIn front: " + (foregroundPackage.isEmpty() ? "-" : foregroundPackage + "/" + foregroundComponent)
            + "\nTimed app: " + (ParentalTimer.current().isEmpty() ? "-" : ParentalTimer.current());
    }

    @Override protected void onServiceConnected() { super.onServiceConnected(); instance = this; refresh(); }

    @Override public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null || event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED || event.getPackageName() == null) return;
        window(event.getPackageName().toString(), event.getClassName() == null ? "" : event.getClassName().toString());
    }

    private void window(String packageName, String className) {
        // getActivityInfo throws for windows whose class is not a declared activity, such as
        // dialogs or keyboards, so those only clear shellFocused and leave the foreground record
        // as it was.
        boolean activity; try { getPackageManager().getActivityInfo(new ComponentName(packageName, className), 0); activity = true; } catch (Exception notActivity) { activity = false; }
        shellFocused = activity;
        if (!activity) return;
        foregroundPackage = packageName; foregroundComponent = className;
        ParentalTimer.window(this, packageName); back.window(packageName);
        ComponentName home = home(this);
        // No launch happens while Home is still unchosen; elapsedRealtime gives the policy a clock
        // that keeps counting through sleep.
        if (home != null && policy.shouldLaunch(overrideHome, getPackageName(), packageName, className, home.getPackageName(), home.getClassName(), SystemClock.elapsedRealtime())) front();
    }

    /**
     * NEW_TASK is required to start an activity from a service context; REORDER_TO_FRONT brings an
     * existing TvActivity forward instead of stacking a new one.
     */
    private void front() { startActivity(new Intent(this, TvActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)); }

    @Override protected boolean onKeyEvent(KeyEvent event) {
        if (!returnExternal) return false;
        boolean consumed = back.key(shellFocused, event.getAction(), event.getKeyCode(), event.getRepeatCount(), SystemClock.uptimeMillis());
        // The launch fires on key-down only, so the matching key-up does not launch again;
        // returning consumed for both keeps the foreground app from seeing either half.
        if (consumed && event.getAction() == KeyEvent.ACTION_DOWN) front();
        return consumed;
    }

    @Override public void onInterrupt() {}

    /**
     * Only the current instance clears itself, so an older service destroyed after a newer one
     * connected cannot wipe the newer reference.
     */
    @Override public void onDestroy() { if (instance == this) { instance = null; ParentalTimer.sleep(); } super.onDestroy(); }
}
