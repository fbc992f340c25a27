/*
 * Plays a bundled adhan recording over whichever activity is in front when a scheduled item comes
 * due, using one shared instance for the whole process. A main-thread tick runs every second and
 * checks each adhan item in the JSON schedule from update against the time between the previous
 * tick and now, using AdhanWindow.due. start stops radio, pauses a PlayerActivity if one is in
 * front, prepares the audio asynchronously and shows AdhanScreen. stop tears all of that down, and
 * it is reached from completion, errors, the button, a time cap, disabling or leaving the app. All
 * fields are read and written on the main looper.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AdhanPlayback {
    /**
     * Created on the first get; later calls reuse it and ignore their context argument.
     */
    private static AdhanPlayback instance;
    private final Application app;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private JSONObject schedule = new JSONObject();
    /**
     * Lower bound of the due window; it is moved forward on every tick and on every resume.
     */
    private long previous = System.currentTimeMillis();
    private Activity foreground;
    private MediaPlayer audio;
    private Dialog dialog;
    /**
     * The player paused for the current adhan, with resumeVideo holding whether pauseForAdhan said
     * it was playing.
     */
    private PlayerActivity interrupted;
    private boolean resumeVideo;

    static AdhanPlayback get(Context context) {
        if (instance == null) instance = new AdhanPlayback((Application) context.getApplicationContext());
        return instance;
    }

    private AdhanPlayback(Application app) {
        this.app = app;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle state) {}
            public void onActivityStarted(Activity activity) {}
            // Resetting previous here means times that passed while nothing was in front are not
            // played on return.
            public void onActivityResumed(Activity activity) { foreground = activity; previous = System.currentTimeMillis(); }
            public void onActivityPaused(Activity activity) {
                if (foreground == activity) {
                    foreground = null;
                    // Moving between screens pauses one and resumes the next within this delay, so
                    // playback continues; if nothing resumes, it stops without resuming video.
                    handler.postDelayed(() -> { if (foreground == null) stop(false); }, 300);
                }
            }
            public void onActivityStopped(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            public void onActivityDestroyed(Activity activity) {
                // A destroyed player is released from the adhan so no later stop tries to resume
                // it.
                if (interrupted == activity) stop(false);
            }
        });
        handler.post(tick);
    }

    /**
     * Parsing happens on the caller's thread and the swap on the main thread; invalid JSON is
     * dropped and the old schedule kept.
     */
    void update(String value) {
        try {
            JSONObject next = new JSONObject(value);
            handler.post(() -> {
                schedule = next;
                if (!next.optBoolean("enabled")) stop(true);
            });
        } catch (JSONException ignored) {}
    }

    /**
     * Stops at once when already on the main looper, otherwise posts; video is never resumed on
     * this path.
     */
    void stopForInput() { if (Looper.myLooper() == Looper.getMainLooper()) stop(false); else handler.post(() -> stop(false)); }
    void cancel() { handler.post(() -> stop(true)); }

    private final Runnable tick = new Runnable() {
        public void run() {
            long now = System.currentTimeMillis();
            // When skipped, previous still advances below, so skipped times are not played later.
            if (schedule.optBoolean("enabled") && foreground != null && !(foreground instanceof TimeUpActivity)) {
                JSONArray items = schedule.optJSONArray("items");
                if (items != null) for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    // Example: previous 10:00:00.000, now 10:00:01.000, at 10:00:00.500 is due; a
                    // tick gap of 90 s or more matches nothing.
                    if (item == null || !item.optBoolean("adhan") || !AdhanWindow.due(item.optLong("at"), previous, now, true)) continue;
                    // The stored marker keeps the same prayer from being played twice.
                    String marker = item.optString("name") + "|" + item.optLong("at");
                    SharedPreferences prefs = app.getSharedPreferences("morph-adhan", Context.MODE_PRIVATE);
                    // Only the last marker is stored; break starts at most one adhan per tick.
                    if (!marker.equals(prefs.getString("last", ""))) {
                        prefs.edit().putString("last", marker).apply();
                        start(item.optString("name"));
                        break;
                    }
                }
            }
            previous = now;
            handler.postDelayed(this, 1000);
        }
    };

    private void start(String prayer) {
        // Clears any earlier playback before the foreground check, so an early return leaves
        // nothing running.
        stop(true);
        Activity activity = foreground;
        if (activity == null || activity.isFinishing()) return;
        try {
            RadioPlayback.get(app).stop();
            interrupted = activity instanceof PlayerActivity ? (PlayerActivity) activity : null;
            resumeVideo = interrupted != null && interrupted.pauseForAdhan();
            audio = new MediaPlayer();
            audio.setAudioAttributes(
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            // Any voice value other than "makka" falls back to "egypt".
            String voice = "makka".equals(schedule.optString("voice")) ? "makka" : "egypt";
            try (AssetFileDescriptor descriptor = app.getAssets().openFd("tv/assets/prayer-" + voice + ".mp3")) {
                audio.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            }
            // Clamped to 0..100, default 60: 150 gives 1.0, 60 gives 0.6.
            float volume = Math.max(0, Math.min(100, schedule.optInt("volume", 60))) / 100f;
            audio.setVolume(volume, volume);
            audio.setLooping(false);
            audio.setOnCompletionListener(done -> stop(true));
            audio.setOnErrorListener((player, what, extra) -> { stop(true); return true; });
            audio.setOnPreparedListener(player -> {
                // Discards audio that finished preparing after it was stopped or replaced, or with
                // nothing in front.
                if (audio != player || foreground == null) { stop(false); return; }
                player.start();
            });
            audio.prepareAsync();
            dialog = AdhanScreen.show(activity, prayer, () -> stop(true));
            // Caps playback at 270 s (4.5 minutes) even without a completion event.
            handler.postDelayed(limit, 270_000);
        } catch (Exception ignored) { stop(true); }
    }

    private final Runnable limit = () -> stop(true);

    private void stop(boolean restore) {
        // Removing the cap first keeps an old timer from cutting off a later adhan.
        handler.removeCallbacks(limit);
        MediaPlayer player = audio;
        // Clearing the field before release makes a late prepared callback see audio != player.
        audio = null;
        if (player != null) {
            player.setOnCompletionListener(null);
            player.setOnErrorListener(null);
            player.release();
        }
        Dialog current = dialog;
        dialog = null;
        if (current != null) current.dismiss();
        PlayerActivity interruptedPlayer = interrupted;
        boolean shouldResume = resumeVideo;
        interrupted = null;
        resumeVideo = false;
        // Video resumes only when restore is asked, it was playing before, and that player is
        // still in front.
        if (interruptedPlayer != null) interruptedPlayer.endAdhan(restore && shouldResume && foreground == interruptedPlayer);
    }
}
