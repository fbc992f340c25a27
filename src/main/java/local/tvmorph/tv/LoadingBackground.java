/*
 * Paints a single colour; ORing in 0xff000000 sets the alpha byte to full, so the backdrop is
 * always opaque.
 */
package local.tvmorph.tv;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;

/** The backdrop behind screens that are still loading: an opaque plain fill in the player palette's surface colour. */
final class LoadingBackground extends ColorDrawable {
    LoadingBackground(Context context) { super(0xff000000 | PlayerPalette.surface(context)); }
}
