/*
 * Plays a URI through one of two engines behind a MediaPlayer-style interface: a platform
 * VideoView, or a Media3 ExoPlayer that draws on a SurfaceView with a SubtitleView on top. Callers
 * choose the engine with network, useBuffered or useLiveBuffered before calling setVideoURI, which
 * tears down the previous player, bumps epoch and builds the new one. Each engine callback
 * compares its captured generation with epoch, so events from a released player are dropped.
 * Media3 events are turned into MediaPlayer listener calls with a null player, and the menu
 * methods read or override Media3 track selection, keeping choices in UiSettings.prefs.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.SubtitleView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Video view backed by Media3, with the system VideoView as the fallback
 * engine when the modern engine is not selected.
 */
class BufferedVideo extends FrameLayout {

    /**
     * Platform engine, created only when modern is false at setVideoURI time; null while Media3
     * plays and after stopPlayback.
     */
    private VideoView system;
    /**
     * Media3 engine; most Media3-only methods below return early, return empty results or show a
     * notice when this is null.
     */
    private ExoPlayer exo;
    private SurfaceView surface;
    private SubtitleView subtitles;
    /**
     * MediaPlayer handed to the VideoView prepared callback, kept so setMuted can reach an already
     * prepared system player; cleared by stopPlayback.
     */
    private MediaPlayer systemEngine;

    /** Playback generation; callbacks from an older generation are ignored. */
    private int epoch;
    /**
     * Display size of the current video, with width already scaled by the pixel aspect ratio;
     * reset to 16 by 9 for each item and overwritten by the Media3 size callback with values of at
     * least 1.
     */
    int width = 16;
    int height = 9;

    /**
     * Listeners live on this view rather than on a player, so they outlast engine rebuilds;
     * stopPlayback clears only the seek-complete and size-changed ones.
     */
    private MediaPlayer.OnPreparedListener prepared;
    private MediaPlayer.OnInfoListener info;
    private MediaPlayer.OnErrorListener error;
    private MediaPlayer.OnCompletionListener completion;
    private MediaPlayer.OnSeekCompleteListener seekComplete;
    private MediaPlayer.OnVideoSizeChangedListener sizeChanged;
    /**
     * ready marks the first Media3 READY of the current item, waiting means a BUFFERING_START was
     * sent and its END is still owed, seeking means a Media3 seek awaits READY; all three are
     * reset by stopPlayback.
     */
    private boolean ready;
    private boolean waiting;
    private boolean seeking;
    /**
     * Applied to each new engine as it is built or prepared, and to the live one by setMuted.
     */
    private boolean muted;
    /**
     * Read only by setVideoURI, so changing the engine choice affects the next item, not the one
     * playing.
     */
    private boolean modern;

    BufferedVideo(Context context) {
        super(context);
        setFocusable(true);
    }

    /** Whether the Media3 engine is selected. */
    boolean buffered() {
        return modern;
    }

