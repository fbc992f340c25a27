/*
 * Chooses colors from three sources: the fixed phone palette when the context is a PlayerActivity
 * using it, the light or dark appearance saved for that palette, and otherwise the saved theme,
 * where themes other than night and blue may override the accent and card color. Two pure helpers
 * scale or re-alpha packed ARGB ints.
 */
package local.tvmorph.tv;

import android.content.Context;
import android.graphics.Color;

final class PlayerPalette {
  /**
   * False for any context that is not a PlayerActivity.
   */
  static boolean phone(Context context) {
    return context instanceof PlayerActivity && ((PlayerActivity)context).phonePalette();
  }

  static int accent(Context context) {
    if (phone(context)) return 0xff2463eb;
    String theme = UiSettings.prefs(context).getString("theme", "night");
    // The "night" and "blue" themes always use the fixed accent. Other themes read the saved
    // accent, with the same fallback.
    return theme.equals("night") || theme.equals("blue") ? 0xffd2def4 : UiSettings.color(context, "accent", 0xffd2def4);
  }

  static boolean daylight(Context context) {
    // Daylight applies only on the phone palette; any saved appearance other than "dark",
    // including none, counts as light.
    return phone(context) && !"dark".equals(context.getSharedPreferences("cleartv", Context.MODE_PRIVATE).getString("appearance", "light"));
  }

  static int text(Context context) { return daylight(context) ? 0xff193352 : 0xfff7f9ff; }

  /**
   * Multiplies each RGB channel, clamped at 255, and returns an opaque color; e.g. 0x804020 times
   * .5 gives 0x402010.
   */
  static int shade(int color, float multiplier) {
    return Color.rgb(Math.min(255, Math.round(Color.red(color) * multiplier)),
      Math.min(255, Math.round(Color.green(color) * multiplier)),
      Math.min(255, Math.round(Color.blue(color) * multiplier)));
  }

  /**
   * Replaces the alpha byte; alpha must be 0 to 255, e.g. alpha(0xff2563eb, 55) gives 0x372563eb.
   */
  static int alpha(int color, int alpha) { return (alpha << 24) | (color & 0xffffff); }

  static int surface(Context context) {
    if (phone(context)) return daylight(context) ? 0xfff4f7fb : 0xff263a55;
    String theme = UiSettings.prefs(context).getString("theme", "night");
    return theme.equals("night") || theme.equals("blue") ? 0xff29384f : UiSettings.color(context, "cardColor", 0xff29384f);
  }
}
