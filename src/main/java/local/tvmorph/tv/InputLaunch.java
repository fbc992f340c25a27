package local.tvmorph.tv;

import android.app.Activity;
import android.content.Intent;
import android.media.tv.TvContract;

/** Opens an input's channel view after stopping the app's other audio playback. */
final class InputLaunch {
  /**
   * Passthrough opens the single channel of the input. Otherwise the input's channel list is
   * opened.
   */
  static void open(Activity activity, String source, boolean passthrough) {
    InputAudioHandoff.prepare(activity);
    try {
      ExternalLaunch.open(
          activity,
          new Intent(
              Intent.ACTION_VIEW,
              passthrough
                  ? TvContract.buildChannelUriForPassthroughInput(source)
                  : TvContract.buildChannelsUriForInput(source)));
    } catch (RuntimeException e) {
      // Only passthrough launches fall back to InputActivity. Other failures propagate to the
      // caller.
      if (!passthrough) throw e;
      // Fall back to tuning the passthrough input in-app.
      activity.startActivity(
          new Intent(activity, InputActivity.class).putExtra("inputId", source));
    }
  }
}