    void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) { prepared = listener; }
    void setOnInfoListener(MediaPlayer.OnInfoListener listener) { info = listener; }
    void setOnErrorListener(MediaPlayer.OnErrorListener listener) { error = listener; }
    void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) { completion = listener; }
    void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) { seekComplete = listener; }
    void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener l) { sizeChanged = l; }

    /** Starts a fresh player without exposing stale callbacks from an older item. */
    void setVideoURI(Uri uri, Map<String, String> headers) {
        // stopPlayback runs first so epoch is incremented before generation is captured below; the
        // listeners created here therefore match only this item.
        stopPlayback();
        rendered = false;
        width = 16;
        height = 9;
        failureInformation = "";
        responseStatus = 0;
        final int generation = epoch;
        if (!modern) {
            system = new VideoView(getContext()) {
                @Override
                protected void onMeasure(int widthSpec, int heightSpec) {
                    // Fill the whole view instead of letterboxing.
                    setMeasuredDimension(MeasureSpec.getSize(widthSpec),
                            MeasureSpec.getSize(heightSpec));
                }
            };
            addView(system, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
            system.setOnPreparedListener(player -> {
                if (generation != epoch) return;
                systemEngine = player;
                // Mute state is applied here because the system MediaPlayer is first reachable in
                // this callback.
                player.setVolume(muted ? 0 : 1, muted ? 0 : 1);
                if (prepared != null) prepared.onPrepared(player);
            });
            system.setOnInfoListener((player, what, extra) -> {
                if (generation != epoch) return false;
                // Records the first rendered frame for hasVideoFrame; the info event is still
                // forwarded, returning false when no listener is set.
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) rendered = true;
                return info != null && info.onInfo(player, what, extra);
            });
            // Returns true only when the current generation's listener exists and reports the
            // error as handled.
            system.setOnErrorListener((player, what, extra) ->
                    generation == epoch && error != null && error.onError(player, what, extra));
            system.setOnCompletionListener(player -> {
                if (generation == epoch && completion != null) completion.onCompletion(player);
            });
            system.setVideoURI(uri, headers);
            return;
        }

        surface = new SurfaceView(getContext());
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        subtitles = new SubtitleView(getContext());
        subtitles.setUserDefaultStyle();
        subtitles.setUserDefaultTextSize();
        subtitleAppearance();
        addView(subtitles, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        ActivityManager manager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Without an ActivityManager the buffer choice below falls through to 48 MiB, because its
        // low-memory test also requires a non-null manager.
        int memoryClass = manager == null ? 128 : manager.getMemoryClass();
        // Byte target: 8 MiB for live streams; 16 MiB on low-RAM devices or a memory class of 128
        // MB or less; otherwise 48 MiB. For example, a memory class of 192 on an ordinary device
        // gives 48 MiB.
        int bufferBytes = liveMode ? 8 * 1024 * 1024
                : manager != null && (manager.isLowRamDevice() || memoryClass <= 128)
                ? 16 * 1024 * 1024 : 48 * 1024 * 1024;
        // Arguments are minimum buffer, maximum buffer, buffer needed to start, and buffer needed
        // after a rebuffer: live keeps 5 to 15 s and resumes after 2.5 s, on-demand keeps 20 to 60
        // s and resumes after 3 s. With time not prioritised over size, reaching the byte target
        // can stop loading before the minimum duration, and a zero back buffer keeps no played
        // media for backward seeks.
        DefaultLoadControl control = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        liveMode ? 5000 : 20000,
                        liveMode ? 15000 : 60000,
                        1000,
                        liveMode ? 2500 : 3000)
                .setTargetBufferBytes(bufferBytes)
                .setPrioritizeTimeOverSizeThresholds(false)
                .setBackBuffer(0, false)
                .build();
        // The lookup uses the exact key User-Agent; a differently cased key does not set the
        // agent, though the default request properties still send every header.
        String userAgent = headers == null ? null : headers.get("User-Agent");
        // Forward the complete header set, not only the user agent.
        DataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent(userAgent)
                .setDefaultRequestProperties(headers == null ? Collections.emptyMap() : headers)
                .setConnectTimeoutMs(15_000).setReadTimeoutMs(20_000);
        // A network root replaces the HTTP factory entirely, so the headers and timeouts
        // configured above do not apply to those loads.
        if (networkRoot != null) {
            http = () -> new LanMediaDataSource(getContext(), networkRoot);
        }
        // With a root, the LanMediaDataSource factory is used directly; otherwise
        // DefaultDataSource handles local and content URIs and hands http and https to the factory
        // above.
        DataSource.Factory source = networkRoot == null
                ? new DefaultDataSource.Factory(getContext(), http) : http;
        // Tracks that the renderers report as beyond their capabilities are not selected
        // automatically.
        DefaultTrackSelector selector = new DefaultTrackSelector(getContext());
        selector.setParameters(selector.buildUponParameters()
                .setExceedRendererCapabilitiesIfNecessary(false));
        // Decoder fallback lets Media3 try another decoder when the preferred one fails to
        // initialise.
        exo = new ExoPlayer.Builder(getContext(), new DefaultRenderersFactory(getContext())
                .setEnableDecoderFallback(true))
                .setTrackSelector(selector)
                .setLoadControl(control)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(source))
                .build();
        // The second argument makes the player manage audio focus itself.
        exo.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true);
        exo.setVideoSurfaceView(surface);
        exo.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (generation != epoch) return;
                // READY reports prepared once per item, closes an open stall with BUFFERING_END,
                // and then completes any pending seek.
                if (state == Player.STATE_READY) {
                    if (!ready) { ready = true; if (prepared != null) prepared.onPrepared(null); }
                    if (waiting) {
                        waiting = false;
                        // Buffering start is only reported after the first READY, so initial
                        // loading is not reported as a stall.
                        if (info != null) info.onInfo(null, MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
                    }
                    finishSeek(generation);
                } else if (state == Player.STATE_BUFFERING && ready && !waiting) {
                    waiting = true;
                    if (info != null) info.onInfo(null, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
                } else if (state == Player.STATE_ENDED && completion != null) {
                    completion.onCompletion(null);
                }
            }

            @Override
            public void onRenderedFirstFrame() {
                if (generation == epoch) rendered = true;
            }

            @Override
            public void onVideoSizeChanged(VideoSize size) {
                if (generation != epoch) return;
                // Width is scaled by pixel aspect: 720 by 576 with a ratio of 1.4222 gives 1023 by
                // 576 after truncation. The unknown size 0 by 0 becomes 1 by 1.
                width = Math.max(1, (int) (size.width * size.pixelWidthHeightRatio));
                height = Math.max(1, size.height);
                requestLayout();
                // The listener gets the corrected size, not the raw decoder size.
                if (sizeChanged != null) sizeChanged.onVideoSizeChanged(null, width, height);
            }

            @Override
            public void onCues(CueGroup cueGroup) {
                if (generation == epoch && subtitles != null) {
                    subtitles.setCues(cueGroup.cues);
                }
            }

            @Override
            public void onPlayerError(PlaybackException exception) {
                // With no error listener, failureInformation and responseStatus keep their reset
                // values.
                if (generation != epoch || error == null) return;
                // Map Media3's failure domains onto MediaPlayer error extras while
                // keeping the exact code in the failure information.
                int framework = exception.errorCode;
                // For example, code 2004 with a 404 response yields "Media3: 2004
                // (ERROR_CODE_IO_BAD_HTTP_STATUS) · HTTP 404" and the extra MEDIA_ERROR_IO.
                failureInformation = "Media3: " + framework + " (" + exception.getErrorCodeName() + ")";
                Throwable cause = exception;
                // Walks at most ten levels of causes and stops at the first
                // InvalidResponseCodeException, keeping its HTTP status for responseStatus().
                for (int depth = 0; cause != null && depth < 10; depth++, cause = cause.getCause()) {
                    if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                        responseStatus = ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
                        failureInformation += " · HTTP " + responseStatus;
                        break;
                    }
                }
                int mapped;
                // Media3 codes are grouped by thousands: 2xxx input/output, 3xxx parsing, 4xxx and
                // 5xxx decoding and audio output; any other code maps to extra 0.
                if (framework >= 2_000 && framework < 3_000) mapped = MediaPlayer.MEDIA_ERROR_IO;
                else if (framework >= 3_000 && framework < 4_000) mapped = MediaPlayer.MEDIA_ERROR_MALFORMED;
                else if (framework >= 4_000 && framework < 6_000) mapped = MediaPlayer.MEDIA_ERROR_UNSUPPORTED;
                else mapped = 0;
                // what is always MEDIA_ERROR_UNKNOWN with the domain in extra; the listener's
                // return value is ignored.
                error.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, mapped);
            }
        });
        // Volume and language preferences are applied before the item is set and prepared, so
        // initial track selection already honours them.
        exo.setVolume(muted ? 0 : 1);
        languagePreferences();
        exo.setMediaItem(MediaItem.fromUri(uri));
        exo.prepare();
    }

    /** Root handed to LanMediaDataSource; null for ordinary URIs. */
    private String networkRoot;
    /**
     * Read only while setVideoURI builds the load control, so it affects the next item only.
     */
    private boolean liveMode;
    /**
     * Set by the first rendered frame from either engine; cleared for each new item and when
     * recoverVideoQuality switches tracks.
     */
    private boolean rendered;
    /**
     * Stays 0 unless a Media3 error carries an HTTP response code.
     */
    private int responseStatus;
    private String failureInformation = "";

    /** HTTP status reported by the network stack, if a remote stream was refused. */
    int responseStatus() { return responseStatus; }
    /** Precise Media3 failure domain plus HTTP status when available. */
    String failureInformation() { return failureInformation; }

    /**
     * Selects Media3 unconditionally and keeps the root for later calls.
     */
    void network(String root, boolean live) { networkRoot = root; modern = true; liveMode = live; }
    /**
     * A previously set network root keeps Media3 selected even when local is false; live mode is
     * always cleared.
     */
    void useBuffered(boolean local) { modern = networkRoot != null || local; liveMode = false; }
    /** Short buffers for live streams. */
    void useLiveBuffered() { modern = true; liveMode = true; }
    boolean hasVideoFrame() { return rendered; }

    /** Whether the current media has a video track. */
    boolean videoExpected() {
        // With Media3 the answer comes from the current track groups, so it is false until tracks
        // are known; without it the stored size decides, and the default 16 by 9 counts as video.
        if (exo != null) {
            for (Tracks.Group group : exo.getCurrentTracks().getGroups()) {
                if (group.getType() == C.TRACK_TYPE_VIDEO && group.length > 0) return true;
            }
            return false;
        }
        return width > 1 && height > 1;
    }

    /**
     * Switches to the next lower supported video track. Returns false when no
     * lower track is left.
     */
    boolean recoverVideoQuality() {
        // Picks the largest supported, unselected video track with fewer pixels than the playing
        // format. Playing 1920 by 1080 with 1280 by 720 and 640 by 360 offered chooses 720; at 640
        // by 360 nothing smaller remains and it returns false.
        if (exo == null) return false;
        Format current = exo.getVideoFormat();
        if (current == null) return false;
        long currentPixels = (long) Math.max(1, current.width) * Math.max(1, current.height);
        Tracks.Group bestGroup = null; int bestIndex = -1; long bestPixels = -1;
        for (Tracks.Group group : exo.getCurrentTracks().getGroups()) {
            if (group.getType() != C.TRACK_TYPE_VIDEO) continue;
            for (int index = 0; index < group.length; index++) {
                Format format = group.getTrackFormat(index);
                // Unknown dimensions clamp to 1, so such tracks rank as a single pixel.
                long pixels = (long) Math.max(1, format.width) * Math.max(1, format.height);
                if (group.isTrackSupported(index) && !group.isTrackSelected(index)
                        && pixels < currentPixels && pixels > bestPixels) {
                    bestGroup = group; bestIndex = index; bestPixels = pixels;
                }
            }
        }
        if (bestGroup == null) return false;
        // Cleared so hasVideoFrame reports false until the new track renders a frame.
        rendered = false;
        // The override replaces any earlier video override; the data saver flag is left as it was.
        exo.setTrackSelectionParameters(exo.getTrackSelectionParameters().buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                .setOverrideForType(new TrackSelectionOverride(bestGroup.getMediaTrackGroup(), bestIndex))
                .build());
        return true;
    }

    /**
     * Reports seek completion once per seek, only for the current generation and only when the
     * player is READY; called from the READY callback and after seekTo.
     */
    private void finishSeek(int generation) {
        if (generation == epoch && seeking && exo != null
                && exo.getPlaybackState() == Player.STATE_READY) {
            seeking = false;
            if (seekComplete != null) seekComplete.onSeekComplete(null);
        }
    }

    // ---- Transport and timeline ----
    void setMuted(boolean mute) {
        // Stored so the next engine starts with the same mute state.
        muted = mute;
        if (exo != null) exo.setVolume(mute ? 0 : 1);
        if (systemEngine != null) {
            try {
                // IllegalStateException from the system player is swallowed, so a player in a
                // state that rejects setVolume keeps its old volume.
                systemEngine.setVolume(mute ? 0 : 1, mute ? 0 : 1);
            } catch (IllegalStateException ignored) { }
        }
    }
    void start() { if (exo != null) exo.play(); else if (system != null) system.start(); }
    void pause() { if (exo != null) exo.pause(); else if (system != null) system.pause(); }
    boolean isPlaying() {
        // Media3 counts playWhenReady as playing even while buffering, except after the media has
        // ended.
        return exo != null ? exo.getPlayWhenReady() && exo.getPlaybackState() != Player.STATE_ENDED
                : system != null && system.isPlaying();
    }
    int getDuration() {
        // An unknown Media3 duration is negative and becomes 0; values above Integer.MAX_VALUE
        // milliseconds are capped.
        return exo != null ? (int) Math.min(Integer.MAX_VALUE, Math.max(0, exo.getDuration()))
                : system != null ? system.getDuration() : 0;
    }
    int getCurrentPosition() {
        return exo != null ? (int) Math.min(Integer.MAX_VALUE, exo.getCurrentPosition())
                : system != null ? system.getCurrentPosition() : 0;
    }
    int getBufferPercentage() {
        return exo != null ? exo.getBufferedPercentage()
                : system != null ? system.getBufferPercentage() : 0;
    }
    /**
     * Milliseconds of media loaded ahead of the playhead; always 0 for the system engine.
     */
    long bufferedAhead() {
        return exo != null ? Math.max(0, exo.getBufferedPosition() - exo.getCurrentPosition()) : 0;
    }
    void seekTo(int milliseconds) {
        if (exo != null) {
            // seeking is set before the seek so the READY callback it triggers reports completion;
            // the posted check covers a seek where no READY state change arrives. new Handler()
            // needs a Looper on the calling thread.
            seeking = true;
            exo.seekTo(milliseconds);
            final int generation = epoch;
            // Report completion if the player is already ready after the seek.
            new Handler().post(() -> finishSeek(generation));
        } else if (system != null) {
            system.seekTo(milliseconds);
        }
    }
    float rate(float value) {
        // Only Media3 supports rate changes; the return is the speed the player actually reports
        // after the request.
        if (exo == null) throw new IllegalStateException("Player not ready");
        exo.setPlaybackSpeed(value);
        return exo.getPlaybackParameters().speed;
    }

    private static String value(int number, String suffix) {
        // Non-positive numbers, including Media3's -1 for unknown, show as a dash: (48000, " Hz")
        // gives "48000 Hz", (-1, " Hz") gives "—".
        return number > 0 ? number + suffix : "—";
    }

    /** Codec and stream details available from the active Media3 formats. */
    String streamInformation() {
        // Returns an empty string for the system engine; missing formats or fields show as a dash.
        if (exo == null) return "";
        Format video = exo.getVideoFormat();
        Format audio = exo.getAudioFormat();
        return "Video codec: " + (video == null || video.sampleMimeType == null ? "—" : video.sampleMimeType)
                + "\nDeclared FPS: " + (video == null || video.frameRate <= 0 ? "—" : String.format(java.util.Locale.US, "%.2f", video.frameRate))
                + "\nDeclared video bitrate: " + (video == null ? "—" : value(video.bitrate, " bit/s"))
                + "\nAudio codec: " + (audio == null || audio.sampleMimeType == null ? "—" : audio.sampleMimeType)
                + "\nAudio channels: " + (audio == null ? "—" : value(audio.channelCount, ""))
                + "\nAudio sample rate: " + (audio == null ? "—" : value(audio.sampleRate, " Hz"));
    }

    /**
     * Builds a menu label: a selected English track without a label, MIME audio/mp4a-latm and two
     * channels gives "✓ en · mp4a-latm · 2 ch". Only the audio/ and application/ MIME prefixes are
     * stripped.
     */
    private String trackLabel(Format format, int index, boolean selected) {
        StringBuilder text = new StringBuilder();
        text.append(selected ? "✓ " : "");
        if (format.label != null) text.append(format.label);
        else if (format.language != null) text.append(format.language);
        else text.append("Track ").append(index + 1);
        if (format.sampleMimeType != null) {
            text.append(" · ").append(format.sampleMimeType.replace("audio/", "").replace("application/", ""));
        }
        if (format.channelCount > 0) text.append(" · ").append(format.channelCount).append(" ch");
        return text.toString();
    }

    /** Applies persisted subtitle typography to the active Media3 subtitle view. */
    void subtitleAppearance() {
        // Does nothing until setVideoURI has created the Media3 subtitle view; there it runs after
        // the user defaults, so saved size, padding and colour override them. The text has a black
        // outline on transparent background and window.
        if (subtitles == null) return;
        android.content.SharedPreferences preferences = UiSettings.prefs(getContext());
        subtitles.setFractionalTextSize(preferences.getFloat("subtitleSize", 0.0533f));
        subtitles.setBottomPaddingFraction(preferences.getFloat("subtitleBottom", 0.08f));
        subtitles.setStyle(new CaptionStyleCompat(preferences.getInt("subtitleColor", Color.WHITE),
                Color.TRANSPARENT, Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_OUTLINE,
                Color.BLACK, null));
    }

    /**
     * Reapplies saved audio and subtitle languages and the data saver setting.
     * Call after changing {@link UiSettings#prefs}.
     */
    void languagePreferences() {
        // Merges into the current parameters, so existing overrides stay; a null language clears
        // that preference, and videoDataSaver forces the lowest bitrate.
        if (exo == null) return;
        android.content.SharedPreferences preferences = UiSettings.prefs(getContext());
        String preferredAudio = preferences.getString("preferredAudio", null);
        String preferredSubtitle = preferences.getString("preferredSubtitle", null);
        exo.setTrackSelectionParameters(exo.getTrackSelectionParameters().buildUpon()
                .setPreferredAudioLanguage(preferredAudio)
                .setPreferredTextLanguage(preferredSubtitle)
                .setForceLowestBitrate(preferences.getBoolean("videoDataSaver", false))
                .build());
    }

    String qualityLabel() {
        // Media3 reports the selected variant; otherwise the last known height is used.
        Format video = exo == null ? null : exo.getVideoFormat();
        // Media3 shows the selected format's height, or the fallback text when there is none; the
        // system engine shows the stored height.
        int display = exo != null ? video == null ? 0 : video.height : height;
        return display > 1 ? display + "p" : UiSettings.text(getContext(), "الجودة", "Quality");
    }

    /** Reusable chrome choices for quality, exposing Auto and the video variants. */
    List<PlayerChoice> chromeQualities(Runnable reopen) {
        ArrayList<PlayerChoice> choices = new ArrayList<>();
        if (exo == null) return choices;
        TrackSelectionParameters parameters = exo.getTrackSelectionParameters();
        // Auto counts as selected only when data saver is off and no video group has an override.
        boolean auto = !parameters.forceLowestBitrate;
        for (Tracks.Group group : exo.getCurrentTracks().getGroups()) {
            if (group.getType() == C.TRACK_TYPE_VIDEO
                    && parameters.overrides.containsKey(group.getMediaTrackGroup())) auto = false;
        }
        choices.add(new PlayerChoice(UiSettings.text(getContext(), "تلقائي", "Auto"), auto, () -> {
            if (exo == null) return;
            exo.setTrackSelectionParameters(exo.getTrackSelectionParameters().buildUpon()
                    .clearOverridesOfType(C.TRACK_TYPE_VIDEO).setForceLowestBitrate(false).build());
            // Choosing Auto or a variant also stores data saver as off, then runs reopen.
            UiSettings.prefs(getContext()).edit().putBoolean("videoDataSaver", false).apply();
            reopen.run();
        }));
        for (Tracks.Group group : exo.getCurrentTracks().getGroups()) {
            if (group.getType() != C.TRACK_TYPE_VIDEO) continue;
            for (int index = 0; index < group.length; index++) {
                if (!group.isTrackSupported(index)) continue;
                Format format = group.getTrackFormat(index);
                TrackSelectionOverride override = parameters.overrides.get(group.getMediaTrackGroup());
                // A variant is marked from the stored override, not from the player's actual
                // selection, so under Auto no variant is marked.
                boolean selected = override != null && override.trackIndices.contains(index);
                String label = format.height > 0 ? format.height + "p"
                        : UiSettings.text(getContext(), "جودة المصدر", "Source quality");
                // For example, height 720 with bitrate 2,500,000 gives "720p · 2.5 Mbps".
                if (format.bitrate > 0) label += " · " + String.format(java.util.Locale.US, "%.1f Mbps", format.bitrate / 1_000_000f);
                int capturedIndex = index;
                choices.add(new PlayerChoice(label, selected, () -> {
                    if (exo == null) return;
                    exo.setTrackSelectionParameters(exo.getTrackSelectionParameters().buildUpon()
                            .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                            .setForceLowestBitrate(false)
                            .setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), capturedIndex))
                            .build());
                    UiSettings.prefs(getContext()).edit().putBoolean("videoDataSaver", false).apply();
                    reopen.run();
                }));
            }
        }
        return choices;
    }

    /** Reusable player-chrome audio or subtitle choices. */
    List<PlayerChoice> chromeTracks(int type, Runnable addFile, Runnable reopen) {
        ArrayList<PlayerChoice> choices = new ArrayList<>();
        if (exo == null) return choices;
        // Any type other than audio means text.
        int playerType = type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO ? C.TRACK_TYPE_AUDIO : C.TRACK_TYPE_TEXT;
        boolean disabled = exo.getTrackSelectionParameters().disabledTrackTypes.contains(playerType);
        boolean selected = false;
        for (Tracks.Group group : exo.getCurrentTracks().getGroups()) {
            if (group.getType() == playerType && group.isSelected()) selected = true;
        }
        if (playerType == C.TRACK_TYPE_TEXT) {
            // Off is checked when the text type is disabled or no text group is selected; choosing
            // it clears text overrides and disables the type.
            choices.add(new PlayerChoice(UiSettings.text(getContext(), "إيقاف", "Off"), disabled || !selected, () -> {
                if (exo == null) return;
                exo.setTrackSelectionParameters(exo.getTrackSelectionParameters().buildUpon()
                        .clearOverridesOfType(playerType).setTrackTypeDisabled(playerType, true).build());
                reopen.run();
            }));
        }
        for (Tracks.Group group : exo.getCurrentTracks().getGroups()) {
            if (group.getType() != playerType) continue;
            for (int index = 0; index < group.length; index++) {
                if (!group.isTrackSupported(index)) continue;
                Format format = group.getTrackFormat(index);
                String label = format.label != null ? format.label
                        : format.language != null && !format.language.equals("und")
                        ? new java.util.Locale(format.language).getDisplayLanguage() : "Track " + (index + 1);
                // A track is shown as checked only while its type is enabled.
                boolean trackSelected = !disabled && group.isTrackSelected(index);
                int capturedIndex = index;
                choices.add(new PlayerChoice(label, trackSelected, () -> {
                    if (exo == null) return;
                    // Choosing a track re-enables its type and replaces any earlier override of
                    // that type.
                    exo.setTrackSelectionParameters(exo.getTrackSelectionParameters().buildUpon()
                            .clearOverridesOfType(playerType).setTrackTypeDisabled(playerType, false)
                            .setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), capturedIndex))
                            .build());
                    reopen.run();
                }));
            }
        }
        // The add-file row comes last and is never checked.
        if (addFile != null) {
            choices.add(new PlayerChoice(UiSettings.text(getContext(), "فتح ملف ترجمة…", "Open subtitle file…"),
                    false, addFile));
        }
        return choices;
    }

    void qualityMenu(Activity activity) {
        // The system engine cannot switch variants, so only a notice with the current quality
        // label is shown.
        if (exo == null) {
            new AlertDialog.Builder(activity)
                    .setTitle(UiSettings.text(activity, "جودة البث", "Stream quality"))
                    .setMessage(UiSettings.text(activity, "تغيير الجودة يحتاج مشغّل Media3 وبثًا يوفّر أكثر من جودة. دقة الفيديو الحالية: ", "Quality switching requires Media3 and multiple variants. Current video resolution: ") + qualityLabel())
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }
        ArrayList<Tracks.Group> groups = new ArrayList<>();
        ArrayList<Integer> indices = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        Set<String> seenVariants = new HashSet<>();
        for (Tracks.Group group : exo.getCurrentTracks().getGroups()) {
            if (group.getType() != C.TRACK_TYPE_VIDEO) continue;
            for (int index = 0; index < group.length; index++) {
                if (!group.isTrackSupported(index)) continue;
                Format format = group.getTrackFormat(index);
                groups.add(group);
                indices.add(index);
                seenVariants.add(format.width + "x" + format.height + ":" + format.bitrate);
                labels.add((group.isTrackSelected(index) ? "✓ " : "") + value(format.height, "p") + " · "
                        + (format.bitrate > 0 ? String.format(java.util.Locale.US, "%.2f Mbps", format.bitrate / 1_000_000f)
                        : UiSettings.text(activity, "معدل البيانات غير متاح", "Bitrate unavailable")));
            }
        }
        // The two fixed rows are inserted at the front, so dialog row 0 is Auto, row 1 is data
        // saver, and row n from 2 up maps to groups and indices at n minus 2.
        labels.add(0, UiSettings.text(activity, "توفير الإنترنت · أقل جودة متاحة", "Data saver · lowest available quality"));
        labels.add(0, UiSettings.text(activity, "تلقائي", "Auto"));
        new AlertDialog.Builder(activity)
                .setTitle(UiSettings.text(activity, "جودة البث المتاحة", "Available stream quality") + " · " + qualityLabel())
                .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                    if (exo == null) return;
                    TrackSelectionParameters.Builder builder = exo.getTrackSelectionParameters().buildUpon()
                            .clearOverridesOfType(C.TRACK_TYPE_VIDEO).setForceLowestBitrate(which == 1);
                    // The data saver preference is stored as true only for row 1; every other row
                    // stores false.
                    UiSettings.prefs(getContext()).edit().putBoolean("videoDataSaver", which == 1).apply();
                    // Every row clears video overrides first, so only a variant row ends with an
                    // override.
                    if (which >= 2) {
                        int index = which - 2;
                        builder.setOverrideForType(new TrackSelectionOverride(
                                groups.get(index).getMediaTrackGroup(), indices.get(index)));
                    }
                    exo.setTrackSelectionParameters(builder.build());
                })
                .show();
    }

    void trackMenu(Activity activity, int type, String title, String none, String empty,
                   Runnable addSubtitle, String addTitle) {
        if (exo == null) return;
        // Uses the same audio-or-text mapping as chromeTracks.
        int playerType = type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO ? C.TRACK_TYPE_AUDIO : C.TRACK_TYPE_TEXT;
        ArrayList<Tracks.Group> groups = new ArrayList<>();
        ArrayList<Integer> indices = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        if (playerType == C.TRACK_TYPE_TEXT) {
            // Index -1 marks the Off row for text; -2 below marks the add-subtitle row; real
            // tracks carry their index in the group.
            groups.add(null); indices.add(-1); labels.add(none);
        }
        for (Tracks.Group group : exo.getCurrentTracks().getGroups()) {
            if (group.getType() != playerType) continue;
            for (int index = 0; index < group.length; index++) {
                if (!group.isTrackSupported(index)) continue;
                Format format = group.getTrackFormat(index);
                groups.add(group); indices.add(index);
                labels.add(trackLabel(format, index, group.isTrackSelected(index)));
            }
        }
        if (addSubtitle != null) { groups.add(null); indices.add(-2); labels.add(addTitle); }
        // The toast appears only when no track rows exist: audio with no tracks and no add row
        // gives size 0. Text with no tracks but an add row gives size 2, so the dialog still
        // opens.
        if (labels.size() <= (playerType == C.TRACK_TYPE_TEXT ? 1 : 0)) {
            Toast.makeText(activity, empty, Toast.LENGTH_LONG).show();
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                    if (exo == null) return;
                    // Row -2 opens the file picker; -1 disables the type; an index of 0 or more
                    // enables it with an override for that track.
                    if (indices.get(which) == -2) { addSubtitle.run(); return; }
                    TrackSelectionParameters.Builder builder = exo.getTrackSelectionParameters().buildUpon()
                            .clearOverridesOfType(playerType)
                            .setTrackTypeDisabled(playerType, indices.get(which) < 0);
                    if (indices.get(which) >= 0) {
                        builder.setOverrideForType(new TrackSelectionOverride(
                                groups.get(which).getMediaTrackGroup(), indices.get(which)));
                    }
                    exo.setTrackSelectionParameters(builder.build());
                })
                .setNeutralButton(UiSettings.text(activity, "التفضيلات", "Preferences"),
                        (dialog, which) -> playbackPreferences(activity))
                .show();
    }

    private void playbackPreferences(Activity activity) {
        String[] options = {
                UiSettings.text(activity, "لغة الصوت المفضلة", "Preferred audio language"),
                UiSettings.text(activity, "لغة الترجمة المفضلة", "Preferred subtitle language"),
                UiSettings.text(activity, "حجم الترجمة", "Subtitle size"),
                UiSettings.text(activity, "لون الترجمة", "Subtitle color"),
                UiSettings.text(activity, "موضع الترجمة", "Subtitle position"),
                UiSettings.text(activity, "جودة البث", "Stream quality")
        };
        new AlertDialog.Builder(activity)
                .setTitle(UiSettings.text(activity, "تفضيلات التشغيل", "Playback preferences"))
                .setItems(options, (dialog, which) -> {
                    // Options are indexed in order: 0 and 1 pick languages, 2 to 4 style
                    // subtitles, 5 opens the quality menu.
                    if (which == 5) { qualityMenu(activity); return; }
                    android.content.SharedPreferences p = UiSettings.prefs(getContext());
                    String[] values;
                    if (which < 2) {
                        // Language rows correspond by index to the codes below, with Auto stored
                        // as null.
                        values = new String[]{"Auto", "العربية", "English", "Français", "Español", "Deutsch"};
                    } else {
                        String[] labels = which == 2 ? new String[]{"Normal", "Large", "Small"}
                                : which == 3 ? new String[]{"Yellow", "Cyan", "White"} : new String[]{"Raised", "High", "Bottom"};
                        // Shown values are rotated so they line up with the stored arrays: size
                        // shows Small, Normal, Large for 0.040, 0.0533, 0.070; colour shows White,
                        // Yellow, Cyan; position shows Bottom, Raised, High for 0.08, 0.16, 0.25.
                        values = new String[]{labels[2], labels[0], labels[1]};
                    }
                    new AlertDialog.Builder(activity).setTitle(options[which]).setItems(values, (pick, selected) -> {
                        android.content.SharedPreferences.Editor edit = p.edit();
                        if (which < 2) {
                            String[] languages = {null, "ar", "en", "fr", "es", "de"};
                            // apply updates the in-memory preferences at once, so
                            // languagePreferences reads the new value straight away.
                            edit.putString(which == 0 ? "preferredAudio" : "preferredSubtitle", languages[selected]).apply();
                            languagePreferences();
                        } else {
                            if (which == 2) edit.putFloat("subtitleSize", new float[]{0.040f, 0.0533f, 0.070f}[selected]);
                            if (which == 3) edit.putInt("subtitleColor", new int[]{Color.WHITE, Color.YELLOW, Color.CYAN}[selected]);
                            if (which == 4) edit.putFloat("subtitleBottom", new float[]{0.08f, 0.16f, 0.25f}[selected]);
                            edit.apply();
                            // Restyles the current subtitle view from the values just saved.
                            subtitleAppearance();
                        }
                    }).show();
                }).show();
    }

    void subtitle(Uri uri, String mimeType) {
        // Does nothing on the system engine or when no item is loaded.
        if (exo == null || exo.getCurrentMediaItem() == null) return;
        long position = exo.getCurrentPosition();
        boolean play = exo.getPlayWhenReady();
        // A singleton list, so loading a subtitle file replaces any earlier one on the item; it is
        // flagged as default so it can be picked.
        MediaItem item = exo.getCurrentMediaItem().buildUpon()
                .setSubtitleConfigurations(Collections.singletonList(
                        new MediaItem.SubtitleConfiguration.Builder(uri)
                                .setMimeType(mimeType)
                                .setSelectionFlags(C.SELECTION_FLAG_DEFAULT).build()))
                .build();
        // Text overrides are cleared and text re-enabled before re-preparing, so an earlier Off
        // choice does not hide the new file.
        exo.setTrackSelectionParameters(exo.getTrackSelectionParameters().buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                .build());
        // Re-preparing from the saved position with the saved play state resumes where playback
        // was.
        exo.setMediaItem(item, position);
        exo.prepare();
        exo.setPlayWhenReady(play);
    }

    /**
     * Incrementing epoch invalidates pending callbacks, including a posted finishSeek. The
     * prepared, info, error and completion listeners are kept, while seek-complete and size
     * listeners must be set again for each item; the views are removed and setVideoURI builds
     * fresh ones.
     */
    void stopPlayback() {
        systemEngine = null;
        epoch++;
        seeking = false; waiting = false; ready = false;
        seekComplete = null;
        sizeChanged = null;
        if (exo != null) { exo.release(); exo = null; }
        if (system != null) { system.stopPlayback(); system = null; }
        subtitles = null;
        surface = null;
        removeAllViews();
    }
}
