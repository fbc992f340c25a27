/*
 * Checks the accessibility service that watches foreground windows and back keys. Cases: return to
 * the app when the system launcher comes up, double-back return from an externally opened app, a
 * per-app time limit ending in TimeUpActivity, boot launch and the startup settings dialogs. A
 * fake launcher and an ordinary video app are registered before each test. The service is started
 * by hand, so window and key events can be fed straight into it.
 */
package local.tvmorph.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeNavigationTest {
    /**
     * The HOME filter added in connect makes this activity resolve as the launcher.
     */
    private static final ComponentName LAUNCHER = new ComponentName("com.android.tvlauncher", "com.android.tvlauncher.MainActivity");
    /**
     * An ordinary app with no home filter.
     */
    private static final ComponentName VIDEO = new ComponentName("com.example.video", "com.example.video.Main");
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<HomeOverrideService> service;

    @Before public void connect() throws Exception {
        Host.fresh();
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(VIDEO);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(LAUNCHER);
        // MAIN with HOME and DEFAULT is the shape of a home activity's filter, and
        // HomeOverrideService.home is expected to find the launcher by it.
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN); home.addCategory(Intent.CATEGORY_HOME); home.addCategory(Intent.CATEGORY_DEFAULT); home.setPriority(1000);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(LAUNCHER, home);
        // Listing the service in the secure enabled-services setting makes granted report true;
        // the last test empties the list to see the Off state.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, new ComponentName(app, HomeOverrideService.class).flattenToString());
    }

    /**
     * Clearing ParentalTimer keeps one test's time limit out of the next.
     */
    @After public void disconnect() { if (service != null) service.destroy(); ParentalTimer.clear(app); }

    /**
     * onServiceConnected is called directly, as the system would after binding the service.
     */
    private HomeOverrideService start() { service = Robolectric.buildService(HomeOverrideService.class).create(); service.get().onServiceConnected(); return service.get(); }

    private static AccessibilityEvent window(ComponentName component) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(component.getPackageName()); event.setClassName(component.getClassName()); return event;
    }

    /**
     * Pops the next recorded activity start, so each call consumes one; null means nothing was
     * started.
     */
    private Intent started() { return shadowOf(app).getNextStartedActivity(); }

    @Test public void homeOverrideBringsMorphTvBackOnlyWhenOn() {
        assertEquals(LAUNCHER, HomeOverrideService.home(app));
        HomeOverrideService running = start();
        assertTrue(HomeOverrideService.running() && HomeOverrideService.granted(app));
        running.onAccessibilityEvent(window(LAUNCHER));
        // With overrideHome still off, the launcher coming up starts nothing.
        assertNull(started());
        UiSettings.prefs(app).edit().putBoolean("overrideHome", true).apply(); HomeOverrideService.refresh();
        // The looper is idled after refresh so that the changed setting takes effect before the
        // next events arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Only the launcher triggers the return; another app's window does not.
        running.onAccessibilityEvent(window(VIDEO));
        assertNull(started());
        running.onAccessibilityEvent(window(LAUNCHER));
        assertEquals(TvActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(String.valueOf(HomeOverrideService.diagnostics(app)).contains("Service running: true"));
    }

    @Test public void doubleBackReturnsFromAnOpenedApp() {
        UiSettings.prefs(app).edit().putBoolean("returnExternal", true).apply();
        HomeOverrideService running = start();
        Activity tv = Robolectric.buildActivity(Activity.class).setup().get();
        ExternalLaunch.open(tv, new Intent(Intent.ACTION_MAIN).setPackage(VIDEO.getPackageName()));
        // Consumes the intent that opened the video app, so later started() calls see only what
        // the service starts.
        started();
        running.onAccessibilityEvent(window(VIDEO));
        // The first back press passes through (false) and starts nothing. The second is consumed
        // (true) and brings TvActivity back.
        assertFalse(running.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(running.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertNull(started());
        assertTrue(running.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(running.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals(TvActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test public void timedAppRunsOutUnderAKeyboardAndParentsExtendIt() throws Exception {
        HomeOverrideService running = start();
        // A one-minute allowance. After 30 s at most 30 s remains, and after 31 more seconds, 61
        // in all, none is left.
        ParentalTimer.set(app, VIDEO.getPackageName(), 1);
        running.onAccessibilityEvent(window(VIDEO));
        // An on-screen keyboard window in front of the app does not stop the count.
        running.onAccessibilityEvent(window(new ComponentName("com.google.android.tvime", "android.inputmethodservice.SoftInputWindow")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(ParentalTimer.remaining(app, VIDEO.getPackageName()) <= 30_000 && ParentalTimer.remaining(app, VIDEO.getPackageName()) > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(0, ParentalTimer.remaining(app, VIDEO.getPackageName()));
        Intent timeUp = started();
        assertEquals(TimeUpActivity.class.getName(), timeUp.getComponent().getClassName());
        assertEquals(VIDEO.getPackageName(), timeUp.getStringExtra("app"));
        TimeUpActivity screen = Robolectric.buildActivity(TimeUpActivity.class, timeUp).setup().get();
        Object bridge = shadowOf(Host.views(screen.getWindow().getDecorView(), android.webkit.WebView.class).get(0)).getJavascriptInterface("ParentPauseNative");
        // The time-up screen's own bridge reports data that includes a name.
        assertTrue(String.valueOf(bridge.getClass().getMethod("dataJson").invoke(bridge)).contains("\"name\""));
        // parents first opens PIN creation, where 2468 is set twice, and then a list whose second
        // item leaves exactly 15 minutes.
        bridge.getClass().getMethod("parents").invoke(bridge);
        shadowOf(Looper.getMainLooper()).idle();
        Host.enter(Host.dialog(), "2468", "2468");
        shadowOf(Host.dialog()).clickOnItem(1);
        assertEquals(15 * 60_000L, ParentalTimer.remaining(app, VIDEO.getPackageName()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Once time is granted, the time-up screen finishes within a second.
        assertTrue(screen.isFinishing());
    }

    @Test public void bootLaunchesOnlyWhenAsked() {
        // Without launchAtBoot the boot broadcast starts nothing.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(started());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StartupSettings.showBoot(activity);
        // Item 0 of the boot dialog turns launchAtBoot on, after which the same broadcast starts
        // TvActivity with bootLaunch set.
        shadowOf(Host.dialog()).clickOnItem(0);
        assertTrue(UiSettings.prefs(app).getBoolean("launchAtBoot", false));
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent launch = started();
        assertEquals(TvActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(launch.getBooleanExtra("bootLaunch", false));
    }

    @Test public void startupDialogsShowTheServiceState() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StartupSettings.show(activity);
        // Item 3 reports the accessibility state: On while the service is listed in secure
        // settings, Off after the list is emptied.
        assertTrue(shadowOf(Host.dialog()).getItems()[3].toString().endsWith("On"));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "");
        StartupSettings.show(activity);
        assertTrue(shadowOf(Host.dialog()).getItems()[3].toString().endsWith("Off"));
        // Item 4 is clicked on two dialogs in turn, reaching a diagnostics message that shows the
        // revoked grant.
        shadowOf(Host.dialog()).clickOnItem(4);
        shadowOf(Host.dialog()).clickOnItem(4);
        assertTrue(String.valueOf(shadowOf(Host.dialog()).getMessage()).contains("Accessibility granted: false"));
        StartupSettings.showReturn(activity);
        // The return-setting dialog's positive button turns returnExternal on.
        Host.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UiSettings.prefs(app).getBoolean("returnExternal", false));
    }
}
