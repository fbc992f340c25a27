/*
 * Runs the TV home screen: a local HTML page in a WebView, plus an HTTP server on port 8787 that
 * lets a paired phone drive it. Phone requests arrive in handle, which checks a shared token and
 * then either answers from native stores or calls into the page through eval. The page calls back
 * into native code through the Bridge object. Launches of apps and players go through guarded,
 * which checks the app lock and lets the page veto during a prayer break. When this activity lacks
 * window focus, a locked launch or maintenance request is held in fields and run again by
 * onWindowFocusChanged.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import local.cleartv.mobile.LanHttp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * One instance owns both the WebView and the server, so the token, pairing state and pending
 * actions below are shared between the UI thread and the server's request handling.
 */
public class TvActivity extends Activity {
    /**
     * The token is the long-lived secret sent as x-tv-morph-token. The code and expires fields
     * hold the one-time pairing code and its deadline. The attempts and attemptWindow fields count
     * pairing tries inside a 60-second window. The ready field turns true once the page has
     * finished loading, and eval and several intent paths wait on it.
     */
    private WebView web; private LanHttp server; static volatile boolean serverRunning; private volatile boolean ready; private String token; private String code; private long expires; private int attempts; private long attemptWindow;
    /**
     * These hold work that could not run yet: an IPTV launch requested before the page loaded, a
     * locked launch waiting for focus, and a maintenance screen waiting for focus.
     */
    private boolean pendingPlay; private Runnable pendingLockAction; private String pendingLockId; private boolean pendingMaintenance;

    /**
     * AppMaintenance.show runs at once only when this window has focus. Otherwise the request is
     * remembered and the activity is brought to the front, so that onWindowFocusChanged shows it.
     */
    private void requestMaintenance() {
        runOnUiThread(() -> {
            if (hasWindowFocus()) AppMaintenance.show(this);
            else { pendingMaintenance = true;startActivity(new Intent(this, TvActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)); }
        });
    }

    // Runs the action behind the app lock; unless the prayer app itself is launched, the page may veto it during a prayer break.
    private void guarded(String id, Runnable action) {
        runOnUiThread(() -> {
            // Without focus, a locked app's unlock prompt is not shown here. Instead the id and
            // action are parked, the activity is reordered to the front, and onWindowFocusChanged
            // calls guarded again. Unlocked apps run straight away through AppLocks.guard.
            Runnable proceed = () -> {
                if (!AppLocks.locked(this, id) || hasWindowFocus()) AppLocks.guard(this, id, action);
                else { pendingLockId = id;pendingLockAction = action;startActivity(new Intent(this, TvActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)); }
            };
            // The page is skipped when it is not loaded yet, and the script is written so that it
            // returns true when the prayer hook is absent.
            if (!ready || web == null || id.equals("local.tvmorph.tv.prayer")) proceed.run();
            else web.evaluateJavascript("!(window.ClearTV&&ClearTV.Prayer&&ClearTV.Prayer.allowLaunch)||ClearTV.Prayer.allowLaunch()", result -> {
                // The script's result comes back as a JSON string. Only the exact text "false"
                // blocks the launch, so null or error results still proceed.
                if (!"false".equals(result)) proceed.run();
                else Toast.makeText(this, UiSettings.text(this, "استراحة الصلاة مفعّلة. حاول بعد انتهاء العدّ التنازلي.", "Prayer break is active. Retry after the countdown."), Toast.LENGTH_LONG).show();
            });
        });
    }
    /**
     * Focus is where deferred work resumes: HomeOverrideService is told the screen settled, then a
     * pending maintenance screen or a pending locked launch runs.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus); if (hasFocus) HomeOverrideService.settled(this);
        if (hasFocus && pendingMaintenance) { pendingMaintenance = false;AppMaintenance.show(this); }
        // The pending fields are cleared before calling guarded, so that a launch parked again by
        // guarded is not wiped by this same pass.
        if (hasFocus && pendingLockAction != null) { String id = pendingLockId;Runnable action = pendingLockAction;pendingLockId = null;pendingLockAction = null;guarded(id, action); }
    }

    /**
     * Failures from open are turned into a toast. A false return from open (unknown id) is silent.
     */
    private void requestOpen(String id) {
        guarded(id, () -> { try { open(id); } catch (Exception error) { Toast.makeText(this, UiSettings.text(this, "تعذّر فتح التطبيق.", "Could not open app."), Toast.LENGTH_LONG).show(); } });
    }

    /**
     * Produces 64 lowercase hex characters from 32 random bytes. Masking with 0xff keeps negative
     * bytes from widening, so byte -1 prints as "ff" rather than a sign-extended value.
     */
    private String random() { byte[] bytes = new byte[32]; new SecureRandom().nextBytes(bytes); StringBuilder out = new StringBuilder(); for (byte b : bytes) out.append(String.format(Locale.US, "%02x", b & 0xff)); return out.toString(); }

