package local.tvmorph.tv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** Test helpers: turn the main looper while other threads work, find views, and call the LAN API. */
final class Host {
    /** Drops what an earlier test left in the app's statics: the screens in front and the IPTV store, which holds that test's application. */
    static void fresh() throws Exception {
        // Screens left in front by an earlier test are dropped first.
        IptvActivity.active = null; PlayerActivity.active = null; RadioActivity.active = null;
        // Private fields are set by reflection: queued goes back to false and internal to "".
        for (String name : new String[]{"queued", "internal"}) { java.lang.reflect.Field field = ParentalTimer.class.getDeclaredField(name); field.setAccessible(true); field.set(null, name.equals("queued") ? (Object) false : ""); }
        // Clearing the shared playback instances means the next test creates new ones.
        for (Class<?> single : new Class<?>[]{RadioPlayback.class, AdhanPlayback.class}) { java.lang.reflect.Field field = single.getDeclaredField("instance"); field.setAccessible(true); field.set(null, null); }
        // The IPTV store is cleared as well, so it does not keep an earlier test's application.
        java.lang.reflect.Field showing = TimeUpActivity.class.getDeclaredField("showing"); showing.setAccessible(true); showing.set(null, ""); java.lang.reflect.Field field = IptvStore.class.getDeclaredField("instance"); field.setAccessible(true); field.set(null, null); }

    /**
     * Polls for up to ten seconds, idling the main looper before each check and sleeping 15 ms
     * between checks. It fails with an AssertionError when time runs out.
     */
    static void until(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); if (done.getAsBoolean()) return; Thread.sleep(15); }
        throw new AssertionError("Timed out waiting");
    }

    /** Runs work on another thread while the main looper keeps turning, as Android's would. */
    static <T> T meanwhile(Callable<T> work) throws Exception {
        // task.get rethrows a failure of the work wrapped in an ExecutionException.
        FutureTask<T> task = new FutureTask<>(work); new Thread(task).start(); until(task::isDone); return task.get();
    }

    /**
     * Depth-first, with the root before its children, so matches come back in child order.
     */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return out;
    }

    /** Types the values into a dialog's fields and presses its positive button; then waits for the PIN check. */
    static void enter(android.app.AlertDialog dialog, String... values) throws Exception {
        // Idling first lets the dialog finish showing before its fields are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        List<android.widget.EditText> fields = views(dialog.getWindow().getDecorView(), android.widget.EditText.class);
        // Values fill the fields in order; more values than fields throws.
        for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
        android.widget.Button ok = dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE); ok.performClick();
        // Returns once the dialog has closed or its positive button is enabled again.
        until(() -> !dialog.isShowing() || ok.isEnabled());
    }

    /**
     * The most recently shown AlertDialog, whichever code opened it.
     */
    static android.app.AlertDialog dialog() { return org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog(); }

    static final class Reply {
        final int status; final String body;
        Reply(int status, String body) { this.status = status; this.body = body; }
        JSONObject json() throws Exception { return new JSONObject(body); }
    }

    /**
     * Runs request on another thread so that a server answering through the main looper can
     * respond.
     */
    static Reply http(String method, String path, String token, String body) throws Exception { return meanwhile(() -> request(method, path, token, body)); }

    /** A request written by hand, for headers HttpURLConnection keeps to itself (Host). */
    static Reply raw(String method, String path, String host, String body) throws Exception {
        try (java.net.Socket socket = new java.net.Socket("127.0.0.1", 8787)) {
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // Connection: close makes the server end the stream, so readAllBytes returns after one
            // reply.
            socket.getOutputStream().write((method + " " + path + " HTTP/1.1\r\nHost: " + host + "\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            socket.getOutputStream().write(bytes); socket.getOutputStream().flush();
            String all = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // In "HTTP/1.1 200 OK", characters 9 to 11 are the status; the body is everything
            // after the first blank line.
            return new Reply(Integer.parseInt(all.substring(9, 12)), all.substring(all.indexOf("\r\n\r\n") + 4));
        }
    }

    /** The request alone, for a thread of the test's own. */
    static Reply request(String method, String path, String token, String body) throws Exception {
        {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8787" + path).openConnection();
            c.setRequestMethod(method); c.setConnectTimeout(5000); c.setReadTimeout(15000);
            // The token header is sent only when a token is given, so calls with null test the
            // unauthenticated path.
            if (token != null) c.setRequestProperty("x-tv-morph-token", token);
            if (body != null) { c.setDoOutput(true); try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); } }
            int status = c.getResponseCode();
            // Statuses of 400 and above are read from the error stream, which may be null and then
            // leaves an empty body.
            try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream(); if (in != null) in.transferTo(out);
                return new Reply(status, out.toString(StandardCharsets.UTF_8));
            } finally { c.disconnect(); }
        }
    }
}
