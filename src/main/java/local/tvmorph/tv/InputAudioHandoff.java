/*
 * Before an input takes over audio, stops the app's radio and adhan playback and asks any active
 * player to leave.
 */
package local.tvmorph.tv;

import android.app.Activity;

final class InputAudioHandoff {
  static void prepare(Activity activity) {
    RadioPlayback.get(activity).stop();
    AdhanPlayback.get(activity).stopForInput();
    PlayerActivity current = PlayerActivity.active;
    if (current != null) current.leaveForInput();
  }
  private InputAudioHandoff() {}
}
