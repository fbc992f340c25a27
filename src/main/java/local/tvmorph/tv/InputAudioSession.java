/*
 * Manages audio focus for one TvView. acquire builds a media focus request and sets the view's
 * volume to 1 or 0 from the result and from later focus changes. release mutes the view and
 * abandons the request. A counter ties each listener to its own request, so callbacks from an
 * abandoned request change nothing.
 */
package local.tvmorph.tv;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.tv.TvView;
import android.os.Handler;
import android.os.Looper;

/** Holds audio focus for a pass-through source and keeps it muted while focus is missing. */
final class InputAudioSession {
  private final AudioManager manager;
  private final TvView view;
  private AudioFocusRequest request;
  private boolean granted;
  /**
   * Incremented by release and by each new request. A listener acts only while its captured
   * generation still equals epoch.
   */
  private int epoch;

  InputAudioSession(Context context, TvView tuner) {
    manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    view = tuner;
  }

  /** Requests focus for the next tune and keeps audio muted until Android grants it. */
  boolean acquire() {
    // With focus already held, this only unmutes and keeps the existing request.
    if (granted) {
      volume(1);
      return true;
    }
    // Abandons any earlier request first, which also bumps epoch past its listener.
    release();
    if (manager == null) return false;
    final int generation = ++epoch;
    request =
        new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(
                new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build())
            .setOnAudioFocusChangeListener(
                focus -> {
                  // For example, after acquire sets epoch to 3, a later release makes it 4, so a
                  // focus change delivered to the generation-3 listener is ignored. Any loss,
                  // including a transient one, mutes the view. A regained AUDIOFOCUS_GAIN unmutes
                  // it.
                  if (generation == epoch && request != null) {
                    granted = focus == AudioManager.AUDIOFOCUS_GAIN;
                    volume(granted ? 1 : 0);
                  }
                },
                new Handler(Looper.getMainLooper()))
            .build();
    try {
      granted = manager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    } catch (RuntimeException ignored) {
      granted = false;
    }
    volume(granted ? 1 : 0);
    return granted;
  }

  /**
   * Failures setting the view's volume are ignored, so muting inside release never stops focus
   * from being abandoned.
   */
  void volume(float value) {
    try {
      view.setStreamVolume(value);
    } catch (RuntimeException ignored) {
    }
  }

  /** Mutes the source and abandons any held audio focus. */
  void release() {
    epoch++;
    AudioFocusRequest old = request;
    request = null;
    granted = false;
    volume(0);
    if (manager == null || old == null) return;
    try {
      manager.abandonAudioFocusRequest(old);
    } catch (RuntimeException ignored) {
    }
  }
}
