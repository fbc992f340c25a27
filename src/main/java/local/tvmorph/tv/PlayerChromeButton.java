/*
 * Draws a focusable media-control button entirely in onDraw: the button text is not shown as a
 * label but chooses which vector glyph to paint in a 100-unit box scaled to the shorter side of
 * the view. The constructor fixes whether it is the main control, and videoOverlay and caption
 * change how later draws look, each calling invalidate. Colours come from PlayerPalette on every
 * draw, so palette changes show on the next redraw. A single Paint is reused for every shape, so
 * each draw step sets the style, colour and stroke it needs.
 */
package local.tvmorph.tv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.widget.Button;

final class PlayerChromeButton extends Button {
    /**
     * True for the main control: its glyph is always white (when PlayerPalette.phone) or full ink,
     * and its tile uses the accent or alpha-42 ink instead of the neutral fill.
     */
    private final boolean main;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Set only by videoOverlay and never cleared here; it forces white ink and adds a drop shadow
     * under the glyph.
     */
    private boolean videoOverlay;
    /**
     * Fraction of the 100-unit tile that the glyph occupies, centred by the translate in onDraw.
     */
    private float glyphScale = 0.40f;
    /**
     * When non-null the button switches to a wide layout: a pill background across the whole
     * width, the icon square at the left edge, and this text drawn to its right.
     */
    private String caption;

    PlayerChromeButton(Context context, String value, boolean main) {
        super(context);
        this.main = main;
        setText(value);
        setBackgroundColor(Color.TRANSPARENT);
        setPadding(0, 0, 0, 0);
        setMinWidth(0);
        setMinimumWidth(0);
        setMinHeight(0);
        setMinimumHeight(0);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        setFocusable(true);
        // The same string drives the glyph choice in onDraw, so changing the text changes both the
        // icon and what accessibility reads.
        setContentDescription(value);
    }

    void videoOverlay(boolean large) {
        videoOverlay = true;
        // With large false the glyph fills 40% of the tile, so the translate in onDraw is
        // 50*(1-0.40)=30 and the glyph spans units 30..70.
        glyphScale = large ? 0.56f : 0.40f;
        invalidate();
    }

    private int ink() {
        // Ink is the colour for glyph, outline and caption; overlay buttons ignore the palette
        // text colour.
        return videoOverlay ? Color.WHITE : PlayerPalette.text(getContext());
    }

