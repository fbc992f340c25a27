/*
 * Restyles stock AlertDialogs to match the player's palette. builder returns a Builder whose
 * show() lets the platform build and display the dialog, then calls style on the live window.
 * style sets the window background, dim, width and layout direction. It then walks the view tree
 * to recolor and resize text, enlarges the title and shrinks message text after its first line.
 * Finally it restyles the standard buttons with focus-aware outlines and keeps list rows styled as
 * they appear. Sizes come from unit, which uses screen density on the phone palette and the cinema
 * chrome scale otherwise.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.TextView;

final class PlayerDialog {
  /**
   * Accent blue shared by the positive button fill, focus outlines, check marks and the list
   * selector.
   */
  private static final int PRIMARY = 0xff2563eb;
  private PlayerDialog() {}

  static AlertDialog.Builder builder(Activity owner) {
    // Styling runs after super.show() because it needs the window and child views that exist once
    // the dialog is shown; a dialog made with create() and shown separately bypasses this override
    // and stays unstyled.
    return new AlertDialog.Builder(owner) { public AlertDialog show() {
      AlertDialog dialog = super.show();
      style(owner, dialog);
      return dialog;
    }};
  }

  /**
   * Converts dp to pixels. Outside the phone palette the activity must be a PlayerActivity, since
   * it is cast to read the cinema scale there; that path clamps to at least 1 px, so 0.4 dp at
   * scale 1 rounds to 0 and becomes 1.
   */
  private static int unit(Activity activity, int dp) {
    if (PlayerPalette.phone(activity)) return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    return Math.max(1, Math.round(dp * PlayerCinemaChrome.unit((PlayerActivity)activity)));
  }

  /**
   * Phone UI uses the phone value in sp; otherwise the player value is scaled to pixels and
   * floored at 16 px. Both are multiplied by the user's font scale, e.g. player 22 at unit 0.5
   * gives max(16, 11) = 16 px before scaling.
   */
  private static void textSize(Activity activity, TextView view, int phone, int player) {
    boolean phoneUi = PlayerPalette.phone(activity);
    view.setTextSize(phoneUi ? TypedValue.COMPLEX_UNIT_SP : TypedValue.COMPLEX_UNIT_PX,
      (phoneUi ? phone : Math.max(16, unit(activity, player))) * UiSettings.fontScale(activity));
  }

  /**
   * Relative luminance of an sRGB color: each channel is linearised with the sRGB transfer curve,
   * then weighted by the standard coefficients; alpha is ignored, white gives 1.0 and black 0.
   */
  private static double luminance(int color) {
    double[] value = {(color >> 16 & 255) / 255.0, (color >> 8 & 255) / 255.0, (color & 255) / 255.0};
    for (int i = 0; i < 3; i++) value[i] = value[i] <= .04045 ? value[i] / 12.92 : Math.pow((value[i] + .055) / 1.055, 2.4);
    return .2126 * value[0] + .7152 * value[1] + .0722 * value[2];
  }

  /**
   * Compares the contrast ratio (L1+0.05)/(L2+0.05) of the light text on the background with that
   * of the background over the dark text and returns whichever color wins; ties go to the light
   * color.
   */
  private static int foreground(int background) {
    double lightBackground = luminance(background) + .05;
    double light = luminance(0xfff3f6ff) + .05;
    double dark = luminance(0xff17253d) + .05;
    return light / lightBackground >= lightBackground / dark ? 0xfff3f6ff : 0xff17253d;
  }

  /**
   * Rounded card with a 12-unit radius and a stroke of at least 1 px; passing color 0 gives a
   * transparent fill with only the outline visible.
   */
  private static GradientDrawable surface(Activity activity, int color, int strokeDp, int stroke) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(unit(activity, 12));
    drawable.setStroke(Math.max(1, unit(activity, strokeDp)), stroke);
    return drawable;
  }

  /**
   * Applies body text styling to every TextView under view, recursing through groups. Buttons are
   * skipped because style gives them their own size and color afterwards.
   */
  private static void textTree(Activity activity, View view, int color) {
    if (view instanceof TextView && !(view instanceof Button)) {
      TextView label = (TextView)view;
      label.setTextColor(color);
      textSize(activity, label, 16, 22);
      label.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
      label.setLineSpacing(0, 1.3f);
      if (label instanceof CheckedTextView) ((CheckedTextView)label).setCheckMarkTintList(ColorStateList.valueOf(PRIMARY));
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup)view;
      for (int index = 0; index < group.getChildCount(); index++) textTree(activity, group.getChildAt(index), color);
    }
  }

  private static void style(Activity activity, AlertDialog dialog) {
    Window window = dialog.getWindow();
    // Nothing is styled without a window or when the activity is already closing.
    if (window == null || activity.isFinishing()) return;
    int surface = PlayerPalette.surface(activity);
    int foreground = foreground(surface);
    // The outline is the chosen text color at alpha 55 of 255.
    window.setBackgroundDrawable(surface(activity, surface, 1, PlayerPalette.alpha(foreground, 55)));
    window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    window.setDimAmount(.5f);
    int screen = activity.getResources().getDisplayMetrics().widthPixels;
    // Width is the smaller of the screen less a 20-unit margin per side and a cap of 560 units on
    // phone or 1000 otherwise; e.g. a 1080 px phone at density 3 gives min(1080 - 120, 1680) = 960
    // px.
    window.setLayout(Math.min(screen - unit(activity, 20) * 2, unit(activity, PlayerPalette.phone(activity) ? 560 : 1000)),
      WindowManager.LayoutParams.WRAP_CONTENT);
    // Right-to-left only when the saved language is exactly "ar".
    window.getDecorView().setLayoutDirection(UiSettings.language(activity).equals("ar") ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
    // Runs before the title and button changes below, so those override the generic size and
    // weight.
    textTree(activity, window.getDecorView(), foreground);
    // The title is looked up through the platform's internal alertTitle id; if that lookup finds
    // nothing, the title keeps the body styling.
    TextView headline = dialog.findViewById(activity.getResources().getIdentifier("alertTitle", "id", "android"));
    if (headline != null) {
      textSize(activity, headline, 20, 28);
      headline.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
    }
    TextView body = dialog.findViewById(android.R.id.message);
    if (body != null) {
      String text = body.getText().toString();
      // Text from the first newline on is drawn at 85% size, e.g. "Title\nDetails" shrinks only
      // "\nDetails"; a message without a newline is left unchanged.
      int split = text.indexOf("\n");
      if (split >= 0) {
        SpannableString span = new SpannableString(text);
        span.setSpan(new RelativeSizeSpan(.85f), split, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        body.setText(span);
      }
    }
    int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
    for (final int which : buttons) {
      Button button = dialog.getButton(which);
      if (button == null) continue;
      final boolean positive = which == DialogInterface.BUTTON_POSITIVE;
      button.setAllCaps(false);
      button.setMaxLines(2);
      // Both minimums are set because TextView and View track separate minimum heights; each is at
      // least 44 px.
      button.setMinHeight(Math.max(44, unit(activity, 48)));
      button.setMinimumHeight(Math.max(44, unit(activity, 48)));
      button.setMinWidth(unit(activity, 88));
      button.setPadding(unit(activity, 14), unit(activity, 8), unit(activity, 14), unit(activity, 8));
      textSize(activity, button, 14, 20);
      button.setTextColor(positive ? 0xffffffff : foreground);
      // The positive button is solid accent with white text; the others are transparent with a
      // faint outline in the text color.
      button.setBackground(surface(activity, positive ? PRIMARY : 0, 1, positive ? PRIMARY : PlayerPalette.alpha(foreground, 55)));
      // On focus the outline thickens to 3 units and turns white on the positive button or accent
      // on the others; losing focus restores the resting look.
      button.setOnFocusChangeListener((v, focused) -> button.setBackground(surface(activity, positive ? PRIMARY : 0, focused ? 3 : 1,
        focused ? (positive ? 0xffffffff : PRIMARY) : (positive ? PRIMARY : PlayerPalette.alpha(foreground, 55)))));
    }
    // Lists get a selector and row styling; dialogs without a list instead move focus to the
    // positive button when it exists.
    if (dialog.getListView() != null) {
      // Selector is a translucent accent fill, alpha 35, with a 2-unit accent outline.
      dialog.getListView().setSelector(surface(activity, PlayerPalette.alpha(PRIMARY, 35), 2, PRIMARY));
      // Posted so that it also reaches list rows added after this call; rows that scrolling adds
      // later are styled as they join the list.
      dialog.getListView().post(() -> textTree(activity, dialog.getListView(), foreground));
      // This replaces any hierarchy listener the list view already had.
      dialog.getListView().setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
        public void onChildViewAdded(View parent, View child) { textTree(activity, child, foreground); }
        public void onChildViewRemoved(View parent, View child) {}
      });
    } else if (dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null)
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
  }
}
