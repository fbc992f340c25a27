/*
 * Drives the AppLocks PIN dialogs through a real TvActivity. The tests cover setting a parent PIN,
 * locking one app with its own PIN, opening it through guard and unlocking it. They also cover the
 * wait imposed after repeated wrong entries. Validation messages are read from the error text set
 * on the dialog's fields.
 */
package local.tvmorph.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppLocksTest {
    private static final String RADIO = "local.tvmorph.tv.radio";
    private ActivityController<TvActivity> controller;
    private TvActivity tv;

    /**
     * Host.fresh clears statics left by earlier tests. The "opened" flag is then written to the
     * activity's own preferences, and two seconds of the main looper run so that posted start-up
     * work is done.
     */
    @Before public void start() throws Exception {
        Host.fresh();
        tv = (controller = Robolectric.buildActivity(TvActivity.class).setup()).get();
        tv.getPreferences(TvActivity.MODE_PRIVATE).edit().putBoolean("opened", true).apply();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @After public void stop() { controller.pause().stop().destroy(); }

    /**
     * Returns the first field error in the dialog, or null when no field has one.
     */
    private String error(AlertDialog dialog) { for (EditText field : Host.views(dialog.getWindow().getDecorView(), EditText.class)) if (field.getError() != null) return field.getError().toString(); return null; }

    @Test public void pinLocksAnAppUntilTheRightPin() throws Exception {
        AppLocks.settings(tv);
        // The settings dialog's positive button leads to the dialog that creates the parent PIN.
        Host.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle();
        AlertDialog create = Host.dialog();
        Host.enter(create, "1234", "4321");
        assertEquals("PINs do not match.", error(create));
        Host.enter(create, "1234", "1234");
        assertTrue(AppLocks.configured(tv));
        assertFalse(AppLocks.locked(tv, RADIO));
        // Locking needs the parent PIN (1234) first, then the new app PIN typed twice (5678).
        AppLocks.appPin(tv, RADIO);
        Host.enter(Host.dialog(), "1234");
        Host.enter(Host.dialog(), "5678", "5678");
        assertTrue(AppLocks.locked(tv, RADIO));
        AtomicInteger runs = new AtomicInteger();
        AppLocks.guard(tv, RADIO, runs::incrementAndGet);
        AlertDialog ask = Host.dialog();
        // The parent PIN is refused here, so a locked app opens only with its own PIN, and the
        // action count stays 0.
        Host.enter(ask, "1234");
        assertEquals(0, runs.get());
        assertEquals("Incorrect PIN.", error(ask));
        Host.enter(ask, "5678");
        assertEquals(1, runs.get());
        assertFalse(ask.isShowing());
        AppLocks.unlockApp(tv, RADIO);
        Host.enter(Host.dialog(), "1234");
        assertFalse(AppLocks.locked(tv, RADIO));
        // After unlockApp the action runs at once with no dialog, taking the count from 1 to 2.
        AppLocks.guard(tv, RADIO, runs::incrementAndGet);
        assertEquals(2, runs.get());
    }

    @Test public void fiveWrongPinsMakeItWait() throws Exception {
        AppLocks.parent(tv, () -> {});
        Host.enter(Host.dialog(), "1234", "1234");
        AtomicInteger runs = new AtomicInteger();
        AppLocks.parent(tv, runs::incrementAndGet);
        AlertDialog ask = Host.dialog();
        // After five wrong PINs even the right one is refused, with a wait message starting at 30.
        for (int i = 0; i < 5; i++) Host.enter(ask, "9999");
        Host.enter(ask, "1234");
        assertEquals(0, runs.get());
        assertTrue(error(ask), error(ask).startsWith("Too many attempts. Wait 30"));
    }
}
