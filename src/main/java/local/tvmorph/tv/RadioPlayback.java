/*
 * A process-wide singleton streams one radio station at a time through MediaPlayer and reports a
 * state ("stopped", "connecting", "playing" or "paused") with a localized message to at most one
 * attached listener. play looks the station up in the catalog and checks its availability and the
 * parental time budget, then prepares the stream asynchronously under a 12-second timeout. The
 * prepared callback requests audio focus before starting. A generation counter, bumped by every
 * release, lets callbacks from an abandoned player notice they are outdated and do nothing.
 * Lifecycle callbacks count started activities so playback stops half a second after none is
 * visible.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

final class RadioPlayback {
    static final String ID = "local.tvmorph.tv.radio";
    private static RadioPlayback instance;
    private final Context app;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private AudioFocusRequest focus;
    private Listener listener;
    private String selected = "", state = "stopped", message = "", viewer = "";
    /**
     * generation is captured by each play; every release increments it, so listeners of an older
     * player see a mismatch and return. visible counts activities started but not yet stopped.
     */
    private int generation, visible;
    /**
     * True only from the current player's prepared callback until the next release; timeout, pause
     * and toggle rely on it.
     */
    private boolean prepared;

    static RadioPlayback get(Context context) {
        // Keeping the application context means the singleton never holds an activity, and the
        // lifecycle callbacks are registered once, with the single instance.
        if (instance == null) instance = new RadioPlayback(context.getApplicationContext());
        return instance;
    }

    private RadioPlayback(Context context) {
        app = context;
        ((Application) app).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) {}
            public void onActivityResumed(Activity a) {}
            public void onActivityPaused(Activity a) {}
            public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            public void onActivityDestroyed(Activity a) {}
            public void onActivityStarted(Activity a) {
                visible++;
                // Cancels a pending background stop, so moving from one activity to the next
                // within 500 ms keeps the radio playing.
                handler.removeCallbacks(background);
                // Video playback and the time-up screen silence the radio at once.
                if (a instanceof PlayerActivity || a instanceof TimeUpActivity) stop();
            }
            public void onActivityStopped(Activity a) {
                // Clamped so an unmatched stop cannot drive the count negative and block the
                // background stop.
                visible = Math.max(0, visible - 1);
                if (visible == 0) handler.postDelayed(background, 500);
            }
        });
    }

    interface Listener { void changed(String id, String state, String message); }

    /**
     * A newly attached listener gets the current state immediately, unless no station has been
     * selected yet.
     */
    void attach(Listener value) { listener = value; if (!selected.isEmpty()) value.changed(selected, state, message); }
    /**
     * Only the listener that is current is cleared, so a late detach from an older screen leaves a
     * newer one attached.
     */
    void detach(Listener value) { if (listener == value) listener = null; }

    /**
     * UiSettings.text takes the Arabic text before the English one, the reverse of this helper's
     * order.
     */
    private String t(String en, String ar) { return UiSettings.text(app, ar, en); }
    private String currentViewer() { return UiSettings.prefs(app).getString("viewerId", "default"); }

    private void publish(String value, String text) {
        state = value; message = text;
        if (listener != null) listener.changed(selected, state, message);
    }

    JSONObject status() {
        // If the viewer profile changed since play, stop is posted rather than run inline, so the
        // JSON returned by this call still shows the old state.
        if (!viewer.isEmpty() && !viewer.equals(currentViewer())) handler.post(this::stop);
        try { return new JSONObject().put("id", selected).put("state", state).put("message", message).put("active", player != null); }
        catch (Exception ignored) { return new JSONObject(); }
    }

    private void release() {
        // release leaves state and message alone; each caller publishes its own outcome
        // afterwards.
        generation++; prepared = false; handler.removeCallbacks(timeout); ParentalTimer.leave(ID);
        if (player != null) { player.release(); player = null; }
        if (focus != null) ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocusRequest(focus);
        focus = null;
    }

    /**
     * selected is kept, so toggle can replay the same station after a stop.
     */
    void stop() { release(); viewer = ""; publish("stopped", t("Radio stopped", "تم إيقاف الراديو")); }

    void play(String id) {
        JSONObject station = null;
        try {
            JSONArray stations = RadioActivity.catalog(app);
            // If ids repeat, the last matching entry wins; a catalog failure leaves station null.
            for (int index = 0; index < stations.length(); index++) if (id.equals(stations.getJSONObject(index).optString("id"))) station = stations.getJSONObject(index);
        } catch (Exception ignored) {}
        // An unknown id returns without touching the current playback or state.
        if (station == null) return;
        if (!station.optBoolean("available", true) || ParentalTimer.remaining(app, ID) == 0) { stop(); return; }
        // run is read after release has incremented generation, so it identifies this player only.
        release(); selected = id; viewer = currentViewer(); int run = generation;
        publish("connecting", t("Connecting…", "جاري الاتصال…"));
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        player.setOnPreparedListener(ready -> {
            if (run != generation) return; prepared = true; handler.removeCallbacks(timeout);
            if (!audioFocus()) { stop(); return; }
            try { ready.start(); ParentalTimer.enter(app, ID); publish("playing", t("On air", "على الهواء")); }
            catch (Exception failed) { stop(); }
        });
        // Returning true stops MediaPlayer from also calling the completion listener, which would
        // replace this message with "Radio stopped".
        player.setOnErrorListener((bad, what, extra) -> { if (run == generation) { release(); publish("stopped", t("Stream unavailable. Select Reconnect to try again.", "البث غير متاح. اضغط إعادة الاتصال للمحاولة.")); } return true; });
        player.setOnCompletionListener(done -> { if (run == generation) stop(); });
        // The timeout starts only after prepareAsync is accepted; a bad URL or data source is
        // reported immediately instead.
        try { player.setDataSource(app, Uri.parse(station.getString("streamUrl"))); player.prepareAsync(); handler.postDelayed(timeout, 12000); }
        catch (Exception failed) { release(); publish("stopped", t("Could not connect to the stream", "تعذر الاتصال بالبث")); }
    }

    private final Runnable timeout = () -> { if (!prepared) { release(); publish("stopped", t("Connection failed. Select Reconnect to try again.", "تعذر الاتصال. اضغط إعادة الاتصال للمحاولة.")); } };

    private boolean audioFocus() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Any earlier request is abandoned first, so only one focus request is held at a time.
        if (focus != null) audio.abandonAudioFocusRequest(focus);
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .setOnAudioFocusChangeListener(change -> { if (change < 0) pause(); }).build();
        return audio.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void pause() {
        // Nothing can be paused before preparation completes.
        if (player == null || !prepared) return;
        try { player.pause(); } catch (Exception ignored) {}
        ParentalTimer.leave(ID); publish("paused", t("Paused", "متوقف مؤقتًا"));
    }

    void toggle() {
        // After a stop the last station plays again; before preparation finishes there is nothing
        // to resume.
        if ("stopped".equals(state) && !selected.isEmpty()) { play(selected); return; }
        if (player == null || !prepared) return;
        // From "paused", an exhausted parental budget stops instead of resuming, and a refused
        // focus request leaves the player paused.
        if ("playing".equals(state)) pause();
        else if (ParentalTimer.remaining(app, ID) == 0) stop();
        else if (audioFocus()) { try { player.start(); ParentalTimer.enter(app, ID); publish("playing", t("On air", "على الهواء")); } catch (Exception failed) { stop(); } }
    }

    /**
     * visible is checked again when the delay fires, in case an activity started without the
     * callback being removed.
     */
    private final Runnable background = () -> { if (visible == 0) stop(); };
}
