/*
 * Lets a phone on the same network add an IPTV subscription by scanning a QR code shown on the TV.
 * show() creates a one-time key that lasts five minutes, ties it to this device's IPv4 address on
 * port 8787, and shows the setup URL as a QR code. handle() serves the setup page and accepts the
 * connect POST only when the key, the deadline and the Host header all match. The static fields
 * are shared between the UI thread and request threads and are only changed under the class lock.
 * The busy flag lets one connect run at a time and stops a new QR while it runs.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

import local.cleartv.mobile.LanHttp;

import org.json.JSONObject;

final class SubscriptionSetup {
    /**
     * Current one-time key. It is null when no setup is open, after a successful connect, or after
     * its own dialog is dismissed.
     */
    private static String secret;
    /**
     * Deadline on the elapsedRealtime clock, so wall-clock changes do not move it.
     */
    private static long until;
    private static boolean busy;
    private static String authority;
    private static AlertDialog dialog;

    /**
     * Returns the first site-local IPv4 address found on an interface that is up, not loopback and
     * not virtual. Failing that, it returns the first other non-link-local IPv4 address. If there
     * is none it throws, and show() turns that into its toast.
     */
    private static String address() throws Exception {
        String fallback = null;
        for (Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
                ifaces != null && ifaces.hasMoreElements();) {
            NetworkInterface iface = ifaces.nextElement();
            if (!iface.isUp() || iface.isLoopback() || iface.isVirtual()) continue;
            for (Enumeration<InetAddress> addrs = iface.getInetAddresses(); addrs.hasMoreElements();) {
                InetAddress a = addrs.nextElement();
                if (!(a instanceof Inet4Address) || a.isLoopbackAddress() || a.isLinkLocalAddress()) continue;
                if (a.isSiteLocalAddress()) return a.getHostAddress();
                if (fallback == null) fallback = a.getHostAddress();
            }
        }
        if (fallback != null) return fallback;
        throw new Exception("Local network unavailable");
    }

    static void show(Activity activity) {
        try {
            synchronized (SubscriptionSetup.class) { if (busy) throw new Exception(); }
            // The old dialog's dismiss listener checks its own key, so whenever it runs it leaves
            // the new secret below untouched.
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
            if (!TvActivity.serverRunning) throw new Exception();
            String key;
            String url;
            synchronized (SubscriptionSetup.class) {
                // A connect that started since the check above keeps its claim.
                if (busy) throw new Exception();
                // 24 random bytes become 48 lowercase hex characters; e.g. byte -1 gives b & 255 =
                // 255, which prints as "ff".
                byte[] token = new byte[24];
                new SecureRandom().nextBytes(token);
                StringBuilder built = new StringBuilder();
                for (byte b : token) {
                built.append(String.format(Locale.US, "%02x", b & 255));
                }
                key = built.toString();
                secret = key;
                until = SystemClock.elapsedRealtime() + 5 * 60 * 1000L;
                authority = address() + ":" + 8787;
                // The key sits in the fragment, which browsers do not send in the GET request, so
                // the page itself must read it and post it back.
                url = "http://" + authority + "/subscription-setup#" + key;
            }
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(28, 20, 28, 20);
            ImageView qr = new ImageView(activity);
            BitMatrix matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 420, 420);
            Bitmap code = Bitmap.createBitmap(420, 420, Bitmap.Config.ARGB_8888);
            // One setPixel per pixel of the 420x420 matrix: black for set modules, white
            // otherwise.
            for (int y = 0; y < 420; y++) for (int x = 0; x < 420; x++) code.setPixel(x, y, matrix.get(x, y) ? 0xff000000 : 0xffffffff);
            qr.setImageBitmap(code); layout.addView(qr, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 420));
            TextView instruction = new TextView(activity);
            instruction.setText(UiSettings.text(activity,
                    "امسح الكود بكاميرا الموبايل، اكتب الاشتراك واضغط ربط. الموبايل والتلفزيون على نفس الشبكة. صالح ٥ دقائق.",
                    "Scan with your phone camera, enter your subscription and connect. Use the same Wi-Fi. Valid for 5 minutes."));
            instruction.setTextSize(18); layout.addView(instruction);
            dialog = new AlertDialog.Builder(activity)
                    .setTitle(UiSettings.text(activity, "إضافة اشتراك من الموبايل", "Add subscription from phone"))
                    .setView(layout).setNegativeButton(UiSettings.text(activity, "إغلاق", "Close"), null).create();
            // The listener clears the secret only if it is still this dialog's key, and frees the
            // QR bitmap.
            dialog.setOnDismissListener(d -> { synchronized (SubscriptionSetup.class) { if (key.equals(secret)) secret = null; } if (dialog == d) dialog = null; code.recycle(); });
            dialog.show();
        } catch (Exception e) { Toast.makeText(activity, UiSettings.text(activity,
                    "تعذّر إنشاء الربط. تأكد من الشبكة وافتح رئيسية Morph TV أولًا.",
                    "Could not start setup. Check the network and open Morph TV home first."), Toast.LENGTH_LONG).show(); }
    }

    /**
     * Returns null for paths it does not serve, so the caller can route the request elsewhere.
     */
    static LanHttp.Response handle(Context context, String method, String path,
                                   Map<String, String> headers, byte[] body) throws Exception {
        if (method.equals("GET") && path.equals("/subscription-setup")) {
            try (InputStream html = context.getAssets().open("iptv/subscription-setup.html");
                    ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                for (int read; (read = html.read(buffer)) != -1;) out.write(buffer, 0, read);
                LanHttp.Response response = new LanHttp.Response(200, "text/html; charset=utf-8", out.toByteArray());
                // The CSP blocks all outside resources and lets the page post only to this server.
                response.headers.put("Referrer-Policy", "no-referrer");
                response.headers.put("Content-Security-Policy",
                        "default-src 'none'; script-src 'unsafe-inline'; style-src 'unsafe-inline'; connect-src 'self'; form-action 'none'; frame-ancestors 'none'");
                return response;
            }
        }
        if (!path.equals("/subscription-connect")) return null;
        // Non-POST requests and bodies over 16000 bytes get a 400 before any JSON parsing.
        if (!method.equals("POST") || body.length > 16000) return new LanHttp.Response(400, "application/json", "{}".getBytes("UTF-8"));
        JSONObject value = new JSONObject(new String(body, "UTF-8"));
        // optString gives "" when the key is missing, so the comparison below fails.
        String key = value.optString("key");
        synchronized (SubscriptionSetup.class) {
            // MessageDigest.isEqual compares the keys without stopping at the first differing
            // byte. A missing, expired or wrong-host setup gets the same 401 response.
            if (secret == null || SystemClock.elapsedRealtime() > until || !authority.equals(headers.get("host"))
                    || !MessageDigest.isEqual(secret.getBytes("UTF-8"), key.getBytes("UTF-8")))
                return new LanHttp.Response(401, "application/json",
                        "{\"error\":\"الرابط انتهى. افتح QR جديد من التلفزيون.\"}".getBytes("UTF-8"));
            // This is checked only after the key matches, so only a holder of the valid key sees
            // the 409.
            if (busy) return new LanHttp.Response(409, "application/json", "{\"error\":\"جاري الربط…\"}".getBytes("UTF-8"));
            busy = true;
        }
        try {
            // Runs outside the lock so other requests are not held up while the account connects.
            IptvStore.get(context).connect(value.getJSONObject("account"));
            // Clearing the secret on success makes the QR single-use.
            synchronized (SubscriptionSetup.class) { secret = null; busy = false; }
            // handle() runs off the main thread, so the dialog and toast work is posted to the
            // main looper.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                IptvActivity.subscriptionConnected();
                Toast.makeText(context, UiSettings.text(context,
                        "تم ربط الاشتراك من الموبايل",
                        "Subscription connected from phone"), Toast.LENGTH_LONG).show();
            });
            return LanHttp.Response.json("{\"connected\":true}");
        } catch (Exception e) {
            // The secret stays set on failure, so the phone can retry until the deadline.
            synchronized (SubscriptionSetup.class) { busy = false; }
            return LanHttp.Response.json(new JSONObject().put("error", UiSettings.text(context,
                    "تعذّر الربط. راجع البيانات وصلاحية الاشتراك.",
                    "Connection failed. Check subscription details and validity.")).toString());
        }
    }
}
