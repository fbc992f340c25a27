/*
 * Takes over the TV input key to open the input-source picker, but only when a preferred source
 * exists.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.view.KeyEvent;

final class TvSourceKey {
    private TvSourceKey() {}

    static boolean handle(Activity activity, KeyEvent event) {
        if (event.getKeyCode() != KeyEvent.KEYCODE_TV_INPUT) return false;
        if (InputSources.preferred(activity) == null) return false;  // pass through
        // Only the first key-down opens the picker.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
            return show(activity);
        return true;  // consume repeats and key-up
    }

    static boolean show(Activity activity) {
        return InputSources.openPicker(activity);
    }
}
