/*
 * Exercises RadioActivity through the JavaScript bridge its WebView exposes as "RadioNative",
 * calling bridge methods by reflection and reading playback state back as JSON. Setup registers a
 * one-hour media info for every station stream in the catalog, so the shadow MediaPlayer can
 * prepare any of them, and opens the Activity on station "mcd". The last test builds a TvActivity
 * next to it and checks that its "TVNative" bridge sees and controls the same radio playback.
 */
package local.tvmorph.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RadioTest {
    private RadioActivity radio;
    private Object bridge;
    private ShadowWebView page;

    /**
     * Each catalog entry's streamUrl gets a 3,600,000 ms MediaInfo so that any station can start
     * playing under the shadow.
     */
    @Before public void open() throws Exception {
        Host.fresh();
        JSONArray stations = RadioActivity.catalog(RuntimeEnvironment.getApplication());
        for (int i = 0; i < stations.length(); i++) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stations.getJSONObject(i).getString("streamUrl")), new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        ActivityController<RadioActivity> controller = Robolectric.buildActivity(RadioActivity.class, new Intent(RuntimeEnvironment.getApplication(), RadioActivity.class).putExtra("station", "mcd")).setup();
        radio = controller.get();
        WebView web = Host.views(radio.getWindow().getDecorView(), WebView.class).get(0);
        // The page's shadow records the last loaded URL and the last evaluated JavaScript, which
        // the tests read to see what the Activity sent to the page.
        page = shadowOf(web); bridge = page.getJavascriptInterface("RadioNative");
        assertEquals("file:///android_asset/radio/index.html", page.getLastLoadedUrl());
    }

    private Object call(String name, Object... args) throws Exception {
        // Only boolean and String parameters are handled. A Boolean argument is matched to a
        // primitive boolean parameter, so favorite("mcd", true) finds favorite(String, boolean),
        // and every other argument is taken as a String.
        Class<?>[] types = new Class<?>[args.length]; for (int i = 0; i < args.length; i++) types[i] = args[i] instanceof Boolean ? boolean.class : String.class;
        // The looper is idled after every call so work the bridge posts to the main thread has
        // finished before the result is checked.
        Object out = bridge.getClass().getMethod(name, types).invoke(bridge, args); shadowOf(Looper.getMainLooper()).idle(); return out;
    }

    private String state() throws Exception { return new JSONObject((String) call("playbackJson")).getString("state"); }

    /**
     * toggle flips between playing and paused and restarts a stopped station. After
     * play("drone-zone"), playbackJson is expected to report stopped and active false.
     */
    @Test public void stationPlaysPausesAndStops() throws Exception {
        assertEquals(5, new JSONArray((String) call("catalogJson")).length());
        assertEquals("mcd", call("initialStation"));
        call("play", "mcd");
        assertEquals("playing", state());
        assertEquals("mcd", new JSONObject((String) call("playbackJson")).getString("id"));
        // Playing also pushes the current playback to the page through RadioUI.restore, guarded by
        // a check that RadioUI exists.
        assertTrue(page.getLastEvaluatedJavascript().startsWith("if(window.RadioUI)RadioUI.restore({\"id\":\"mcd\",\"state\":\"playing\""));
        call("toggle");
        assertEquals("paused", state());
        call("toggle");
        assertEquals("playing", state());
        call("stop");
        assertEquals("stopped", state());
        call("toggle");
        assertEquals("playing", state());
        call("play", "drone-zone");
        assertEquals("stopped", state());
        assertFalse(new JSONObject((String) call("playbackJson")).getBoolean("active"));
    }

    /**
     * Favourites are stored per viewerId. The unknown station "nowhere" is dropped, viewer "vkid"
     * starts with an empty list, and its bbc-world favourite does not show under "default".
     */
    @Test public void favouritesAreKeptPerViewer() throws Exception {
        call("favorite", "mcd", true);
        call("favorite", "nowhere", true);
        assertEquals("[\"mcd\"]", call("favoritesJson"));
        UiSettings.prefs(radio).edit().putString("viewerId", "vkid").apply();
        assertEquals("[]", call("favoritesJson"));
        call("favorite", "bbc-world", true);
        UiSettings.prefs(radio).edit().putString("viewerId", "default").apply();
        assertEquals("[\"mcd\"]", call("favoritesJson"));
    }

    @Test public void phoneKeyReachesThePageAndHomeControlsTheSamePlayback() throws Exception {
        radio.key("UP");
        assertEquals("if(window.RadioUI)RadioUI.remote(\"UP\")", page.getLastEvaluatedJavascript());
        call("play", "bbc-world");
        // The home Activity is destroyed in finally so it does not outlive the test even when an
        // assertion fails.
        ActivityController<TvActivity> home = Robolectric.buildActivity(TvActivity.class).setup();
        try {
            Object tv = shadowOf(Host.views(home.get().getWindow().getDecorView(), WebView.class).get(0)).getJavascriptInterface("TVNative");
            assertEquals("bbc-world", new JSONObject((String) tv.getClass().getMethod("radioStatus").invoke(tv)).getString("id"));
            assertEquals(5, new JSONArray((String) tv.getClass().getMethod("radioJson").invoke(tv)).length());
            tv.getClass().getMethod("radioToggle").invoke(tv); shadowOf(Looper.getMainLooper()).idle();
            assertEquals("paused", state());
            tv.getClass().getMethod("radioStop").invoke(tv); shadowOf(Looper.getMainLooper()).idle();
            assertEquals("stopped", state());
        } finally { home.pause().stop().destroy(); }
    }
}
