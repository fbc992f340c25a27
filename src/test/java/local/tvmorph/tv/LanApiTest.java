/*
 * Drives TvActivity's LAN HTTP API through Host.http. It covers pairing by the six-digit code
 * shown in an alert dialog, token checks, rate limiting and unpairing, then the token-protected
 * endpoints for settings, app launch, remote keys, updates, IPTV and page-backed paths. Each test
 * launches TvActivity as a launcher activity and idles the main looper for two seconds, so the
 * pairing dialog is showing before code() reads it. Page-backed paths answer only after
 * onPageFinished, and they complete when the test passes a value to the evaluated-JavaScript
 * callback. The QR test reads a setup URL and key out of a bitmap and posts them to the setup
 * endpoint on port 8787.
 */
package local.tvmorph.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LanApiTest {
    private ActivityController<TvActivity> controller;
    private TvActivity tv;

    @Before public void start() throws Exception {
        Host.fresh();
        // Launching with ACTION_MAIN and the launcher category starts TvActivity the way the home
        // screen would.
        controller = Robolectric.buildActivity(TvActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        tv = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Tears the activity down after every test through pause, stop and destroy, in that order.
     */
    @After public void stop() { controller.pause().stop().destroy(); }

    private String code() {
        // The code must be exactly six digits following Pairing code: in the latest dialog's
        // message; the assertion fails if none is shown.
        Matcher match = Pattern.compile("Pairing code: ([0-9]{6})").matcher(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertTrue(match.find()); return match.group(1);
    }

    /**
     * Pairs with the code currently shown and returns the token; a code pairs only once, so each
     * test calls this at most once.
     */
    private String pair() throws Exception { return Host.http("POST", "/pair", null, "{\"code\":\"" + code() + "\"}").json().getString("token"); }

    @Test public void pairingCodeGivesTheTokenOnce() throws Exception {
        // A malformed seven-character code is refused with 401 before the real code is tried.
        assertEquals(401, Host.http("POST", "/pair", null, "{\"code\":\"000000x\"}").status);
        String code = code();
        Host.Reply paired = Host.http("POST", "/pair", null, "{\"code\":\"" + code + "\"}");
        assertEquals(200, paired.status);
        String token = paired.json().getString("token");
        assertEquals(200, Host.http("GET", "/status", token, null).status);
        // The same code cannot pair twice, and /status needs the exact token: no token, or the
        // token with one extra character, gets 401.
        assertEquals(401, Host.http("POST", "/pair", null, "{\"code\":\"" + code + "\"}").status);
        assertEquals(401, Host.http("GET", "/status", null, null).status);
        assertEquals(401, Host.http("GET", "/status", token + "x", null).status);
        // After the earlier refusals plus three more wrong codes, the next attempt answers 429
        // rather than 401.
        for (int i = 0; i < 3; i++) Host.http("POST", "/pair", null, "{\"code\":\"1\"}");
        assertEquals(429, Host.http("POST", "/pair", null, "{\"code\":\"1\"}").status);
        // Unpair: a new token, and the old one is refused.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling lets the work queued by the unpair click run on the main looper before the old
        // token is tried again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(401, Host.http("GET", "/status", token, null).status);
    }

    @Test public void pairingCodeExpiresAfterFiveMinutes() throws Exception {
        String code = code();
        // Setting the private expires field one millisecond into the past makes the code still on
        // screen stale, so pairing with it gets 401.
        java.lang.reflect.Field expires = TvActivity.class.getDeclaredField("expires"); expires.setAccessible(true);
        expires.setLong(tv, System.currentTimeMillis() - 1);
        assertEquals(401, Host.http("POST", "/pair", null, "{\"code\":\"" + code + "\"}").status);
    }

    @Test public void apiAnswersWithTheToken() throws Exception {
        // /info answers without a token and names the service.
        assertEquals("tv-morph-android", Host.http("GET", "/info", null, null).json().getString("service"));
        String token = pair();
        // POST /settings returns the applied language; GET on the same path is no route and gets
        // 404.
        assertEquals("ar", Host.http("POST", "/settings", token, "{\"language\":\"ar\"}").json().getString("language"));
        assertEquals(404, Host.http("GET", "/settings", token, null).status);
        // /open only reports that the launch was sent; idling the looper lets TvActivity actually
        // start RadioActivity.
        assertTrue(Host.http("POST", "/open", token, "{\"id\":\"local.tvmorph.tv.radio\"}").json().getBoolean("sent"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RadioActivity.class.getName(), shadowOf(tv).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Host.http("POST", "/remote/key", token, "{\"key\":\"VOLUP\"}").json().getBoolean("sent"));
        // The SETTINGS key opens IptvActivity with the showSettings extra set.
        Host.http("POST", "/remote/key", token, "{\"key\":\"SETTINGS\"}");
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(tv).getNextStartedActivity();
        assertEquals(IptvActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.getBooleanExtra("showSettings", false));
        assertTrue(Host.http("POST", "/maintenance", token, "{}").json().getBoolean("sent"));
        assertTrue(Host.http("POST", "/parental/status", token, "{}").json().has("remainingMs"));
        // A parental time action of zero minutes and an unknown profiles operation are both
        // rejected with 400.
        assertEquals(400, Host.http("POST", "/parental/action", token, "{\"id\":\"local.tvmorph.tv.play\",\"operation\":\"time\",\"minutes\":0}").status);
        assertEquals(400, Host.http("POST", "/profiles", token, "{\"operation\":\"drop\"}").status);
        Host.Reply refused = Host.http("POST", "/update", token, "{\"url\":\"http://127.0.0.1:8788/tv-morph.apk\"}");
        assertEquals(500, refused.status);
        assertEquals("Invalid update network", refused.json().getString("error"));
        assertEquals("Invalid update source", Host.http("POST", "/update", token, "{\"url\":\"http://10.1.2.3:9000/tv-morph.apk\"}").json().getString("error"));
        // TvUpdater.source keeps the host of an address on port 8788, the port the update URLs
        // above use.
        assertEquals("10.1.2.3", TvUpdater.source("http://10.1.2.3:8788/tv-morph.apk").getHost());
        assertEquals(404, Host.http("POST", "/nothing", token, "{}").status);
    }

    @Test public void iptvThroughTheApi() throws Exception {
        String token = pair();
        try (TestProvider provider = new TestProvider()) {
            // The IPTV endpoints mirror IptvStore: summary reports configured false until connect,
            // then the provider's name; live has two categories, and category 1 has three
            // channels.
            assertEquals(false, Host.http("POST", "/iptv/summary", token, "{}").json().getBoolean("configured"));
            assertTrue(Host.http("POST", "/iptv/connect", token, provider.account().toString()).json().getBoolean("connected"));
            assertEquals("Test TV", Host.http("POST", "/iptv/summary", token, "{}").json().getString("name"));
            assertEquals(2, Host.http("POST", "/iptv/categories", token, "{\"kind\":\"live\"}").json().getJSONArray("items").length());
            assertEquals(3, Host.http("POST", "/iptv/list", token, "{\"kind\":\"live\",\"category\":\"1\"}").json().getInt("total"));
            // Playing vod 201 with ext mkv starts the player at the movie path ending 201.mkv, so
            // the file extension comes from the request.
            assertTrue(Host.http("POST", "/iptv/play", token, "{\"kind\":\"vod\",\"id\":\"201\",\"name\":\"The Film\",\"ext\":\"mkv\"}").json().getBoolean("sent"));
            Host.until(() -> true);
            Intent player = shadowOf(tv).getNextStartedActivity();
            assertEquals(provider.url + "/movie/viewer/secret/201.mkv", player.getStringExtra("url"));
            assertTrue(Host.http("POST", "/iptv/refresh", token, "{}").json().getBoolean("refreshed"));
            // clear removes the account, so summary returns to configured false.
            assertTrue(Host.http("POST", "/iptv/clear", token, "{}").json().getBoolean("cleared"));
            assertEquals(false, Host.http("POST", "/iptv/summary", token, "{}").json().getBoolean("configured"));
        }
    }

    @Test public void pagePathsReachThePageFunctions() throws Exception {
        String token = pair();
        WebView web = Host.views(tv.getWindow().getDecorView(), WebView.class).get(0);
        ShadowWebView page = shadowOf(web);
        // Before the page reports it has finished loading, page-backed paths answer 500.
        assertEquals(500, Host.http("GET", "/state", token, null).status);
        // Robolectric does not run the page, so onPageFinished is fired by hand to mark it ready.
        page.getWebViewClient().onPageFinished(web, page.getLastLoadedUrl());
        // Each row holds the method, the path, the request body and the exact JavaScript the
        // bridge must evaluate for that request.
        String[][] calls = {
            {"GET", "/state", null, "JSON.stringify(window.ClearTV.getRemoteState())"},
            {"POST", "/pins", "{\"pins\":[\"com.example\"]}", "JSON.stringify(window.ClearTV.setRemotePins([\"com.example\"]))"},
            {"POST", "/config", "{\"language\":\"en\"}", "JSON.stringify(window.ClearTV.applyRemoteConfig({\"language\":\"en\"}))"},
            {"POST", "/profiles", "{\"operation\":\"list\"}", "JSON.stringify(window.ClearTV.familyAction(\"list\",{\"operation\":\"list\"}))"},
            {"POST", "/theme-packs", "{\"operation\":\"list\"}", "JSON.stringify(window.ClearTV.ThemePacks.command({\"operation\":\"list\"}))"},
            {"POST", "/remote/text", "{\"text\":\"news\"}", "JSON.stringify(window.ClearTV.Remote.text(\"news\"))"},
            {"POST", "/remote/key", "{\"key\":\"LEFT\"}", "JSON.stringify(window.ClearTV.Remote.key(\"LEFT\"))"}};
        for (String[] call : calls) {
            // The request blocks until the page answers, so it runs on its own thread while the
            // test waits for the expected script.
            java.util.concurrent.FutureTask<Host.Reply> reply = new java.util.concurrent.FutureTask<>(() -> Host.request(call[0], call[1], token, call[2]));
            new Thread(reply).start();
            Host.until(() -> call[3].equals(page.getLastEvaluatedJavascript()));
            // The callback gets a quoted JSON string, as evaluateJavascript delivers it, and the
            // reply body must be that JSON, with answered echoing the path.
            page.getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote("{\"answered\":\"" + call[1] + "\"}"));
            Host.until(reply::isDone);
            assertEquals(call[1], reply.get().json().getString("answered"));
        }
    }

    @Test public void qrSetupConnectsAnAccountOnce() throws Exception {
        IptvActivity screen = Robolectric.buildActivity(IptvActivity.class).setup().get();
        // Opening IptvActivity with no account shows a setup dialog holding a QR image; if no
        // bitmap is found, the latest toast text becomes the failure message.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        android.graphics.Bitmap code = null;
        for (android.widget.ImageView image : Host.views(dialog.getWindow().getDecorView(), android.widget.ImageView.class)) if (image.getDrawable() instanceof android.graphics.drawable.BitmapDrawable) code = ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap();
        assertNotNull(ShadowToast.getTextOfLatestToast(), code);
        int[] pixels = new int[code.getWidth() * code.getHeight()]; code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        // ZXing decodes the bitmap's pixels back into the setup URL.
        String url = new com.google.zxing.qrcode.QRCodeReader().decode(new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(new com.google.zxing.RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText();
        // The URL must be plain http to a numeric host on port 8787 at /subscription-setup,
        // carrying a 48-character lowercase hex key in the fragment.
        Matcher match = Pattern.compile("http://([0-9.]+:8787)/subscription-setup#([0-9a-f]{48})").matcher(url);
        assertTrue(url, match.matches());
        String host = match.group(1), key = match.group(2);
        Host.Reply page = Host.meanwhile(() -> Host.raw("GET", "/subscription-setup", host, null));
        assertEquals(200, page.status);
        assertTrue(page.body.contains("/subscription-connect"));
        try (TestProvider provider = new TestProvider()) {
            String body = new JSONObject().put("key", key).put("account", provider.account()).toString();
            // Replacing every occurrence of the key's first character (with b, or with a when it
            // already is a) breaks the key, giving 401.
            assertEquals(401, Host.meanwhile(() -> Host.raw("POST", "/subscription-connect", host, body.replace(key, key.replace(key.charAt(0), key.charAt(0) == 'a' ? 'b' : 'a')))).status);
            // The right key sent under a different host name is still refused with 401.
            assertEquals(401, Host.meanwhile(() -> Host.raw("POST", "/subscription-connect", "evil.example:8787", body)).status);
            // A 1500 ms provider delay keeps the first connect busy, so a second one sent 500 ms
            // later finds it in progress and gets 409.
            provider.delayMs = 1500;
            java.util.concurrent.FutureTask<Host.Reply> first = new java.util.concurrent.FutureTask<>(() -> Host.raw("POST", "/subscription-connect", host, body));
            new Thread(first).start();
            Thread.sleep(500);
            assertEquals(409, Host.meanwhile(() -> Host.raw("POST", "/subscription-connect", host, body)).status);
            Host.until(first::isDone);
            // After success, the account is saved, the already-open screen loads its categories,
            // and reusing the same key then gets 401, so a key connects only once.
            assertTrue(first.get().json().getBoolean("connected"));
            assertEquals("Test TV", IptvStore.get(tv).summary().getString("name"));
            Host.until(() -> IptvTest.rows(screen).contains("News"));
            assertEquals(401, Host.meanwhile(() -> Host.raw("POST", "/subscription-connect", host, body)).status);
        }
    }
}