    @Override
    public void onCreate(Bundle state) {
        // The RadioPlayback and AdhanPlayback singletons are created before the page exists,
        // because Bridge methods may reach them from the first script. The openPlay extra is
        // latched into pendingPlay so it can run after the page loads.
        super.onCreate(state); RadioPlayback.get(this); AdhanPlayback.get(this); pendingPlay = getIntent().getBooleanExtra("openPlay", false);
        // The token persists across launches, and a new one is created only when none is stored.
        // Existing phones stay paired until rotate is called.
        token = getPreferences(MODE_PRIVATE).getString("token", ""); if (token.isEmpty()) rotate();
        web = new WebView(this); setContentView(web); var settings = web.getSettings(); settings.setJavaScriptEnabled(true); settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setUseWideViewPort(true); settings.setLoadWithOverviewMode(true); settings.setDomStorageEnabled(true);
        // The Bridge is exposed to page scripts as window.TVNative.
        settings.setAllowFileAccess(false); settings.setAllowContentAccess(false); settings.setAllowUniversalAccessFromFileURLs(true); web.addJavascriptInterface(new Bridge(), "TVNative");
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                // This is set on every finished load. Until then eval refuses, and guarded skips
                // the page check.
                ready = true;
                // The extra is removed so that later loads of the same intent do not show the
                // startup settings again.
                if (getIntent().getBooleanExtra("showStartup", false)) { getIntent().removeExtra("showStartup");StartupSettings.show(TvActivity.this); }
                if (pendingPlay) { pendingPlay = false;guarded("local.tvmorph.tv.play", () -> startActivity(new Intent(TvActivity.this, IptvActivity.class))); }
            }
            // Any certificate error cancels that resource load.
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) { handler.cancel(); }
            // Returning true makes the WebView ignore every link navigation, so the page stays on
            // the bundled index.html.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return true; }
        });
        web.loadUrl("file:///android_asset/tv/index.html");
        // If the port cannot be bound, the server stays null, and onResume tries again on each
        // resume.
        try { server = new LanHttp(8787, this::handle); serverRunning = true; } catch (Exception error) {
            new AlertDialog.Builder(this).setMessage(UiSettings.text(this, "تعذّر فتح اتصال الموبايل. أعد تشغيل Morph TV.", "Phone connection could not start. Restart Morph TV."))
                .setPositiveButton(UiSettings.text(this, "تمام", "OK"), null).show();
        }
        // The pairing dialog opens by itself only on the very first ordinary launch. Launches for
        // IPTV or from boot skip it. The 1800 ms delay lets the page draw first.
        if (!getIntent().getBooleanExtra("openPlay", false) && !getIntent().getBooleanExtra("bootLaunch", false) && !getPreferences(MODE_PRIVATE).getBoolean("opened", false)) web.postDelayed(this::pairing, 1800);
        getPreferences(MODE_PRIVATE).edit().putBoolean("opened",true).apply();
    }

    /**
     * Calling this cuts off every paired phone, because authorized compares against the new value.
     * It is synchronized with authorized and the /pair block, so a request never sees a
     * half-swapped token.
     */
    private synchronized void rotate() { token = random(); getPreferences(MODE_PRIVATE).edit().putString("token", token).apply(); }

    /**
     * Each call makes a new code and resets its expiry, so an earlier code stops working even if
     * its dialog is still on screen.
     */
    private void pairing() {
        String ip = "";
        synchronized (this) {
            // For example, nextInt returning 42 gives "000042". The expiry is 300000 ms, which is
            // the five minutes the dialog text promises.
            code = String.format(Locale.US, "%06d", new SecureRandom().nextInt(1_000_000));
            expires = System.currentTimeMillis() + 300_000;
        }
        try {
            var interfaces = NetworkInterface.getNetworkInterfaces();
            // Takes the first site-local IPv4 address on an up, non-loopback interface. If none
            // exists or enumeration throws, ip stays empty and the dialog shows a blank address.
            while (interfaces.hasMoreElements()) { var interfaceInfo = interfaces.nextElement(); if (!interfaceInfo.isUp() || interfaceInfo.isLoopback()) continue; var addresses = interfaceInfo.getInetAddresses(); while (addresses.hasMoreElements()) { InetAddress address = addresses.nextElement(); if (address instanceof Inet4Address && address.isSiteLocalAddress()) { ip = address.getHostAddress(); break; } } if (!ip.isEmpty()) break; }
        } catch (Exception ignored) {}
        boolean arabic = UiSettings.language(this).equals("ar");
        // A model name beginning with "AFT" selects the Fire TV label; every other model shows the
        // Android label.
        String target = Build.MODEL.startsWith("AFT") ? "Amazon Fire TV" : "Android / Google TV";
        String message = arabic
            ? "افتح Morph TV على الموبايل ← التلفزيون ← " + target + "\nعنوان التلفزيون: " + ip + "\nكود الربط: " + code + "\nصالح لمدة ٥ دقائق. خلي التطبيق مفتوح أثناء الربط.\nالاتصال على شبكتك المحلية؛ استخدم شبكة موثوقة."
            : "Open Morph TV on your phone → TV → " + target + "\nTV IP address: " + ip + "\nPairing code: " + code + "\nValid for 5 minutes. Keep the app open while pairing.\nConnection stays on your local network. Use a trusted network.";
        // Arabic and English are chosen by the arabic flag. French, Chinese and Japanese then
        // overwrite all five strings, and any other language stays English.
        String language = UiSettings.language(this), title = arabic ? "Morph TV · ربط الموبايل" : "Morph TV · Connect phone", continueText = arabic ? "اكمل للتصميم" : "Continue", newCode = arabic ? "كود جديد" : "New code", unpair = arabic ? "إلغاء الأجهزة المرتبطة" : "Unpair devices";
        if (language.equals("fr")) { title = "Morph TV · Connecter le téléphone"; continueText = "Continuer"; newCode = "Nouveau code"; unpair = "Dissocier les appareils"; message = "Ouvrez Morph TV sur votre téléphone → Télévision → " + target + "\nAdresse IP de la TV : " + ip + "\nCode d’association : " + code + "\nValable 5 minutes. Gardez l’application ouverte pendant l’association.\nLa connexion reste sur votre réseau local. Utilisez un réseau de confiance."; }
        else if (language.equals("zh")) { title = "Morph TV · 连接手机"; continueText = "继续"; newCode = "新配对码"; unpair = "取消设备配对"; message = "在手机上打开 Morph TV → 电视 → " + target + "\n电视 IP 地址：" + ip + "\n配对码：" + code + "\n有效期为 5 分钟。配对时请保持应用开启。\n连接仅在本地网络内进行。请使用可信网络。"; }
        else if (language.equals("ja")) { title = "Morph TV · スマートフォンを接続"; continueText = "続ける"; newCode = "新しいコード"; unpair = "ペア設定を解除"; message = "スマートフォンで Morph TV を開く → テレビ → " + target + "\nテレビの IP アドレス：" + ip + "\nペア設定コード：" + code + "\n有効期限は 5 分です。ペア設定中はアプリを開いたままにしてください。\n接続はローカルネットワーク内で行われます。信頼できるネットワークを使用してください。"; }
        // "New code" re-enters pairing, which opens a fresh dialog with a new code. "Unpair" first
        // rotates the token, so old phones are rejected, then issues a code for re-pairing.
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(continueText, null)
            .setNeutralButton(newCode, (dialog, button) -> pairing())
            .setNegativeButton(unpair, (dialog, button) -> { rotate();pairing(); }).show();
    }

    /**
     * The three built-in entries always come first. Then come Leanback launcher activities, keyed
     * by package name, skipping this app and keeping only the first activity found per package.
     */
    JSONArray apps() throws Exception { JSONArray out = new JSONArray(); out.put(new JSONObject().put("id", "local.tvmorph.tv.prayer").put("name", "Prayer times")); out.put(new JSONObject().put("id", "local.tvmorph.tv.play").put("name", "Morph IPTV")); out.put(new JSONObject().put("id", "local.tvmorph.tv.radio").put("name", "Morph Radio")); var packageManager = getPackageManager(); var query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER); Set<String> seen = new HashSet<>(); for (ResolveInfo app : packageManager.queryIntentActivities(query, 0)) { String id = app.activityInfo.packageName; if (!id.equals(getPackageName()) && seen.add(id)) out.put(new JSONObject().put("id", id).put("name", String.valueOf(app.loadLabel(packageManager))).put("icon", appIcon(app, packageManager))); } return out; }
    /**
     * Each icon is drawn into a 64x64 bitmap and sent as a PNG data URL. Any failure, or a PNG
     * larger than 45000 bytes, yields an empty string, so one bad icon never breaks the list.
     */
    private String appIcon(ResolveInfo app, PackageManager packageManager) { try { Drawable drawable = app.loadIcon(packageManager); Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888); Canvas canvas = new Canvas(bitmap); drawable.setBounds(0, 0, 64, 64); drawable.draw(canvas); ByteArrayOutputStream stream = new ByteArrayOutputStream(); bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream); bitmap.recycle(); if (stream.size() > 45_000) return ""; return "data:image/png;base64," + Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP); } catch (Exception ignored) { return ""; } }
    /**
     * The prayer entry opens no new activity. It brings this screen forward and posts the page
     * call, so the call runs after the reorder.
     */
    private boolean open(String id) throws Exception { if (id.equals("local.tvmorph.tv.prayer")) { startActivity(new Intent(this, TvActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)); web.post(() -> web.evaluateJavascript("if(ClearTV.Prayer)ClearTV.Prayer.open()", null)); return true; }
        if (id.equals("local.tvmorph.tv.radio")) { startActivity(new Intent(this, RadioActivity.class)); return true; }
        if (id.equals("local.tvmorph.tv.play")) { startActivity(new Intent(this, IptvActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return true; }
        // An external id launches only if it is present in the current apps list and has a
        // Leanback launch intent. Otherwise false is returned.
        JSONArray apps = apps(); for (int index = 0; index < apps.length(); index++) if (apps.getJSONObject(index).getString("id").equals(id)) { Intent intent = getPackageManager().getLeanbackLaunchIntentForPackage(id); if (intent == null) return false; ExternalLaunch.open(this, intent); return true; } return false; }

    /**
     * Keeps tuner and passthrough inputs. Tuners are labelled TV, HDMI inputs get a port number
     * parsed from their label, and the rest are labelled AV. The sort puts TV first, then orders
     * by type name and by number within a type, so AV comes before HDMI and HDMI 1 before HDMI 2.
     * USB and extra sources are appended afterwards in their own order.
     */
    private JSONArray inputs() throws Exception { ArrayList<JSONObject> values = new ArrayList<>(); TvInputManager manager=(TvInputManager)getSystemService(TV_INPUT_SERVICE); for (TvInputInfo input : manager.getTvInputList()) { if (!input.isPassthroughInput() && input.getType() != TvInputInfo.TYPE_TUNER) continue; String type = input.getType() == TvInputInfo.TYPE_TUNER ? "TV" : (input.getType() == TvInputInfo.TYPE_HDMI ? "HDMI" : "AV"); String title = String.valueOf(input.loadLabel(this)); int hdmi = type.equals("HDMI") ? HdmiPort.number(0, title) : 0; values.add(new JSONObject().put("type", type).put("number", hdmi).put("id", input.getId()).put("connected", manager.getInputState(input.getId()) == TvInputManager.INPUT_STATE_CONNECTED).put("title", title)); } Collections.sort(values, (a, b) -> { String left = a.optString("type"), right = b.optString("type"); return left.equals(right) ? Integer.compare(a.optInt("number"), b.optInt("number")) : left.equals("TV") ? -1 : right.equals("TV") ? 1 : left.compareTo(right); }); JSONArray out = new JSONArray(); for (JSONObject value : values) out.put(value); for (JSONArray more : new JSONArray[]{UsbStorage.list(this), InputSources.list(this)}) for (int i = 0; i < more.length(); i++) out.put(more.get(i)); return out; }
    /**
     * Prefixed ids go straight to UsbStorage or InputSources. Any other id must match a current
     * input. Non-TV inputs are opened in passthrough mode, and the chosen HDMI entry is saved for
     * lastInputJson.
     */
    private boolean input(String id) throws Exception { if (id.startsWith("usb:")) { UsbStorage.open(this, id); return true; } if (id.startsWith(InputSources.PREFIX)) return InputSources.open(this, id); JSONArray values = inputs(); for (int i = 0; i < values.length(); i++) if (values.getJSONObject(i).getString("id").equals(id)) { InputLaunch.open(this, id, !values.getJSONObject(i).optString("type").equals("TV")); if (values.getJSONObject(i).optString("type").equals("HDMI")) getPreferences(MODE_PRIVATE).edit().putString("lastHdmi", values.getJSONObject(i).toString()).apply(); return true; } return false; }

    /**
     * The expression is wrapped in JSON.stringify, so the callback delivers a JSON string literal.
     * The tokener unquotes it, and the text is parsed again as an object. A result of undefined or
     * a non-object fails to parse and throws. The 8-second wait depends on the caller not being
     * the UI thread, because the callback is delivered there.
     */
    private JSONObject eval(String expression) throws Exception { if (!ready) throw new Exception("TV interface is loading"); CountDownLatch latch = new CountDownLatch(1); String[] holder = new String[1]; runOnUiThread(() -> web.evaluateJavascript("JSON.stringify(" + expression + ")", result -> { holder[0] = result; latch.countDown(); })); if (!latch.await(8, TimeUnit.SECONDS)) throw new Exception("TV interface timed out"); return new JSONObject(String.valueOf(new JSONTokener(holder[0]).nextValue())); }
    /**
     * Every rejection carries the same body, so only the status code tells 400, 401, 404, 409 and
     * 429 apart.
     */
    private LanHttp.Response deny(int status) throws Exception { return new LanHttp.Response(status, "application/json", "{\"error\":\"Not authorized or unavailable\"}".getBytes("UTF-8")); }
    /**
     * MessageDigest.isEqual compares the whole byte arrays rather than stopping at the first
     * difference. A missing header fails.
     */
    private synchronized boolean authorized(String value) { return value != null && MessageDigest.isEqual(token.getBytes(StandardCharsets.UTF_8), value.getBytes(StandardCharsets.UTF_8)); }

    /**
     * The order of checks matters. Subscription setup, /info and /pair are answered without a
     * token, and every later route needs x-tv-morph-token.
     */
    private LanHttp.Response handle(String method, String path, Map<String, String> headers, byte[] body) throws Exception {
        // Any non-null response from SubscriptionSetup ends routing before authorization.
        LanHttp.Response setup = SubscriptionSetup.handle(this, method, path, headers, body); if (setup != null) return setup;
        // Open to anyone on the network, so phones can identify the device and its features before
        // pairing.
        if (method.equals("GET") && path.equals("/info")) return LanHttp.Response.json(new JSONObject().put("service", "tv-morph-android").put("version", "0.8.80").put("capabilities", DeviceCapabilities.info(this)).put("themePacks", true).put("appMaintenance", true).put("selfUpdate", true).put("iptv", true).put("customAssets", true).put("name", Build.MANUFACTURER + " TV").put("model", Build.MODEL).put("os", "Android "+Build.VERSION.RELEASE).toString());
        // At most 6 pairing attempts per minute; a code is single-use and expires.
        if (method.equals("POST") && path.equals("/pair")) { synchronized (this) { long now=System.currentTimeMillis();if(now-attemptWindow>60_000){attemptWindow=now;attempts=0;} if(++attempts>6) return deny(429); JSONObject value = new JSONObject(new String(body, "UTF-8"));if(code==null||now>expires||!code.equals(value.optString("code")))return deny(401); code = null; return LanHttp.Response.json(new JSONObject().put("token", token).toString()); } }
        // The header name is looked up in lowercase, so LanHttp must supply lowercase keys for
        // this to match. The /pair block above, run under the same lock, allows at most six tries
        // per 60-second window and clears the code after one success.
        if (!authorized(headers.get("x-tv-morph-token"))) return deny(401);
        if (method.equals("GET") && path.equals("/status")) return LanHttp.Response.json("{\"connected\":true}");
        if (method.equals("GET") && path.equals("/state")) return LanHttp.Response.json(eval("window.ClearTV.getRemoteState()").toString());
        // Past this point only POST is served, and the body must be a JSON object, or the parse
        // throws before any route runs.
        if (!method.equals("POST")) return deny(404);
        JSONObject value = new JSONObject(new String(body, "UTF-8"));
        // ParentalTimer is read on the UI thread. The request waits up to 3 seconds and throws on
        // timeout.
        if (path.equals("/parental/status")) { FutureTask<String> action = new FutureTask<>(() -> ParentalTimer.status(this).toString()); runOnUiThread(action); return LanHttp.Response.json(action.get(3,TimeUnit.SECONDS)); }
        if (path.equals("/parental/action")) {
            String id = value.optString("id"), operation = value.optString("operation"); int minutes = value.optInt("minutes", -1);
            // Because && binds tighter than ||, "stop" needs no minutes, while "time" needs 1 to
            // 1440 minutes. The default of -1 fails that range.
            if (!AppLocks.valid(this, id) || !(operation.equals("stop") || operation.equals("time") && minutes >= 1 && minutes <= 1440)) return deny(400);
            // Without the accessibility grant, a 200 with an error message is returned instead of
            // acting.
            if (!HomeOverrideService.granted(this)) return LanHttp.Response.json("{\"error\":\"Enable Morph TV in TV Settings > Accessibility first.\"}");
            // The same boolean fills both applied and timeUpRequested, and a false result adds the
            // time_up_unavailable code.
            if (operation.equals("stop")) { FutureTask<Boolean> action = new FutureTask<>(() -> ParentalTimer.stop(this, id)); runOnUiThread(action);boolean requested = action.get(3,TimeUnit.SECONDS);return LanHttp.Response.json(new JSONObject().put("applied", requested).put("timeUpRequested", requested).put("errorCode", requested ? "" : "time_up_unavailable").toString()); }
            // Time changes are not applied here. ParentRemoteActivity asks on the TV for
            // confirmation, which is why the reply says confirmationRequired.
            runOnUiThread(() -> startActivity(new Intent(this, ParentRemoteActivity.class).putExtra("app", id).putExtra("operation", operation).putExtra("minutes", minutes).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
            return LanHttp.Response.json("{\"confirmationRequired\":true}");
        }
        // The reply only says the request was sent. Whether the screen shows now or waits for
        // focus is decided in requestMaintenance.
        if (path.equals("/maintenance")) { requestMaintenance(); return LanHttp.Response.json("{\"sent\":true,\"confirmationRequired\":true}"); }
        // The request body is spliced into the script as a JSON literal. The page's command result
        // is returned as the response.
        if (path.equals("/theme-packs")) return LanHttp.Response.json(eval("window.ClearTV.ThemePacks.command(" + value.toString() + ")").toString());
        // TvUpdater.source is handed the URL on the request thread before the update starts on the
        // UI thread. A failure to start appears only as a toast on the TV.
        if (path.equals("/update")) { String url = value.optString("url");TvUpdater.source(url); runOnUiThread(()-> { try{TvUpdater.start(this,url);}catch(Exception error){Toast.makeText(this,"Update unavailable",Toast.LENGTH_LONG).show();}}); return LanHttp.Response.json("{\"queued\":true,\"confirmationRequired\":true}"); }
        if (path.equals("/profiles")) {
            String operation = value.optString("operation", "list"); if (!Arrays.asList("list","create","select").contains(operation)) return deny(400);
            // Changing or creating a profile is refused with 409 while any player activity is
            // active. Listing is always allowed.
            if (!operation.equals("list") && (IptvActivity.active != null || RadioActivity.active != null || PlayerActivity.active != null)) return deny(409);
            return LanHttp.Response.json(eval("window.ClearTV.familyAction(" + JSONObject.quote(operation) + "," + value.toString() + ")").toString());
        }
        if (path.equals("/settings")) return LanHttp.Response.json(UiSettings.save(this, value).toString());
        // The reply reports refreshed as soon as refresh returns.
        if (path.equals("/iptv/refresh")) { IptvStore.get(this).refresh(); return LanHttp.Response.json("{\"refreshed\":true}"); }
        // Connection errors become a 200 reply with connected false and the exception message,
        // instead of a failed request.
        if (path.equals("/iptv/connect")) { try { return LanHttp.Response.json(IptvStore.get(this).connect(value).toString()); } catch (Exception error) { return LanHttp.Response.json(new JSONObject().put("connected", false).put("error", error.getMessage()).toString()); } }
        if (path.equals("/iptv/open")) { guarded("local.tvmorph.tv.play", () -> startActivity(new Intent(this, IptvActivity.class))); return LanHttp.Response.json("{\"sent\":true}"); }
        // Any failure while summarizing is reported as configured false.
        if (path.equals("/iptv/summary")) { try { return LanHttp.Response.json(IptvStore.get(this).summary().toString()); } catch (Exception error) { return LanHttp.Response.json("{\"configured\":false}"); } }
        if (path.equals("/iptv/list")) return LanHttp.Response.json(IptvStore.get(this).list(value).toString());
        if (path.equals("/iptv/categories")) return LanHttp.Response.json(IptvStore.get(this).categories(value.optString("kind", "live")).toString());
        // The value object is captured for later use, because guarded may defer the launch until
        // focus or the prayer check passes.
        if (path.equals("/iptv/play")) { guarded("local.tvmorph.tv.play", () -> { try { IptvActivity.play(this, value); } catch (Exception error) { Toast.makeText(this, UiSettings.text(this, "تعذّر بدء التشغيل.", "Could not start playback."), Toast.LENGTH_LONG).show(); }});return LanHttp.Response.json("{\"sent\":true}"); }
        // The inner null check is repeated because the active player may finish between posting
        // and running.
        if (path.equals("/iptv/clear")) { IptvStore.get(this).clear(); if(IptvActivity.active!=null)IptvActivity.active.runOnUiThread(()->{if(IptvActivity.active!=null)IptvActivity.active.finish();});return LanHttp.Response.json("{\"cleared\":true}"); }
        // The key goes to the first target that applies: volume keys go to the system, then the
        // radio screen, then the player, SETTINGS opens IPTV settings when IPTV is closed, and
        // otherwise the key goes to the IPTV screen or the page.
        if (path.equals("/remote/key")) {
            String key = value.optString("key"), sent;
            // The three volume keys use the music stream, with the system volume UI shown. MUTE
            // toggles rather than forcing mute on.
            if (Arrays.asList("VOLUP", "VOLDOWN", "MUTE").contains(key)) { AudioManager audio=(AudioManager)getSystemService(AUDIO_SERVICE); audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, key.equals("VOLUP")?AudioManager.ADJUST_RAISE:key.equals("VOLDOWN")?AudioManager.ADJUST_LOWER:AudioManager.ADJUST_TOGGLE_MUTE,AudioManager.FLAG_SHOW_UI);sent="{\"sent\":true}"; }
            else if (RadioActivity.active != null) { RadioActivity active = RadioActivity.active; runOnUiThread(() -> { if (!active.isFinishing()) active.key(key); }); sent = "{\"sent\":true}"; }
            else if (PlayerActivity.active != null) sent = new JSONObject().put("sent", PlayerActivity.active.key(key)).toString();
            else if (key.equals("SETTINGS") && IptvActivity.active == null) {
                // This launch goes through guarded like any other IPTV start, so the lock and
                // prayer checks apply.
                guarded("local.tvmorph.tv.play", () -> startActivity(new Intent(this, IptvActivity.class).putExtra("showSettings", true))); sent = "{\"sent\":true}";
            } else sent = (IptvActivity.active != null ? IptvActivity.active.remote("key", key) : eval("window.ClearTV.Remote.key(" + JSONObject.quote(key) + ")")).toString();
            return LanHttp.Response.json(sent);
        }
        // Text over 500 characters is rejected with 400. While the player is in front, typing is
        // refused with a message telling the user to go back to the library search field.
        if (path.equals("/remote/text")) { String text = value.optString("text");if(text.length()>500)return deny(400);return LanHttp.Response.json(PlayerActivity.active!=null?"{\"sent\":false,\"error\":\"ارجع للمكتبة وحدد خانة البحث الأول.\"}":(IptvActivity.active!=null?IptvActivity.active.remote("text",text):eval("window.ClearTV.Remote.text(" + JSONObject.quote(text) + ")")).toString()); }
        if (path.equals("/config")) return LanHttp.Response.json(eval("window.ClearTV.applyRemoteConfig(" + value.toString() + ")").toString());
        // A missing "pins" array throws, so the request fails instead of sending an empty list.
        if (path.equals("/pins")) return LanHttp.Response.json(eval("window.ClearTV.setRemotePins(" + value.getJSONArray("pins").toString() + ")").toString());
        // confirmationRequired reflects the lock state when the request arrived. The launch itself
        // goes through requestOpen asynchronously.
        if (path.equals("/open")) { String id = value.optString("id");requestOpen(id);return LanHttp.Response.json(new JSONObject().put("sent", true).put("confirmationRequired", AppLocks.locked(this, id)).toString()); }
        return deny(404);
    }

    /**
     * The page is told it is hidden before the activity pauses, so it can react to losing the
     * screen.
     */
    @Override protected void onPause() { if (web != null) web.evaluateJavascript("if(window.ClearTV&&ClearTV.Prayer)ClearTV.Prayer.setVisible(false)",null); super.onPause(); }
    /**
     * Each resume restarts the parental window for this package, shows the page again, retries a
     * server that failed to start, resumes any update, and pushes the current language into the
     * page.
     */
    @Override protected void onResume() { super.onResume(); ParentalTimer.window(this,getPackageName());if (web != null) web.evaluateJavascript("if(window.ClearTV&&ClearTV.Prayer)ClearTV.Prayer.setVisible(true)",null); if (server == null) try { server = new LanHttp(8787, this::handle); serverRunning = true; } catch (Exception ignored) {} TvUpdater.resume(this); if(web!=null)web.evaluateJavascript("if(window.MorphLocale)MorphLocale.set("+JSONObject.quote(UiSettings.language(this))+")",null); }
    /**
     * Extras arriving on a reused activity are acted on only once the page is ready. An openPlay
     * that arrives before the page is ready is parked in pendingPlay for onPageFinished. A
     * home-category intent is sent to the page as a HOME key.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); if(intent.getBooleanExtra("showStartup",false)&&ready){intent.removeExtra("showStartup");StartupSettings.show(this);} if(intent.hasCategory(Intent.CATEGORY_HOME)&&ready)web.evaluateJavascript("if(window.ClearTV&&ClearTV.Remote)ClearTV.Remote.key('HOME')",null); if (intent.getBooleanExtra("openPlay",false)) { if(ready)guarded("local.tvmorph.tv.play",() -> startActivity(new Intent(this,IptvActivity.class)));else pendingPlay=true; } }
    /**
     * Back never finishes the activity here. It is given to the page as RETURN, or to ClearTV.back
     * when the remote object is missing.
     */
    @SuppressWarnings("deprecation") @Override public void onBackPressed() { web.evaluateJavascript("if(window.ClearTV&&ClearTV.Remote)ClearTV.Remote.key('RETURN');else if(window.ClearTV)ClearTV.back()",null); }
    /**
     * Closing the server clears serverRunning, which is static and so visible to other classes.
     * The WebView is destroyed last.
     */
    @Override protected void onDestroy() { if (server != null) { server.close(); serverRunning = false; } web.destroy(); super.onDestroy(); }

    // D-pad center is forwarded to the page as an Enter key event.
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER && web != null && web.hasFocus()) {
            // A synthetic key event with keyCode 13 is built, and repeat is true for auto-repeated
            // presses. It is dispatched on the focused element, or on the document if none has
            // focus.
            if (event.getAction() == KeyEvent.ACTION_DOWN || event.getAction() == KeyEvent.ACTION_UP) web.evaluateJavascript("(function(){var e=new Event('"+(event.getAction()==KeyEvent.ACTION_DOWN?"keydown":"keyup")+"',{bubbles:true,cancelable:true});Object.defineProperty(e,'keyCode',{value:13});Object.defineProperty(e,'repeat',{value:"+(event.getRepeatCount()>0)+"});(document.activeElement||document).dispatchEvent(e);})()",null);
            // D-pad center is consumed for every action while the WebView has focus, so the
            // WebView's own handling never sees it.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Page scripts call these methods off the UI thread, which is why UI work is posted with
     * runOnUiThread or passed through guarded.
     */
    public final class Bridge {
        @JavascriptInterface public void storeSearch(String value) {
            String name = value == null ? "" : value.trim();
            // Blank names and names over 100 characters are ignored without any message.
            if (name.isEmpty() || name.length() > 100) return;
            // The manufacturer picks the store package, the URI scheme and the query key; the name
            // is added as an encoded query parameter.
            boolean amazon = "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
            String market = amazon ? "com.amazon.venezia" : "com.android.vending";
            Uri uri = Uri
                .parse(amazon ? "amzn://apps/android" : "market://search")
                .buildUpon()
                .appendQueryParameter(amazon ? "s" : "q", name)
                .build();
            Intent intent = new Intent(Intent.ACTION_VIEW, uri).setPackage(market);
            // The store package is the lock id, so a locked store needs unlocking before a search
            // opens it.
            guarded(market, () -> {
                try { startActivity(intent); }
                catch (Exception ignored) {
                    Toast.makeText(
                        TvActivity.this,
                        UiSettings.text(TvActivity.this, "متجر التطبيقات غير متاح على الجهاز.", "The app store is unavailable on this device."),
                        Toast.LENGTH_LONG
                    ).show();
                }
            });
        }
        @JavascriptInterface public void deviceSettings() { runOnUiThread(() -> SystemSettingsTools.openSystem(TvActivity.this)); }
        @JavascriptInterface public void wifiSettings() { runOnUiThread(() -> NetworkSettings.open(TvActivity.this)); }
        @JavascriptInterface public void maintenance() { requestMaintenance(); }
        /**
         * Reports whether the app is locked and its remaining parental time, or "{}" if either
         * lookup throws.
         */
        @JavascriptInterface public String appParentalState(String id) { try { return new JSONObject().put("locked",AppLocks.locked(TvActivity.this,id)).put("remainingMs",ParentalTimer.remaining(TvActivity.this,id)).toString(); } catch (Exception ignored) { return "{}"; } }
        @JavascriptInterface public void appPin(String id) { runOnUiThread(() -> AppLocks.appPin(TvActivity.this,id)); }
        @JavascriptInterface public void appUnlock(String id) { runOnUiThread(() -> AppLocks.unlockApp(TvActivity.this,id)); }
        @JavascriptInterface public void appTime(String id) { runOnUiThread(() -> { if(AppLocks.valid(TvActivity.this,id))AppLocks.timerSettings(TvActivity.this,id); }); }
        @JavascriptInterface public void appLocks() { runOnUiThread(() -> AppLocks.settings(TvActivity.this)); }
        @JavascriptInterface public void returnSettings() { runOnUiThread(() -> StartupSettings.showReturn(TvActivity.this)); }
        @JavascriptInterface public void startup() { runOnUiThread(() -> StartupSettings.show(TvActivity.this)); }
        @JavascriptInterface public String deviceInfo() { try{return DeviceCapabilities.info(TvActivity.this).toString();}catch(Exception ignored){return "{}";} }
        @JavascriptInterface public void bootSettings() { runOnUiThread(() -> StartupSettings.showBoot(TvActivity.this)); }
        @JavascriptInterface public String appsJson() { try { return apps().toString(); } catch (Exception ignored) { return "[]"; } }
        @JavascriptInterface public void launch(String id) { requestOpen(id); }
        /**
         * The saved HDMI entry is returned only if an input with the same id still exists, so the
         * page gets fresh state such as connected. Otherwise it gets "{}".
         */
        @JavascriptInterface public String lastInputJson() { try { JSONObject last=new JSONObject(getPreferences(MODE_PRIVATE).getString("lastHdmi","{}"));JSONArray values=inputs();for(int i=0;i<values.length();i++)if(values.getJSONObject(i).optString("id").equals(last.optString("id")))return values.getJSONObject(i).toString(); } catch (Exception ignored) {} return "{}"; }
        @JavascriptInterface public String inputsJson() { try { return inputs().toString(); } catch (Exception ignored) { return "[]"; } }
        /**
         * A false return from input is rethrown so that both an unknown id and a launch error show
         * the same toast.
         */
        @JavascriptInterface public void input(String id) { runOnUiThread(()->{try{if(!TvActivity.this.input(id))throw new Exception("Input unavailable");}catch(Exception error){Toast.makeText(TvActivity.this,UiSettings.text(TvActivity.this,"تعذّر فتح المصدر. تأكد من إعداد قنوات التلفزيون وتوصيل المصدر.","Could not open this input. Check TV channel setup and the source connection."),Toast.LENGTH_LONG).show();}}); }
        private void inputSource(String id) throws Exception { TvActivity.this.input(id); }
        @JavascriptInterface public String settingsJson() { try { return UiSettings.get(TvActivity.this).toString(); } catch (Exception ignored) { return "{}"; } }
        @JavascriptInterface public void saveSettings(String value) { try { UiSettings.save(TvActivity.this,new JSONObject(value)); } catch (Exception ignored) {} }
        @JavascriptInterface public String radioStatus() { return RadioPlayback.get(TvActivity.this).status().toString(); }
        @JavascriptInterface public void radioToggle() { runOnUiThread(() -> RadioPlayback.get(TvActivity.this).toggle()); }
        /**
         * The schedule text is passed to AdhanPlayback on the calling bridge thread, without
         * posting to the UI thread.
         */
        @JavascriptInterface public void adhanSchedule(String value) { AdhanPlayback.get(TvActivity.this).update(value); }
        @JavascriptInterface public void radioStop() { runOnUiThread(() -> RadioPlayback.get(TvActivity.this).stop()); }
        @JavascriptInterface public String radioJson() { try { return RadioActivity.catalog(TvActivity.this).toString(); } catch (Exception ignored) { return "[]"; } }
        /**
         * The station name rides along as an extra, so RadioActivity can start on it after the
         * lock check.
         */
        @JavascriptInterface public void radio(String name) { guarded("local.tvmorph.tv.radio", () -> startActivity(new Intent(TvActivity.this, RadioActivity.class).putExtra("station", name))); }
        @JavascriptInterface public void browser() {
            runOnUiThread(() -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/"));
                    // Only an activity that handles a plain https view intent counts as a browser.
                    // Its package name becomes the lock id checked by guarded.
                    ResolveInfo browser = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    if (browser == null) { Toast.makeText(TvActivity.this, UiSettings.text(TvActivity.this, "مفيش متصفح مثبت على التلفزيون. ثبّت متصفح متوافق وجرب تاني.", "No browser is installed. Install a TV browser and try again."), Toast.LENGTH_LONG).show(); return; }
                    guarded(browser.activityInfo.packageName, () -> { try { startActivity(intent); } catch (Exception ignored) { Toast.makeText(TvActivity.this, UiSettings.text(TvActivity.this, "تعذّر فتح المتصفح.", "Could not open the browser."), Toast.LENGTH_LONG).show(); } });
                } catch (Exception ignored) { Toast.makeText(TvActivity.this, UiSettings.text(TvActivity.this, "تعذّر فتح المتصفح.", "Could not open the browser."), Toast.LENGTH_LONG).show(); }
            });
        }
        @JavascriptInterface public void iptvSettings() { guarded("local.tvmorph.tv.play", () -> startActivity(new Intent(TvActivity.this, IptvActivity.class).putExtra("showSettings", true))); }
        @JavascriptInterface public void iptv() { guarded("local.tvmorph.tv.play", () -> startActivity(new Intent(TvActivity.this, IptvActivity.class))); }
        /**
         * A new dialog and a new code appear on each call, which invalidates any code shown
         * earlier.
         */
        @JavascriptInterface public void pairing() { runOnUiThread(TvActivity.this::pairing); }
        /**
         * Finishing closes the server in onDestroy, so paired phones lose their connection.
         */
        @JavascriptInterface public void exit() { runOnUiThread(TvActivity.this::finish); }
    }
}