    void caption(String value) {
        caption = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The shared paint keeps the previous draw's shadow, so it is cleared before any
        // background is filled.
        paint.clearShadowLayer();
        boolean phone = PlayerPalette.phone(getContext());
        int accent = PlayerPalette.accent(getContext());
        int surface = PlayerPalette.surface(getContext());
        // The icon area is a square of the shorter side; a 120x80 view gives size 80 and scale
        // 0.8.
        float size = Math.min(getWidth(), getHeight());
        // Captioned buttons get their pill in pixel coordinates, inset 2px horizontally and 5% of
        // size vertically, with corner radius 23% of size to match the 23-unit tile corners.
        if (caption != null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(isFocused() ? PlayerPalette.alpha(ink(), 40) : PlayerPalette.alpha(surface, 18));
            canvas.drawRoundRect(2f, size * 0.05f, getWidth() - 2f, getHeight() - size * 0.05f, size * 0.23f, size * 0.23f, paint);
            if (isFocused()) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(Math.max(1f, size * 0.02f));
                paint.setColor(ink());
                canvas.drawRoundRect(2f, size * 0.05f, getWidth() - 2f, getHeight() - size * 0.05f, size * 0.23f, size * 0.23f, paint);
            }
        }
        canvas.save();
        // Glyphs are drawn in a 100x100 box
        canvas.translate(caption == null ? (getWidth() - size) / 2f : 0f, (getHeight() - size) / 2f);
        float scale = size / 100f;
        canvas.scale(scale, scale);
        paint.clearShadowLayer();
        paint.setStyle(Paint.Style.FILL);
        // With PlayerPalette.phone, non-main buttons (unless both overlay and focused) fill with
        // one of two fixed colours chosen by daylight when focused, or with fully transparent
        // white when not. Main buttons and focused overlay buttons fill with the accent. Otherwise
        // alpha-blended ink or surface is used.
        paint.setColor(
                phone
                        ? !main && (!videoOverlay || !isFocused())
                                ? isFocused()
                                        ? PlayerPalette.daylight(getContext()) ? 0xffe8efff : 0xff426180
                                        : 0x00ffffff
                                : accent
                        : main ? PlayerPalette.alpha(ink(), 42) : isFocused() ? PlayerPalette.alpha(ink(), 52) : PlayerPalette.alpha(surface, 24));
        // The tile and its focus ring are skipped for captioned buttons, whose frame was already
        // drawn in pixel space above.
        if (caption == null) {
            canvas.drawRoundRect(5, 5, 95, 95, 23, 23, paint);
        }
        if (isFocused()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f);
            paint.setColor(phone ? accent : ink());
            if (caption == null) {
                canvas.drawRoundRect(5, 5, 95, 95, 23, 23, paint);
            }
        }
        if (videoOverlay) {
            // The shadow stays on the paint for the glyph and the caption, until the next onDraw
            // clears it.
            paint.setShadowLayer(5f, 0f, 2f, 0xcc000000);
        }
        // Shifts by half the unused margin before scaling, so the glyph stays centred in the
        // 100-unit tile at any glyphScale.
        canvas.translate(50f * (1f - glyphScale), 50f * (1f - glyphScale));
        canvas.scale(glyphScale, glyphScale);
        // Disabled buttons draw with alpha-110 ink, but the main-button colour set just below
        // overrides this regardless of enabled state.
        paint.setColor(isEnabled() ? ink() : PlayerPalette.alpha(ink(), 110));
        paint.setStrokeWidth(6f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        // Some glyphs match by equals and others by contains, so labels carrying extra characters
        // around those symbols still resolve; any unmatched text falls through to plain text
        // drawing.
        String icon = getText().toString();
        if (main) {
            paint.setColor(phone ? Color.WHITE : ink());
        }
        if (icon.equals("Ⅱ")) {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(25, 15, 40, 85, 5, 5, paint);
            canvas.drawRoundRect(60, 15, 75, 85, 5, 5, paint);
        } else if (icon.equals("▶")) {
            paint.setStyle(Paint.Style.FILL);
            path(canvas, new float[] { 30, 15, 85, 50, 30, 85 }, true);
        } else if (icon.contains("☷")) {
            for (int y = 22; y <= 78; y += 28) {
                canvas.drawPoint(12, y, paint);
                canvas.drawLine(32, y, 88, y, paint);
            }
        } else if (icon.equals("♡") || icon.equals("♥")) {
            paint.setStyle(icon.equals("♥") ? Paint.Style.FILL : Paint.Style.STROKE);
            Path heart = new Path();
            heart.moveTo(50, 85);
            heart.cubicTo(36, 72, 4, 48, 12, 28);
            heart.cubicTo(20, 7, 43, 14, 50, 30);
            heart.cubicTo(63, 6, 87, 13, 90, 30);
            heart.cubicTo(98, 50, 67, 73, 50, 85);
            canvas.drawPath(heart, paint);
        } else if (icon.contains("⏮") || icon.contains("⏭")) {
            if (icon.contains("⏮")) {
                // The previous glyph is the next glyph mirrored about the tile centre.
                canvas.scale(-1f, 1f, 50f, 50f);
            }
            paint.setStyle(Paint.Style.FILL);
            path(canvas, new float[] { 15, 22, 49, 50, 15, 78 }, true);
            path(canvas, new float[] { 47, 22, 81, 50, 47, 78 }, true);
            canvas.drawRoundRect(82, 22, 88, 78, 2, 2, paint);
        } else if (icon.contains("10")) {
            boolean forward = icon.startsWith("+");
            canvas.drawArc(6, 6, 94, 94, forward ? 190 : 35, 285, false, paint);
            path(
                    canvas,
                    forward ? new float[] { 6, 26, 10, 2, 28, 17 } : new float[] { 76, 9, 94, 14, 89, 34 },
                    false);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            paint.setTextSize(33);
            // Draws a fixed label, not the button's own text, so any "10" variant shows exactly
            // +10 or −10.
            canvas.drawText(forward ? "+10" : "−10", 50, 62, paint);
        } else if (icon.equals("⚙")) {
            canvas.drawCircle(50, 50, 26, paint);
            canvas.drawCircle(50, 50, 10, paint);
            for (int tooth = 0; tooth < 8; tooth++) {
                canvas.save();
                canvas.rotate(tooth * 45, 50, 50);
                canvas.drawLine(50, 8, 50, 20, paint);
                canvas.restore();
            }
        } else if (icon.equals("▣")) {
            canvas.drawRoundRect(8, 18, 92, 78, 6, 6, paint);
            // A zero-length line with the round cap already set renders as a single dot.
            canvas.drawLine(6, 94, 6, 94, paint);
            canvas.drawArc(-17, 60, 37, 114, 270, 90, false, paint);
            canvas.drawArc(-4, 73, 24, 101, 270, 90, false, paint);
        } else if (icon.equals("▭")) {
            canvas.drawRoundRect(8, 18, 92, 82, 6, 6, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(53, 48, 84, 74, 3, 3, paint);
        } else if (icon.equals("Audio") || icon.equals("Muted")) {
            path(canvas, new float[] { 12, 36, 32, 36, 53, 17, 53, 83, 32, 64, 12, 64 }, true);
            if (icon.equals("Muted")) {
                canvas.drawLine(68, 33, 92, 67, paint);
                canvas.drawLine(92, 33, 68, 67, paint);
            } else {
                canvas.drawArc(40, 26, 80, 74, -60, 120, false, paint);
                canvas.drawArc(42, 9, 102, 91, -60, 120, false, paint);
            }
        } else if (icon.equals("▤")) {
            canvas.drawRoundRect(7, 18, 93, 82, 6, 6, paint);
            canvas.drawLine(20, 59, 43, 59, paint);
            canvas.drawLine(56, 59, 80, 59, paint);
            canvas.drawLine(30, 72, 70, 72, paint);
        } else {
            // Fallback draws the raw text centred at 30 units, which also covers labels with no
            // dedicated glyph.
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(30);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(icon, 50, 60, paint);
        }
        // Restore before the caption so it is laid out in view pixels, not in the scaled glyph
        // box.
        canvas.restore();
        if (caption != null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(ink());
            // For an 80px-high view the caption is max(12, 20)=20px, and the baseline falls at
            // 0.59*80≈47px.
            paint.setTextSize(Math.max(12, getHeight() * 0.25f));
            paint.setTextAlign(Paint.Align.LEFT);
            // Starts 8% of size past the icon square; with size 80 that is x=86.4.
            canvas.drawText(caption, size * 1.08f, getHeight() * 0.59f, paint);
        }
    }

    /**
     * Values are x,y pairs: the first pair is moveTo and each later pair is a lineTo. An
     * odd-length array throws ArrayIndexOutOfBoundsException at values[i + 1].
     */
    private void path(Canvas canvas, float[] values, boolean close) {
        Path path = new Path();
        path.moveTo(values[0], values[1]);
        for (int i = 2; i < values.length; i += 2) {
            path.lineTo(values[i], values[i + 1]);
        }
        if (close) {
            path.close();
        }
        canvas.drawPath(path, paint);
    }
}
