/*
 * A flat single-line settings button that paints its own rounded card: a faint gradient fill that
 * brightens when focused or checked, an outline, the label, then a trailing mark. Choice rows show
 * a filled check circle only when checked; other rows show a chevron that points down when
 * activated and right otherwise. Colors are read from PlayerPalette on every draw, but choice and
 * checked are fixed at construction, so a new checked state needs a new row.
 */
package local.tvmorph.tv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Button;

final class PlayerSettingRow extends Button {
  private final boolean choice;
  private final boolean checked;
  private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

  PlayerSettingRow(Context context, String text, boolean choice, boolean checked) {
    super(context);
    this.choice = choice;
    this.checked = checked;
    setText(text);
    setTextColor(PlayerPalette.text(context));
    // A surface-colored shadow at alpha 210 keeps the label legible over the gradient.
    setShadowLayer(2f, 0, 1f, PlayerPalette.alpha(PlayerPalette.surface(context), 210));
    setTextSize(13);
    setAllCaps(false);
    setSingleLine(true);
    setEllipsize(TextUtils.TruncateAt.END);
    setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    float scale = getResources().getDisplayMetrics().density;
    // The 34 dp right padding leaves room for the mark drawn 18 dp from the right edge.
    setPadding((int)(16 * scale), 0, (int)(34 * scale), 0);
    // Minimums are zeroed so text, padding and the parent layout decide the row height.
    setMinHeight(0);
    setMinimumHeight(0);
    // Transparent so only the card drawn in onDraw shows.
    setBackgroundColor(0);
    setLayerType(LAYER_TYPE_SOFTWARE, null);
  }

  @Override protected void onDraw(Canvas canvas) {
    int accent = PlayerPalette.accent(getContext());
    int surface = PlayerPalette.surface(getContext());
    float scale = getResources().getDisplayMetrics().density;
    // The card is inset by one dp on every side so its stroke stays inside the view bounds.
    RectF row = new RectF(scale, scale, getWidth() - scale, getHeight() - scale);

    ink.setStyle(Paint.Style.FILL);
    // Diagonal gradient from a start color at alpha 40, which is the accent shaded to 26% when
    // focused, 17% when checked, otherwise the surface, to the surface darkened to 65% at alpha
    // 26.
    ink.setShader(new LinearGradient(0, 0, getWidth(), getHeight(), new int[] {
      PlayerPalette.alpha(isFocused() ? PlayerPalette.shade(accent, .26f) : (checked ? PlayerPalette.shade(accent, .17f) : surface), 40),
      PlayerPalette.alpha(PlayerPalette.shade(surface, .65f), 26)
    }, null, Shader.TileMode.CLAMP));
    canvas.drawRoundRect(row, 8 * scale, 8 * scale, ink);
    ink.clearShadowLayer();

    ink.setShader(null);
    ink.setStyle(Paint.Style.STROKE);
    ink.setStrokeWidth(scale * .7f);
    // Focused rows get a full-strength outline in the text color; otherwise the accent at alpha
    // 140 when checked or 45 when not.
    ink.setColor(isFocused() ? PlayerPalette.text(getContext()) : PlayerPalette.alpha(accent, checked ? 140 : 45));
    canvas.drawRoundRect(row, 8 * scale, 8 * scale, ink);
    // The label is drawn over the card and under the trailing mark.
    super.onDraw(canvas);
    float center = getWidth() - 18 * scale;
    float middle = getHeight() / 2f;
    ink.setStrokeWidth(1.4f * scale);

    // A choice row that is not checked draws no mark.
    if (choice && checked) {
      ink.setStyle(Paint.Style.FILL);
      ink.setColor(accent);
      canvas.drawCircle(center, middle, 7 * scale, ink);
      ink.setStyle(Paint.Style.STROKE);
      // The tick uses the surface color so it reads as a cut-out on the accent circle.
      ink.setColor(PlayerPalette.surface(getContext()));
      Path check = new Path();
      check.moveTo(center - 3 * scale, middle);
      check.lineTo(center - scale, middle + 2 * scale);
      check.lineTo(center + 3 * scale, middle - 3 * scale);
      canvas.drawPath(check, ink);
    } else if (!choice) {
      ink.setColor(PlayerPalette.alpha(PlayerPalette.text(getContext()), 180));
      Path chevron = new Path();
      if (isActivated()) {
        chevron.moveTo(center - 3 * scale, middle - 2 * scale);
        chevron.lineTo(center, middle + scale);
        chevron.lineTo(center + 3 * scale, middle - 2 * scale);
      } else {
        chevron.moveTo(center - 2 * scale, middle - 3 * scale);
        chevron.lineTo(center + scale, middle);
        chevron.lineTo(center - 2 * scale, middle + 3 * scale);
      }
      canvas.drawPath(chevron, ink);
    }
  }
}
