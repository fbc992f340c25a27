/*
 * Shows a full-screen pause page for an app whose parental time is used up, meaning
 * ParentalTimer.remaining returned zero. The static showing field stops a second open for the same
 * package from launching another copy. While the page is visible, the check runnable polls every
 * half second and closes it once time is available again. The page is a local HTML asset whose
 * script calls back through Bridge.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

public final class TimeUpActivity extends Activity {
    /**
     * Package on screen, or empty. It is static so that open, which has no instance, can read it.
     */
    private static String showing = "";
    private String id; private WebView web;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself every 500 ms. onResume starts it and onPause removes it, so it only polls
     * while the screen is visible.
     */
    private final Runnable check = new Runnable() {
        public void run() {
            if (isFinishing()) return;
            if (ParentalTimer.remaining(TimeUpActivity.this, id) != 0) { finish(); return; }
            handler.postDelayed(this, 500);
        }
    };

    static boolean open(Context context, String packageName) {
        // Radio playback stops before the duplicate check, so the audio stops even when the pause
        // screen is already up.
        if (packageName.equals("local.tvmorph.tv.radio")) RadioPlayback.get(context).stop();
        if (packageName.equals(showing)) return true;
        // showing is set before the launch so repeat calls return early. It is reset if
        // startActivity throws, so a later call can retry.
        try { showing = packageName;
            context.startActivity(new Intent(context, TimeUpActivity.class)
                .putExtra("app", packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            return true;
        } catch (RuntimeException e) { showing = ""; return false; }
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        id = getIntent().getStringExtra("app");
        // A missing extra, or time that is no longer zero, closes the screen at once.
        if (id == null || ParentalTimer.remaining(this, id) != 0) { finish(); return; }
        showing = id;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setUseWideViewPort(true);
        web.getSettings().setLoadWithOverviewMode(true);
        web.addJavascriptInterface(new Bridge(), "ParentPauseNative");
        // Returning true blocks every navigation the page attempts, so it stays on the local
        // asset.
        web.setWebViewClient(new WebViewClient() { public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return true; } });
        setContentView(web); web.loadUrl("file:///android_asset/tv/parental-pause.html");
    }

    /**
     * Opens TvActivity as the home screen rather than returning to the timed app.
     */
    private void home() {
        startActivity(new Intent(this, TvActivity.class).setAction(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }
    @Override public void onBackPressed() { home(); }
    @Override protected void onResume() { super.onResume(); showing = id; handler.postDelayed(check, 500); }
    /**
     * showing is cleared only if it still names this id, so a newer pause screen's value is kept.
     */
    @Override protected void onPause() { if (id != null && id.equals(showing)) showing = ""; handler.removeCallbacks(check); super.onPause(); }
    @Override protected void onDestroy() { if (id != null && id.equals(showing)) showing = ""; if (web != null) web.destroy(); super.onDestroy(); }

    public final class Bridge {
        /**
         * Returns JSON with name and language. Two own package ids get fixed names. If the label
         * lookup fails, a fixed fallback name is sent instead.
         */
        @JavascriptInterface public String dataJson() {
            try {
                String name = id.equals("local.tvmorph.tv.play") ? "Morph IPTV"
                    : id.equals("local.tvmorph.tv.radio") ? "Morph Radio" : getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(id, 0)).toString();
                return new JSONObject().put("name", name).put("language", UiSettings.language(TimeUpActivity.this)).toString();
            } catch (Exception e) { return "{\"name\":\"Morph TV\",\"language\":\"" + UiSettings.language(TimeUpActivity.this) + "\"}"; }
        }
        /**
         * Bridge methods are called off the UI thread, so each action is posted with
         * runOnUiThread.
         */
        @JavascriptInterface public void parents() { runOnUiThread(() -> AppLocks.timerSettings(TimeUpActivity.this, id)); }
        @JavascriptInterface public void home() { runOnUiThread(TimeUpActivity.this::home); }
    }
}
