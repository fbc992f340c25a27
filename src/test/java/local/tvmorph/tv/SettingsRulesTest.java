/*
 * Checks small rule holders without any Activity: PIN envelopes from PinSecret, the order in which
 * VideoStartRecovery picks a recovery step, and how UiSettings.save validates each field and keeps
 * or clamps it. A PIN envelope must fail when its leading "1$" prefix is altered or a "$" is
 * appended. Saved settings keep valid values, clamp glassOpacity 95 down to 80, blank an unknown
 * accent, reset "Bad Id" to "default" and keep the prior language when given "xx".
 */
package local.tvmorph.tv;

import static org.junit.Assert.*;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test public void pinEnvelopeAcceptsOnlyTheRightPin() throws Exception {
        String envelope = PinSecret.create("4821");
        assertTrue(PinSecret.matches("4821", envelope));
        assertFalse(PinSecret.matches("4822", envelope));
        assertFalse(PinSecret.matches("4821", envelope.replaceFirst("^1\\$", "2\\$")));
        assertFalse(PinSecret.matches("4821", envelope + "$"));
        assertFalse(PinSecret.valid("123") || PinSecret.valid("123456789") || PinSecret.valid("12a4"));
        // create refuses a PIN that valid would reject and throws IllegalArgumentException, here
        // for "12".
        assertThrows(IllegalArgumentException.class, () -> PinSecret.create("12"));
    }

    @Test public void skippedQualityStepFallsBackToTheEngine() {
        VideoStartRecovery recovery = new VideoStartRecovery();
        // With the quality step skipped, the first observation at 0 asks for nothing, and the one
        // at 8000 goes straight to ENGINE.
        recovery.skipQuality();
        assertEquals(VideoStartRecovery.NONE, recovery.observe(0, true, true, false, 1000));
        assertEquals(VideoStartRecovery.ENGINE, recovery.observe(8000, true, true, false, 2000));
    }

    @Test public void settingsKeepValidFieldsAndClampOthers() throws Exception {
        JSONObject saved = UiSettings.save(context, new JSONObject().put("language", "ar").put("theme", "night").put("glassOpacity", 95).put("accent", "red").put("viewerId", "Bad Id"));
        assertEquals("ar", saved.getString("language"));
        assertEquals("night", saved.getString("theme"));
        assertEquals(80, saved.getInt("glassOpacity"));
        assertEquals("", saved.getString("accent"));
        assertEquals("default", saved.getString("viewerId"));
        // The language saved as "ar" makes text return its first (Arabic) argument.
        assertEquals("نعم", UiSettings.text(context, "نعم", "Yes"));
        saved = UiSettings.save(context, new JSONObject().put("language", "xx").put("scale", "fill"));
        assertEquals("ar", saved.getString("language"));
        assertEquals("fill", saved.getString("scale"));
    }
}
