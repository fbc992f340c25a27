/*
 * Shows a radio screen as a bundled WebView page that talks to native code through a Bridge named
 * RadioNative. Playback lives in the RadioPlayback instance returned by get. A listener attached
 * in onResume and detached in onPause pushes the playback status into the page. The static active
 * field points to the resumed instance, so key can forward remote presses into the page.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.content.Context;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Radio screen: a bundled WebView UI driving native playback through the RadioNative bridge.
 */
public class RadioActivity extends Activity {
    private WebView web;
    private JSONArray stations = new JSONArray();
    private RadioPlayback playback;
    /**
     * Set in onResume. onPause clears it only if it still points to this instance, so a newer
     * screen's value is not wiped.
     */
    static volatile RadioActivity active;

    static JSONArray catalog(Context c) throws Exception {
        // Reads the whole asset in 4096-byte chunks before parsing. onCreate keeps an empty
        // catalog if this fails.
        try (InputStream in = c.getAssets().open("radio/stations.json")) {
            ByteArrayOutputStream b = new ByteArrayOutputStream(); byte[] x = new byte[4096]; int n;
            while ((n = in.read(x)) != -1) b.write(x, 0, n);
            return new JSONArray(b.toString("UTF-8"));
        }
    }

    /**
     * Ignores the callback's arguments and always sends the full status. The window.RadioUI guard
     * skips the call when the page script is not loaded.
     */
    private final RadioPlayback.Listener playbackListener = (s, st, msg) ->
        js("if(window.RadioUI)RadioUI.restore(" + playback.status().toString() + ")");
    @Override public void onCreate(Bundle s) {
        super.onCreate(s); playback = RadioPlayback.get(this);
        try { stations = catalog(this); } catch (Exception ignored) {}
        web = new WebView(this); setContentView(web);
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true); ws.setDomStorageEnabled(true);
        ws.setUseWideViewPort(true); ws.setLoadWithOverviewMode(true);
        ws.setAllowFileAccess(false); ws.setAllowContentAccess(false);
        ws.setAllowUniversalAccessFromFileURLs(true);
        ws.setMediaPlaybackRequiresUserGesture(false);
        web.addJavascriptInterface(new Bridge(), "RadioNative");
        web.setWebViewClient(new WebViewClient() {
            // Certificate errors cancel the load, and returning true from shouldOverrideUrlLoading
            // blocks every navigation away from the page.
            @Override public void onReceivedSslError(WebView v, SslErrorHandler h, SslError e) { h.cancel(); }
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) { return true; }
        });
        web.loadUrl("file:///android_asset/radio/index.html");
    }

    private void js(String code) { if (web != null) web.evaluateJavascript(code, null); }
    /**
     * JSONObject.quote turns the key name into a JavaScript string literal.
     */
    void key(String dpad) { js("if(window.RadioUI)RadioUI.remote(" + JSONObject.quote(dpad) + ")"); }

    private String name(JSONObject station) {
        return t(station.optString("name"), station.optString("nameEn"));
    }

    /**
     * Chooses between the Arabic and English text through UiSettings.text.
     */
    private String t(String ar, String en) {
        return UiSettings.text(this, ar, en);
    }

    @Override public void onBackPressed() { finish(); }
    @Override protected void onPause() {
        // Detaching in onPause means a paused screen gets no status pushes.
        if (active == this) active = null; playback.detach(playbackListener); super.onPause();
    }

    @Override protected void onResume() {
        super.onResume(); active = this; playback.attach(playbackListener);
    }

    @Override protected void onDestroy() { if (web != null) web.destroy(); super.onDestroy(); }

    public final class Bridge {
        @JavascriptInterface public String catalogJson() { return stations.toString(); }
        @JavascriptInterface public String playbackJson() { return playback.status().toString(); }
        /**
         * Returns an empty string when the intent carries no station extra.
         */
        @JavascriptInterface public String initialStation() {
            return getIntent().getStringExtra("station") == null ? "" : getIntent().getStringExtra("station");
        }
        @JavascriptInterface public String settingsJson() {
            try { return UiSettings.get(RadioActivity.this).toString(); } catch (Exception e) { return "{}"; }
        }
        /**
         * JavascriptInterface methods run on a WebView background thread, so playback calls are
         * posted to the UI thread.
         */
        @JavascriptInterface public void play(String id) { runOnUiThread(() -> playback.play(id)); }
        @JavascriptInterface public void toggle() { runOnUiThread(playback::toggle); }
        @JavascriptInterface public void exit() { runOnUiThread(RadioActivity.this::finish); }
        @JavascriptInterface public void stop() { runOnUiThread(playback::stop); }

        // Favorites are stored per viewer.
        @JavascriptInterface public String favoritesJson() {
            JSONArray out = new JSONArray();
            for (int i = 0; i < stations.length(); i++) {
                String id = stations.optJSONObject(i).optString("id");
                // The preferences file is "radio" for the default viewer and "radio@" plus the
                // viewer id otherwise. Only ids found in the catalog are listed.
                if (getSharedPreferences("radio" + (UiSettings.prefs(RadioActivity.this).getString("viewerId", "default").equals("default") ? "" : "@"+UiSettings.prefs(RadioActivity.this).getString("viewerId", "default")), MODE_PRIVATE).getBoolean("fav:" + id, false)) out.put(id);
            }
            return out.toString();
        }
        @JavascriptInterface public void favorite(String id, boolean on) {
            // Ids missing from the catalog are ignored. Turning a favorite off stores false rather
            // than removing the key.
            for (int i = 0; i < stations.length(); i++) if (stations.optJSONObject(i).optString("id").equals(id))
                getSharedPreferences("radio" + (UiSettings.prefs(RadioActivity.this).getString("viewerId", "default").equals("default") ? "" : "@"+UiSettings.prefs(RadioActivity.this).getString("viewerId", "default")), MODE_PRIVATE).edit().putBoolean("fav:" + id, on).apply();
        }
    }
}
