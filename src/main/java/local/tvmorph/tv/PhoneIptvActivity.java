package local.tvmorph.tv;

import android.content.Context;
import android.os.Bundle;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Standalone IPTV screen for a profile handed over from a phone, together with the phone's UI language.
 */
public final class PhoneIptvActivity extends IptvActivity {
    /**
     * The profile is imported even when the language is not one of the supported codes.
     */
    public static void prepare(Context c, JSONObject profile, String language) throws Exception {
        IptvStore.get(c).importPhoneProfile(profile);
        // Only these codes are stored. Any other value leaves the current UI language unchanged.
        if (Arrays.asList("ar", "en", "fr", "zh", "ja").contains(language))
            UiSettings.prefs(c).edit().putString("language", language).apply();
    }

    public static void clearSaved(Context c) { IptvStore.get(c).clear(); }

    @Override protected boolean standalone() { return true; }

    @Override public void onCreate(Bundle s) {
        super.onCreate(s);
        // Full screen, without the status bar.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
