/*
 * Reworks the player's existing views into a full-screen overlay layout inside the constructor:
 * gradient shades at top and bottom, a header row with the title and secondary buttons moved out
 * of the control row, a progress block of seek bar plus time labels, and a control row whose
 * playback buttons are centred by balanced spacers. All sizes come from size(), which scales
 * 1920x1080 design pixels to the current display. After construction, visibility toggles the
 * header and shades together, and the moveFrom* methods carry D-pad focus between the header and
 * the timeline. The caller is expected to use their boolean results to decide whether a key was
 * consumed.
 */
package local.tvmorph.tv;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class PlayerCinemaChrome {
    final PlayerActivity owner;
    /**
     * Header buttons in the order they were moved; the last one is the target for D-pad up from
     * the timeline.
     */
    final List<View> topButtons = new ArrayList<>();
    final LinearLayout top;
    final LinearLayout tools;
    final LinearLayout bottom;
    final View topShade;
    final View bottomShade;
    private int visible = View.VISIBLE;

    PlayerCinemaChrome(
            PlayerActivity player,
            FrameLayout root,
            LinearLayout bottomRow,
            LinearLayout controls,
            LinearLayout progress,
            TextView title,
            SeekBar seek,
            TextView position,
            TextView duration,
            Button play) {
        owner = player;
        bottom = bottomRow;
        // Raw pixel width: the 600 thresholds below compare against pixels, not dp.
        int width = player.getResources().getDisplayMetrics().widthPixels;
        // Horizontal inset for both the header and the bottom row: 44 design pixels, never below
        // 12.
        int side = Math.max(12, size(player, 44));
        // Shades must be created after owner and bottom are assigned, because shade() reads both.
        topShade = shade(root, true);
        bottomShade = shade(root, false);

        top = new LinearLayout(player);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        FrameLayout.LayoutParams topLayout = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                headerHeight(player),
                Gravity.TOP);
        // This top margin equals the first term of headerBottom, so the two stay in step.
        topLayout.setMargins(side, Math.max(12, size(player, 34)), side, 0);
        root.addView(top, topLayout);

        detach(title);
        title.setVisibility(View.VISIBLE);
        title.setSingleLine(true);
        title.setTextColor(PlayerPalette.text(player));
        title.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                Math.max(16, size(player, 34)) * UiSettings.fontScale(player));
        top.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        tools = new LinearLayout(player);
        tools.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(tools);
        // Children are copied first because detach removes them from controls, which would shift
        // indices during a direct loop.
        List<View> bars = new ArrayList<>();
        for (int i = 0; i < controls.getChildCount(); i++) {
            bars.add(controls.getChildAt(i));
        }
        // Secondary buttons move from the control row into the header
        for (View child : bars) {
            if (!(child instanceof Button)) {
                continue;
            }
            String text = ((Button) child).getText().toString();
            // Only buttons whose text is one of these six glyphs move to the header; the rest stay
            // for the control row.
            if (!Arrays.asList("Audio", "Muted", "▭", "▣", "⚙", "▤").contains(text)) {
                continue;
            }
            detach(child);
            // With PlayerPalette.phone, header buttons are square at the header height; otherwise
            // 76 design pixels, at least 44.
            int button = PlayerPalette.phone(player) ? headerHeight(player) : Math.max(44, size(player, 76));
            if (PlayerPalette.phone(player) && child instanceof PlayerChromeButton) {
                ((PlayerChromeButton) child).videoOverlay(true);
            }
            tools.addView(child, new LinearLayout.LayoutParams(button, button));
            topButtons.add(child);
        }

        // The first child of the bottom row is taken to be the progress row and is made
        // transparent and unpadded.
        if (bottomRow.getChildCount() > 0) {
            View progressRow = bottomRow.getChildAt(0);
            progressRow.setBackgroundColor(Color.TRANSPARENT);
            progressRow.setPadding(0, 0, 0, 0);
        }
        // Rebuilds the progress block as the seek bar, then a row with position left-aligned and
        // duration right-aligned.
        progress.removeAllViews();
        progress.setOrientation(LinearLayout.VERTICAL);
        progress.addView(
                seek,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        Math.max(40, size(player, 44))));
        LinearLayout timelineLabels = new LinearLayout(player);
        timelineLabels.setGravity(Gravity.CENTER_VERTICAL);
        position.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(12, size(player, 21)));
        duration.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(12, size(player, 21)));
        position.setGravity(Gravity.LEFT);
        duration.setGravity(Gravity.RIGHT);
        timelineLabels.addView(
                position,
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        timelineLabels.addView(duration);
        progress.addView(timelineLabels);

        // Collected after the header pass, so only buttons still in controls are re-laid out.
        List<Button> actions = new ArrayList<>();
        for (int i = 0; i < controls.getChildCount(); i++) {
            if (controls.getChildAt(i) instanceof Button) {
                actions.add((Button) controls.getChildAt(i));
            }
        }
        // Any non-Button children are dropped here, because only the collected buttons are added
        // back.
        controls.removeAllViews();
        controls.setGravity(Gravity.CENTER_VERTICAL);
        int small = Math.max(44, size(player, 78));
        int large = Math.max(48, size(player, 90));
        // On a 1920x1080 display (unit 1) with width ≥ 600: max(118, 214)=214px; below 600px wide:
        // max(44, 78*unit).
        int labeled = Math.max(width >= 600 ? 118 : 44, size(player, width >= 600 ? 214 : 78));
        int leftWidth = 0;
        // A flexible spacer goes in before the first action that is neither categories nor
        // favourite. Those two form the left group and everything after it forms the centre group.
        boolean separated = false;
        for (Button action : actions) {
            String text = action.getText().toString();
            boolean categories = text.contains("☷");
            boolean favourite = text.equals("♡") || text.equals("♥");
            // Skip buttons are still added below but take no space when narrower than 600px.
            if (width < 600 && (text.contains("⏮") || text.contains("⏭"))) {
                action.setVisibility(View.GONE);
            }
            if (!categories && !favourite && !separated) {
                controls.addView(
                        new View(player),
                        new LinearLayout.LayoutParams(0, 1, 1f));
                separated = true;
            }
            // Play gets a large square, categories a wide labelled slot at small height, and all
            // others a small square.
            int button = action == play ? large : categories ? labeled : small;
            LinearLayout.LayoutParams buttonLayout =
                    new LinearLayout.LayoutParams(button, action == play ? large : small);
            buttonLayout.setMargins(Math.max(2, size(player, 5)), 0, Math.max(2, size(player, 5)), 0);
            controls.addView(action, buttonLayout);
            if (categories || favourite) {
                // Left-group width includes both side margins, so the trailing fixed view can
                // match it exactly.
                leftWidth += button + Math.max(2, size(player, 5)) * 2;
            }
            // The caption is only shown when the wide labelled slot exists; the language setting
            // "ar" selects the Arabic text.
            if (categories
                    && width >= 600
                    && action instanceof PlayerChromeButton) {
                ((PlayerChromeButton) action)
                        .caption(
                                UiSettings.language(player).equals("ar")
                                        ? "القوائم"
                                        : "Categories");
            }
        }
        // Trailing spacer mirrors the left group so the playback buttons stay centred
        controls.addView(new View(player), new LinearLayout.LayoutParams(0, 1, 1f));
        // With unit 1, categories plus favourite give (214+10)+(78+10)=312px. That equals the left
        // group, so the two flexible spacers split the rest evenly around the playback buttons.
        controls.addView(
                new View(player),
                new LinearLayout.LayoutParams(width < 600 ? small : leftWidth, 1));
        // Row height is the play button plus 14 design pixels of padding, at least 8.
        controls.setLayoutParams(
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        large + Math.max(8, size(player, 14))));

        FrameLayout.LayoutParams bottomLayout =
                (FrameLayout.LayoutParams) bottomRow.getLayoutParams();
        // Casts on the assumption that bottomRow already sits in a FrameLayout; a different parent
        // type throws ClassCastException.
        bottomLayout.width = width - side * 2;
        bottomLayout.bottomMargin = Math.max(10, size(player, 28));
        bottomRow.setLayoutParams(bottomLayout);
        // With PlayerPalette.phone, all backgrounds become transparent and text gets a black
        // shadow so labels stay readable over video. Control buttons get the small overlay glyph,
        // while header buttons already got the large one.
        if (PlayerPalette.phone(player)) {
            bottomRow.setBackgroundColor(Color.TRANSPARENT);
            top.setBackgroundColor(Color.TRANSPARENT);
            for (int i = 0; i < bottomRow.getChildCount(); i++) {
                bottomRow.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
            }
            bottomRow.setPadding(12, 4, 12, 4);
            top.setPadding(12, 0, 6, 0);
            for (TextView label : Arrays.asList(title, position, duration)) {
                label.setTextColor(Color.WHITE);
                label.setShadowLayer(3f, 0f, 1f, 0xff000000);
            }
            for (Button action : actions) {
                if (action instanceof PlayerChromeButton) {
                    ((PlayerChromeButton) action).videoOverlay(false);
                }
            }
        }
    }

    /**
     * Uniform scale that fits a 1920x1080 design. For 1280x720 both ratios are 0.667; for
     * 2560x1080, min(1.333, 1.0)=1.0.
     */
    static float unit(PlayerActivity player) {
        DisplayMetrics metrics = player.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels / 1920f, metrics.heightPixels / 1080f);
    }

    static int size(PlayerActivity player, int value) {
        return Math.round(value * unit(player));
    }

    /**
     * With PlayerPalette.phone the floor is 48dp converted by density; otherwise 48px. Either way
     * it grows to 88 design pixels on larger screens.
     */
    static int headerHeight(PlayerActivity player) {
        return Math.max(
                PlayerPalette.phone(player)
                        ? Math.round(player.getResources().getDisplayMetrics().density * 48f)
                        : 48,
                size(player, 88));
    }

    /**
     * Top margin plus header height plus a gap of 16 design pixels (at least 8): the y offset just
     * below the header.
     */
    static int headerBottom(PlayerActivity player) {
        return Math.max(12, size(player, 34))
                + headerHeight(player)
                + Math.max(8, size(player, 16));
    }

    /**
     * Lets a view be re-added elsewhere; addView on a view that still has a parent throws
     * IllegalStateException.
     */
    static void detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * Each shade fades from transparent into a dark tint toward its screen edge and is hidden from
     * accessibility.
     */
    private View shade(FrameLayout root, boolean top) {
        View shade = new View(owner);
        shade.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                top
                        ? new int[] { 0xb00b1528, 0x000b1528 }
                        : new int[] { 0x00111d31, 0xdf111d31 }));
        shade.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        int height = Math.max(100, size(owner, top ? 280 : 330));
        FrameLayout.LayoutParams layout =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        height,
                        top ? Gravity.TOP : Gravity.BOTTOM);
        root.addView(shade, layout);
        // The shade goes to the front, then the bottom row is raised again so the controls stay
        // above the shade.
        shade.bringToFront();
        bottom.bringToFront();
        return shade;
    }

    /**
     * Only the header and the two shades change here; the bottom row's visibility is left to the
     * caller.
     */
    void visibility(int value) {
        visible = value;
        top.setVisibility(value);
        topShade.setVisibility(value);
        bottomShade.setVisibility(value);
    }

    /**
     * Walks up the parent chain until it reaches the header or a parent that is not a View.
     */
    boolean containsTop(View view) {
        View current = view;
        while (current != null) {
            if (current == top) {
                return true;
            }
            current = current.getParent() instanceof View ? (View) current.getParent() : null;
        }
        return false;
    }

    /**
     * D-pad up is consumed even when no header buttons exist, so focus cannot escape upward from
     * the timeline.
     */
    boolean moveFromTimeline(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (!topButtons.isEmpty()) {
                topButtons.get(topButtons.size() - 1).requestFocus();
            }
            return true;
        }
        return false;
    }

    /**
     * Down goes to the seek bar, or to play when seeking is disabled. Up is consumed with no move,
     * as the header is the topmost row.
     */
    boolean moveFromTop(int keyCode, SeekBar seek, Button play) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (seek.isEnabled()) {
                seek.requestFocus();
            } else {
                play.requestFocus();
            }
            return true;
        }
        return keyCode == KeyEvent.KEYCODE_DPAD_UP;
    }
}
