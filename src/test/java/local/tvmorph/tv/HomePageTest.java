/*
 * Loads TvActivity's web home page and calls the TVNative JavaScript bridge by reflection, as the
 * page would. The calls cover the app, input, radio and settings lists, parental state, app launch
 * and the adhan schedule. The schedule is tested both over the home page and over a video playing
 * in PlayerActivity. One app with a leanback launcher filter is registered first, so the app list
 * has a known installed entry.
 */
package local.tvmorph.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.VideoView;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class HomePageTest {
    private ActivityController<TvActivity> controller;
    private TvActivity tv;
    private WebView web;
    /**
     * The object the page reaches as TVNative; it is held as Object because its methods are looked
     * up by name.
     */
    private Object bridge;

    @Before public void start() throws Exception {
        Host.fresh();
        ComponentName video = new ComponentName("com.example.video", "com.example.video.Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(video);
        IntentFilter leanback = new IntentFilter(Intent.ACTION_MAIN); leanback.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(video, leanback);
        tv = (controller = Robolectric.buildActivity(TvActivity.class).setup()).get();
        web = Host.views(tv.getWindow().getDecorView(), WebView.class).get(0);
        bridge = shadowOf(web).getJavascriptInterface("TVNative");
    }

    @After public void stop() { controller.pause().stop().destroy(); }

    /**
     * Finds the bridge method taking one String per argument and invokes it. It then idles the
     * main looper, so work the method posted is done before the result is checked.
     */
    private String call(String name, String... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length]; java.util.Arrays.fill(types, String.class);
        Object out = bridge.getClass().getMethod(name, types).invoke(bridge, (Object[]) args); shadowOf(Looper.getMainLooper()).idle(); return (String) out;
    }

    @Test public void pageLoadsAndTheBridgeAnswers() throws Exception {
        assertEquals("file:///android_asset/tv/index.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(new String(tv.getAssets().open("tv/index.html").readAllBytes(), "UTF-8").contains("window.ClearTV"));
        JSONArray apps = new JSONArray(call("appsJson"));
        // Built-in entries come first, and the registered video app is fourth.
        assertEquals("local.tvmorph.tv.prayer", apps.getJSONObject(0).getString("id"));
        assertEquals("com.example.video", apps.getJSONObject(3).getString("id"));
        assertEquals("[]", call("inputsJson"));
        assertEquals(5, new JSONArray(call("radioJson")).length());
        assertEquals("en", new JSONObject(call("settingsJson")).getString("language"));
        bridge.getClass().getMethod("saveSettings", String.class).invoke(bridge, "{\"theme\":\"amber\"}");
        // saveSettings with only a theme is read back through settingsJson, so a saved theme is
        // visible at once.
        assertEquals("amber", new JSONObject(call("settingsJson")).getString("theme"));
        JSONObject state = new JSONObject(call("appParentalState", "com.example.video"));
        assertFalse(state.getBoolean("locked"));
        // A fresh app is unlocked and reports -1 as its remaining time.
        assertEquals(-1, state.getLong("remainingMs"));
        call("launch", "com.example.video");
        assertEquals(Intent.ACTION_MAIN, shadowOf(tv).getNextStartedActivity().getAction());
    }

    @Test public void adhanNamesThePrayerOverHomeJustStarted() throws Exception {
        // Every media source reports a 20-second duration, so adhan playback has a known end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20_000, 0));
        // The adhan is due 300 ms ahead by wall-clock time, so the test really sleeps until 100 ms
        // past it before turning the looper.
        long at = System.currentTimeMillis() + 300;
        call("adhanSchedule", new JSONObject().put("enabled", true).put("items", new JSONArray().put(new JSONObject().put("name", "Fajr").put("at", at).put("adhan", true))).toString());
        Thread.sleep(Math.max(0, at + 100 - System.currentTimeMillis()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        android.app.Dialog screen = ShadowDialog.getLatestDialog();
        assertTrue(screen != null && screen.isShowing());
        // The dialog that appears names the due prayer, Fajr.
        assertTrue(Host.views(screen.getWindow().getDecorView(), android.widget.TextView.class).stream().anyMatch(v -> v.getText().toString().equals("Fajr")));
    }

    @Test public void adhanPlaysOverAPlayingVideoAndResumesIt() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20_000, 0));
        // Playback does not wait on the address. The VideoView's prepared listener is handed a
        // MediaPlayer directly below, after which the view reports playing.
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, new Intent(tv, PlayerActivity.class).putExtra("url", "http://127.0.0.1:9/film.mkv")).setup().get();
        VideoView view = Host.views(player.getWindow().getDecorView(), VideoView.class).get(0);
        MediaPlayer engine = new MediaPlayer(); engine.setDataSource("engine");
        shadowOf(view).getOnPreparedListener().onPrepared(engine);
        long at = System.currentTimeMillis() + 300;
        call("adhanSchedule", new JSONObject().put("enabled", true).put("voice", "makka").put("volume", 60)
            .put("items", new JSONArray().put(new JSONObject().put("name", "Dhuhr").put("at", at).put("adhan", true))).toString());
        assertTrue(view.isPlaying());
        Thread.sleep(Math.max(0, at + 100 - System.currentTimeMillis()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // When the adhan fires, the video pauses and the adhan dialog shows.
        assertFalse(view.isPlaying());
        android.app.Dialog screen = ShadowDialog.getLatestDialog();
        assertTrue(screen.isShowing());
        // 21 s covers the 20 s length from the media info provider, after which the dialog closes
        // and the video plays again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertFalse(screen.isShowing());
        assertTrue(view.isPlaying());
    }
}
