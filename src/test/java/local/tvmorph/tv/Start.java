/*
 * Keeps a real TvActivity alive inside a Robolectric test so the app can be used from outside for
 * a set time. The main looper is advanced in 50 ms steps alongside matching real sleeps until the
 * deadline, then the Activity is torn down.
 */
package local.tvmorph.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts Morph TV on its host: Robolectric plays Android, TvActivity starts as the launcher would, the main looper keeps
 * turning and the LAN API stays open on port 8787 for -Dstart.seconds (default 600), so a phone or curl can pair and use it.
 * Run: mvn -B test -Dtest=Start -Dstart.seconds=600
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void run() throws Exception {
        // The deadline is an absolute nanoTime, so the run length holds whatever each loop step
        // costs. For example, -Dstart.seconds=30 gives 30,000,000,000 ns.
        long end = System.nanoTime() + Long.getLong("start.seconds", 600L) * 1_000_000_000L;
        ActivityController<TvActivity> tv = Robolectric.buildActivity(TvActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // Two seconds of looper time let startup work run, such as any dialog whose message is
        // printed next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AlertDialog pairing = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Morph TV is running; LAN API on port 8787.");
        if (pairing != null) System.out.println(shadowOf(pairing).getMessage());
        // Looper time is advanced by the same 50 ms that the thread sleeps, so delayed main-thread
        // work fires close to wall-clock time while other threads get time to run.
        while (System.nanoTime() < end) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(50); }
        tv.pause().stop().destroy();
    }
}
