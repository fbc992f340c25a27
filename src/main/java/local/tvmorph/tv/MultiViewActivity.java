/*
 * Plays several live channels at once, each in its own cell of a grid on its own ExoPlayer drawn
 * into a TextureView, and places the cells with the fractional rectangles of a MultiViewPolicy.
 * Pressing OK on a cell opens an action overlay or, for an empty cell, a full-screen two-column
 * picker that loads categories and a page of channels on a worker thread and posts the results
 * back to the main thread. Both the layout chooser and the picker are driven entirely by
 * dispatchKeyEvent through cursor fields rather than real view focus. Per-slot epoch counters are
 * bumped on every release, so player callbacks, watchdogs and resolved URLs from an older start
 * are dropped. onResume marks the activity running and starts unpaused slots 350 ms apart, while
 * onPause releases every player but keeps the chosen channels so the next resume restarts them.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity owning all per-slot state in parallel arrays indexed by slot number; every method here
 * runs on the main thread except the two worker lambdas, which only read state and post back.
 */
public final class MultiViewActivity extends Activity {
    /**
     * Shared layout mode, audible slot and global mute flag, read by layout, audio, caption and
     * picker code alike.
     */
    private final MultiViewPolicy policy = new MultiViewPolicy();
    /**
     * A slot's player is null whenever it is released, failed, hidden, paused before start or not
     * yet created.
     */
    private final ExoPlayer[] players = new ExoPlayer[MultiViewPolicy.COUNT];
    private final JSONObject[] channels = new JSONObject[MultiViewPolicy.COUNT];
    private final FrameLayout[] cells = new FrameLayout[MultiViewPolicy.COUNT];
    private final TextureView[] textures = new TextureView[MultiViewPolicy.COUNT];
    private final TextView[] captions = new TextView[MultiViewPolicy.COUNT];
    /**
     * Incremented by release; start captures the value as a token, and every asynchronous callback
     * compares it before touching the slot.
     */
    private final int[] epochs = new int[MultiViewPolicy.COUNT];
    /**
     * Watchdog runnable posted by start with a 20-second delay; removed when the player reaches
     * READY or the slot is released.
     */
    private final Runnable[] deadlines = new Runnable[MultiViewPolicy.COUNT];
    /**
     * Set by the user's pause and by fail; a paused slot is skipped by every automatic restart in
     * onResume and applyLayout.
     */
    private final boolean[] paused = new boolean[MultiViewPolicy.COUNT];
    /**
     * Last video size reported by the player, consumed by fit to correct the aspect ratio; cleared
     * by release.
     */
    private final VideoSize[] sizes = new VideoSize[MultiViewPolicy.COUNT];
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Two threads for IptvStore calls, so a slow playback-URL lookup and a picker load can run
     * side by side without blocking the UI.
     */
    private final ExecutorService worker = Executors.newFixedThreadPool(2);
    private AudioManager audio;
    private FrameLayout stage, grid;
    private LinearLayout backgroundRoot, actionOverlay;
    private FrameLayout picker;
    private Button mute;
    private Button[] layoutButtons;
    /**
     * Index into layoutButtons: 0 to 3 are the layout tiles and 4 is the Close button.
     */
    private int layoutCursor;
    private int activeSlot;
    /**
     * pickerSlot and pickerPage remember which slot and which 60-item page the open picker shows,
     * so paging keys can rebuild it.
     */
    private int pickerSlot;
    private int pickerPage;
    /**
     * Incremented by choose, closePicker and onPause; a picker load whose captured value no longer
     * matches is discarded on arrival.
     */
    private int pickerEpoch;
    /**
     * Starting at -1 guarantees the first applyLayout call is never skipped by its unchanged-size
     * check.
     */
    private int layoutWidth = -1, layoutHeight = -1, layoutMode = -1;
    /**
     * running is true only between onResume and onPause and gates every start and every posted
     * callback; pickerMore mirrors the hasMore flag of the last loaded page.
     */
    private boolean running, closed, pickerMore;
    /**
     * Which picker column the D-pad cursor is in: true for categories, false for channels.
     */
    private boolean categoryColumn = true;
    private boolean ar;
    private int categoryCursor, channelCursor;
    private ListView categoryList;
    private ListView channelList;
    /**
     * Filled in onCreate from the "favorites" intent extra with live items only; served page by
     * page from memory when the favorites category is selected.
     */
    private JSONArray favoriteChannels = new JSONArray();
    /**
     * Category list scroll position saved by closePicker and restored after each rebuild, so
     * choosing a category does not jump the list back to the top.
     */
    private int categoryScrollFirst, categoryScrollTop;
    /**
     * Last category picked in any slot; copied into an empty slot that has no category of its own
     * when its picker opens.
     */
    private String lastCategory = "";
    private String lastCategoryName = "";
    private final String[] selectedCategory = { "", "", "", "" };
    private final String[] selectedCategoryName = { "", "", "", "" };
    /**
     * Reset to zero whenever a slot gets a new channel, is restarted from the action overlay or
     * renders its first frame.
     */
    private final int[] retries = new int[MultiViewPolicy.COUNT];
    /**
     * Last status message per slot, recorded by status.
     */
    private final String[] playbackStatus = { "", "", "", "" };
    /**
     * Audio focus loss pauses every player without touching paused[], so regaining focus resumes
     * only the slots the user had not paused themselves, and only while the activity is running.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocus = change -> {
        if (change == AudioManager.AUDIOFOCUS_LOSS || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            for (ExoPlayer player : players) if (player != null) player.pause();
        } else if (change == AudioManager.AUDIOFOCUS_GAIN && running) {
            for (int i = 0; i < MultiViewPolicy.COUNT; i++) if (players[i] != null && !paused[i]) players[i].play();
        }
    };

    /**
     * Converts density-independent pixels to pixels, e.g. dp(54) on a 2.0-density screen gives
     * 108.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Picks the Arabic or English text according to the language flag set in onCreate.
     */
    private String t(String arabic, String english) { return ar ? arabic : english; }

    /**
     * Builds the view tree: a stage FrameLayout holds backgroundRoot (hidden top bar, the grid,
     * hidden note), and picker overlays are later added to stage above it.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        // Any failure reading settings leaves the English strings in use.
        try { ar = "ar".equals(UiSettings.get(this).optString("language")); } catch (Exception ignored) {}
        backgroundRoot = new LinearLayout(this);
        LinearLayout root = backgroundRoot;
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF02050A);
        root.setPadding(0, 0, 0, 0);
        stage = new FrameLayout(this);
        stage.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(stage);

        // The top bar is built but hidden; its mute button is still kept so applyAudio can update
        // its label.
        LinearLayout top = new LinearLayout(this);
        root.addView(top, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(54)));
        top.setVisibility(View.GONE);
        TextView title = new TextView(this);
        title.setText(t("شاشات متعددة", "Multi-view"));
        title.setTextColor(Color.WHITE);
        title.setTextSize(21);
        title.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        button(top, t("التقسيمة", "Layout"), this::showLayouts);
        // Toggles the global mute, then applyAudio pushes the new volume and audio-track state to
        // every player and caption.
        mute = button(top, t("كتم الكل", "Mute all"), () -> { policy.muted = !policy.muted; applyAudio(); });
        button(top, t("خروج", "Exit"), this::finish);

        grid = new FrameLayout(this);
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Each cell is a focusable FrameLayout holding a TextureView and a bottom caption; cells
        // are added without positions, and applyLayout sizes and places them once the grid has a
        // size.
        for (int index = 0; index < MultiViewPolicy.COUNT; index++) {
            final int slot = index;
            FrameLayout cell = new FrameLayout(this);
            cells[slot] = cell;
            cell.setBackgroundColor(PlayerPalette.surface(this));
            cell.setFocusable(true); cell.setFocusableInTouchMode(true); cell.setClickable(true);
            cell.setContentDescription(t("الشاشة ", "Screen ") + (index + 1));
            TextureView texture = new TextureView(this);
            textures[slot] = texture;
            // The texture takes no focus or clicks, so D-pad focus and OK presses always land on
            // the cell itself.
            texture.setFocusable(false);
            texture.setClickable(false);
            cell.addView(texture, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            TextView label = new TextView(this);
            captions[slot] = label;
            label.setTextSize(14);
            label.setMaxLines(2);
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setTextColor(Color.WHITE);
            label.setBackgroundColor(PlayerPalette.alpha(PlayerPalette.surface(this), 217));
            label.setPadding(dp(12), dp(8), dp(12), dp(8));
            label.setGravity(Gravity.CENTER);
            cell.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            // The border is redrawn on each focus change so the focused cell shows the thick
            // outline.
            cell.setOnFocusChangeListener((view, focused) -> border(slot, focused));
            cell.setOnClickListener(view -> actions(slot));
            // Any cell resize, for example after a layout change, re-runs fit so the video keeps
            // its aspect ratio.
            cell.addOnLayoutChangeListener((view, l, t, r, bottom, ol, ot, or, ob) -> fit(slot));
            grid.addView(cell);
            // No channel is set yet, so the caption reads the screen number followed by the hint.
            status(slot, t("اضغط لإضافة قناة", "Press OK to add a channel"));
            border(slot, false);
        }

        TextView note = new TextView(this);
        note.setText(t(
            "حدد شاشة واضغط OK لإضافة قناة أو تغيير الصوت. قد يحتاج اشتراكك السماح بـ٤ اتصالات.",
            "Select a screen and press OK to add a channel or choose its audio. Your subscription may need 4 connections."));
        note.setTextColor(PlayerPalette.alpha(PlayerPalette.text(this), 210));
        note.setTextSize(14);
        note.setPadding(0, dp(7), 0, 0);
        root.addView(note);
        note.setVisibility(View.GONE);
        // applyLayout runs after every grid layout pass but returns early unless the size or mode
        // changed.
        grid.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> applyLayout());
        audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Restores layout, audio slot, mute and per-slot channel, pause and category; a malformed
        // channel string leaves that slot empty, and playback itself starts later in onResume.
        if (saved != null) {
            policy.layout(saved.getInt("layout"));
            policy.audio = saved.getInt("audio");
            policy.muted = saved.getBoolean("muted");
            for (int index = 0; index < MultiViewPolicy.COUNT; index++) {
                try { String c = saved.getString("channel" + index); if (c != null) channels[index] = new JSONObject(c); } catch (Exception ignored) {}
                paused[index] = saved.getBoolean("paused" + index);
                selectedCategory[index] = saved.getString("category" + index, "");
                selectedCategoryName[index] = saved.getString("categoryName" + index, "");
            }
        }
        // Any parse failure of the favorites extra leaves the list empty; only the first 300
        // entries are examined, and of those only items whose kind is "live" are kept.
        try {
            JSONArray incoming = new JSONArray(getIntent().getStringExtra("favorites"));
            for (int index = 0; index < Math.min(incoming.length(), 300); index++) {
                JSONObject item = incoming.optJSONObject(index);
                if (item != null && "live".equals(item.optString("kind"))) favoriteChannels.put(item);
            }
        } catch (Exception ignored) {}
        // The first cell gets initial D-pad focus.
        cells[0].requestFocus();
    }

    /**
     * Creates a tinted text button with 4 dp side margins, appends it to parent and wires a click
     * to the given action.
     */
    private Button button(LinearLayout parent, String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label); button.setTextColor(Color.WHITE); button.setTextSize(16);
        button.setAllCaps(false); button.setBackground(tint());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(dp(4), 0, dp(4), 0);
        parent.addView(button, params);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Ripple background whose colour is the surface shade brightened by 1.3 when focused and the
     * plain surface otherwise, with a 12 dp rounded mask.
     */
    private Drawable tint() {
        ColorStateList states = new ColorStateList(new int[][] { new int[] { android.R.attr.state_focused }, new int[] {} },
            new int[] { PlayerPalette.shade(PlayerPalette.surface(this), 1.3f), PlayerPalette.surface(this) });
        GradientDrawable mask = new GradientDrawable(); mask.setCornerRadius(dp(12)); mask.setColor(PlayerPalette.surface(this));
        return new RippleDrawable(states, mask, null);
    }

    /**
     * Drawn as the cell's foreground so the outline sits above the video: 4 dp in the text colour
     * when focused, 1 dp at alpha 60 otherwise.
     */
    private void border(int slot, boolean focused) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(Color.TRANSPARENT);
        drawable.setCornerRadius(dp(8)); drawable.setStroke(dp(focused ? 4 : 1), focused ? PlayerPalette.text(this) : PlayerPalette.alpha(PlayerPalette.text(this), 60));
        cells[slot].setForeground(drawable);
    }

    /**
     * Caption format is an optional note symbol (slot audible and holding a channel), the channel
     * name or "Screen n", a newline and the message; applyAudio relies on that single newline to
     * pull the message back out.
     */
    private void status(int slot, String message) {
        playbackStatus[slot] = message;
        String name = channels[slot] == null ? t("شاشة ", "Screen ") + (slot + 1) : channels[slot].optString("name");
        boolean sound = policy.audible(slot) && channels[slot] != null;
        captions[slot].setText((sound ? "♫ " : "") + name + "\n" + message);
    }

    /**
     * Rounded fill with an optional 2 dp outline; a stroke argument of 0, which includes
     * Color.TRANSPARENT, draws no outline.
     */
    private GradientDrawable panel(int color, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        if (stroke != 0) drawable.setStroke(dp(2), stroke);
        return drawable;
    }

    /**
     * Detaches the action overlay from whichever cell holds it and clears the field; does nothing
     * if no overlay is shown.
     */
    private void hideActions() {
        if (actionOverlay != null) {
            ViewGroup parent = (ViewGroup) actionOverlay.getParent();
            if (parent != null) parent.removeView(actionOverlay);
            actionOverlay = null;
        }
    }

    /**
     * Adds an equal-width column holding a 56 dp ActionButton that draws the symbol as vector
     * strokes, plus a hidden text hint; the label becomes the content description.
     */
    private Button iconButton(LinearLayout parent, String symbol, String label, Runnable action) {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL); column.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams shell = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        shell.setMargins(dp(3), 0, dp(3), 0); parent.addView(column, shell);
        ActionButton button = new ActionButton(symbol);
        button.setText(""); button.setContentDescription(label); button.setAllCaps(false);
        button.setTextColor(Color.WHITE); button.setTextSize(25); button.setPadding(0, 0, 0, 0);
        button.setBackground(panel("×".equals(symbol)
            ? PlayerPalette.shade(PlayerPalette.surface(this), 1.3f)
            : PlayerPalette.surface(this), 0, 40));
        column.addView(button, new LinearLayout.LayoutParams(dp(56), dp(56)));
        TextView hint = new TextView(this);
        hint.setText(label); hint.setTextColor(Color.WHITE); hint.setTextSize(11);
        hint.setGravity(Gravity.CENTER); hint.setVisibility(View.GONE);
        column.addView(hint, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // On focus the button gains a lighter fill and a text-coloured outline and grows by 8
        // percent; the close symbol keeps the lighter fill either way.
        button.setOnFocusChangeListener((view, focused) -> {
            button.setBackground(panel("×".equals(symbol) ? PlayerPalette.shade(PlayerPalette.surface(this), 1.3f)
                : (focused ? PlayerPalette.shade(PlayerPalette.surface(this), 1.3f) : PlayerPalette.surface(this)), focused ? PlayerPalette.text(this) : Color.TRANSPARENT, 40));
            button.setScaleX(focused ? 1.08f : 1f);
            button.setScaleY(focused ? 1.08f : 1f);
        });
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * An empty slot goes straight to the channel picker; otherwise an overlay inside the cell
     * offers change channel, layout, play/pause, audio and close.
     */
    private void actions(int slot) {
        activeSlot = slot;
        if (channels[slot] == null) { choose(slot, "", 0); return; }
        hideActions();
        actionOverlay = new LinearLayout(this);
        LinearLayout dialog = actionOverlay;
        dialog.setOrientation(LinearLayout.VERTICAL); dialog.setGravity(Gravity.CENTER);
        dialog.setPadding(dp(8), dp(8), dp(8), dp(8));
        dialog.setBackgroundColor(PlayerPalette.alpha(PlayerPalette.surface(this), 235));
        TextView cellTitle = new TextView(this);
        cellTitle.setText(channels[slot].optString("name")); cellTitle.setTextColor(Color.WHITE);
        cellTitle.setTextSize(19); cellTitle.setGravity(Gravity.CENTER);
        dialog.addView(cellTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER);
        dialog.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Button change = iconButton(row, "+", t("تغيير القناة", "Channel"), () -> choose(slot, "", 0));
        iconButton(row, "▦", t("التقسيمة", "Layout"), this::showLayouts);
        // Whenever no player exists (after a failure, a release or before the first start), the
        // press restarts the slot with paused cleared, whatever the flag was; with a player it
        // only toggles play-when-ready and the caption.
        iconButton(row, paused[slot] ? "▶" : "Ⅱ", t(paused[slot] ? "تشغيل" : "إيقاف", paused[slot] ? "Play" : "Pause"), () -> {
            paused[slot] = !paused[slot];
            if (players[slot] == null) { paused[slot] = false; retries[slot] = 0; start(slot); }
            else { players[slot].setPlayWhenReady(!paused[slot]); status(slot, t(paused[slot] ? "متوقف مؤقتًا" : "مباشر", paused[slot] ? "Paused" : "Live")); }
            // Rebuilding the overlay makes the icon and label reflect the new state.
            actions(slot);
        });
        iconButton(row, policy.audible(slot) ? "♫" : "♪", t(policy.audible(slot) ? "كتم الصوت" : "اسمع هنا", policy.audible(slot) ? "Mute" : "Listen"), () -> {
            // Pressing on the audible slot sets the global mute; on any other slot policy.sound
            // hands the audio to it.
            if (policy.audible(slot)) policy.muted = true; else policy.sound(slot);
            applyAudio(); actions(slot);
        });
        LinearLayout closeRow = new LinearLayout(this);
        closeRow.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams closeRowParams = new LinearLayout.LayoutParams(dp(88), ViewGroup.LayoutParams.WRAP_CONTENT);
        closeRowParams.topMargin = dp(12);
        dialog.addView(closeRow, closeRowParams);
        iconButton(closeRow, "×", t("إغلاق", "Close"), () -> { hideActions(); cells[slot].requestFocus(); });
        // The overlay fills only this cell, so the other cells keep playing visibly around it.
        cells[slot].addView(dialog, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Focus starts on the change-channel button.
        change.requestFocus();
    }

    /**
     * Bumping pickerEpoch makes any picker load still in flight drop its result; nulling
     * layoutButtons and the two lists switches off both picker branches of dispatchKeyEvent.
     */
    private void closePicker() {
        pickerEpoch++;
        if (categoryList != null && categoryList.getChildCount() > 0) {
            // The category scroll position is saved here, while the list still exists, so the next
            // picker can restore it.
            categoryScrollFirst = categoryList.getFirstVisiblePosition();
            categoryScrollTop = categoryList.getChildAt(0).getTop();
        }
        layoutButtons = null; categoryList = null; channelList = null;
        // Lets the grid cells take focus again after the picker blocked them.
        if (backgroundRoot != null) backgroundRoot.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        if (picker != null) { stage.removeView(picker); picker = null; }
    }

    /**
     * Clamps the index to the button range, repaints every button so only the cursor one is
     * highlighted, then focuses it.
     */
    private void focusLayout(int index) {
        if (layoutButtons == null) return;
        layoutCursor = Math.max(0, Math.min(layoutButtons.length - 1, index));
        for (int item = 0; item < layoutButtons.length; item++) {
            layoutButtons[item].setBackground(panel(item == layoutCursor ? PlayerPalette.shade(PlayerPalette.surface(this), 1.3f) : PlayerPalette.surface(this), item == layoutCursor ? PlayerPalette.text(this) : PlayerPalette.alpha(PlayerPalette.text(this), 70), 12));
        }
        layoutButtons[layoutCursor].requestFocus();
    }

    /**
     * Reuses the picker overlay for the layout chooser; a non-null layoutButtons is what routes
     * keys to the layout branch of dispatchKeyEvent.
     */
    private void showLayouts() {
        hideActions(); closePicker();
        picker = new FrameLayout(this);
        picker.setBackground(new LoadingBackground(this));
        picker.setFocusable(true);
        picker.setFocusableInTouchMode(true);
        stage.addView(picker, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Blocks focus on the grid beneath so D-pad focus cannot escape the overlay.
        backgroundRoot.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        LinearLayout menu = new LinearLayout(this);
        menu.setOrientation(LinearLayout.VERTICAL); menu.setGravity(Gravity.CENTER);
        menu.setPadding(dp(22), dp(20), dp(22), dp(20));
        picker.addView(menu, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView heading = new TextView(this);
        heading.setText(t("عدد الشاشات والتقسيمة", "Screen count and layout"));
        heading.setTextSize(24); heading.setTextColor(Color.WHITE); menu.addView(heading);
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER); menu.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Tile order maps to policy modes by position; labels runs in parallel with modes.
        int[] modes = { 1, 3, 0, 2 };
        String[] labels = { t("شاشتان", "2 screens"), t("٣ شاشات", "3 screens"), t("٤ شاشات", "4 screens"), t("كبيرة + ٣", "Large + 3") };
        // Five entries: the four tiles at 0 to 3 and Close at 4, matching the key handler's
        // up-goes-to-0 and down-goes-to-4.
        layoutButtons = new Button[5];
        int selected = 0;
        for (int index = 0; index < 4; index++) {
            final int mode = modes[index];
            LayoutTile tile = new LayoutTile(mode, labels[index]);
            layoutButtons[index] = tile;
            LinearLayout.LayoutParams shell = new LinearLayout.LayoutParams(0, dp(135), 1);
            shell.setMargins(dp(6), 0, dp(6), 0);
            row.addView(tile, shell);
            // activeSlot is clamped to the new visible count, e.g. activeSlot 3 after switching to
            // two screens focuses cell 1.
            tile.setOnClickListener(view -> { policy.layout(mode); closePicker(); applyLayout(); cells[Math.min(activeSlot, policy.visible() - 1)].requestFocus(); });
            // If no mode matches the current layout, the cursor starts on the first tile.
            if (mode == policy.layout) selected = index;
        }
        layoutButtons[4] = button(menu, t("إغلاق", "Close"), () -> { closePicker(); cells[Math.min(activeSlot, policy.visible() - 1)].requestFocus(); });
        layoutButtons[4].setLayoutParams(new LinearLayout.LayoutParams(dp(150), dp(48)));
        focusLayout(selected);
    }

    private TextView columnHeading(String text) {
        TextView heading = new TextView(this);
        heading.setText(text); heading.setTextSize(18); heading.setTextColor(Color.WHITE);
        heading.setGravity(Gravity.CENTER);
        heading.setBackgroundColor(PlayerPalette.shade(PlayerPalette.surface(this), 1.2f));
        heading.setPadding(dp(8), dp(10), dp(8), dp(10));
        return heading;
    }

    /**
     * Builds the two-column picker for a slot, then loads categories and one page of channels on
     * the worker and fills the lists on the main thread; returns at once when not running.
     */
    private void choose(int slot, String query, int page) {
        if (!running) return;
        // A slot with no channel and no category inherits the last category chosen anywhere.
        if (channels[slot] == null && selectedCategory[slot].isEmpty()) {
            selectedCategory[slot] = lastCategory;
            selectedCategoryName[slot] = lastCategoryName;
        }
        hideActions();
        // The current column choice survives the rebuild, while the channel cursor restarts at 0
        // for the new page.
        boolean keepColumn = categoryColumn; closePicker(); categoryColumn = keepColumn; pickerSlot = slot; pickerPage = page; channelCursor = 0;
        // Results arriving after the picker was closed or rebuilt are dropped by comparing this epoch.
        int epoch = ++pickerEpoch;
        picker = new FrameLayout(this);
        picker.setBackground(new LoadingBackground(this));
        picker.setFocusable(true); picker.setFocusableInTouchMode(true);
        // Blocking descendant focus keeps the lists from taking real focus; all movement goes
        // through dispatchKeyEvent and the cursor fields, and the picker frame itself holds focus.
        picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS); picker.requestFocus();
        stage.addView(picker, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        backgroundRoot.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.HORIZONTAL);
        screen.setPadding(dp(4), dp(4), dp(4), dp(4));
        picker.addView(screen, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout categoryPane = new LinearLayout(this);
        LinearLayout channelPane = new LinearLayout(this);
        categoryPane.setOrientation(LinearLayout.VERTICAL); channelPane.setOrientation(LinearLayout.VERTICAL);
        screen.addView(categoryPane, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        screen.addView(channelPane, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        categoryPane.setBackgroundColor(PlayerPalette.alpha(PlayerPalette.surface(this), 215));
        channelPane.setBackgroundColor(PlayerPalette.alpha(PlayerPalette.surface(this), 205));
        categoryPane.addView(columnHeading(t("التصنيفات", "CATEGORY")), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        channelPane.addView(columnHeading(t("قنوات مباشرة", "LIVE TV CHANNEL")), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // This local named channels shadows the field of the same name, which is why the click
        // handler below writes this.channels.
        ListView categories = new ListView(this), channels = new ListView(this);
        categoryList = categories; channelList = channels;
        for (ListView list : new ListView[] { categories, channels }) {
            list.setFocusable(true); list.setFocusableInTouchMode(true);
            // Rows never take focus and the selector is transparent; the highlight is painted
            // entirely by the adapter from the cursors.
            list.setItemsCanFocus(false);
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            list.setDivider(new ColorDrawable(PlayerPalette.alpha(PlayerPalette.text(this), 45)));
            list.setDividerHeight(dp(1));
            list.setSelector(new ColorDrawable(Color.TRANSPARENT));
        }
        categoryPane.addView(categories, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        channelPane.addView(channels, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        TextView status = new TextView(this);
        status.setText(t("جارٍ التحميل…", "Loading…")); status.setTextColor(Color.WHITE); status.setPadding(dp(12), dp(6), dp(12), dp(6));
        channelPane.addView(status, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        worker.execute(() -> {
            try {
                JSONArray categoryValues = IptvStore.get(this).categories("live").getJSONArray("items");
                String[] categoryNames = new String[categoryValues.length() + 2];
                categoryNames[0] = t("المفضلة", "FAVORITES");
                categoryNames[1] = t("كل القنوات", "ALL CHANNELS");
                // Category positions are 0 for favorites, 1 for all channels and item+2 for a
                // store category; e.g. a selected id matching the third store category gives
                // position 4.
                int preferredCategory = "@favorites".equals(selectedCategory[slot]) ? 0 : 1;
                for (int item = 0; item < categoryValues.length(); item++) {
                    JSONObject category = categoryValues.getJSONObject(item);
                    categoryNames[item + 2] = category.optString("category_name", category.optString("name"));
                    if (category.optString("category_id", category.optString("id")).equals(selectedCategory[slot])) preferredCategory = item + 2;
                }
                // Favorites are paged locally at 60 per page: with 130 favorites, page 1 holds
                // items 60 to 119 with hasMore true (120 < 130), and page 2 holds 120 to 129 with
                // hasMore false.
                JSONObject listed = "@favorites".equals(selectedCategory[slot])
                    ? new JSONObject().put("items", new JSONArray() {{
                        for (int item = page * 60; item < Math.min(favoriteChannels.length(), page * 60 + 60); item++) put(favoriteChannels.getJSONObject(item));
                    }}).put("total", favoriteChannels.length()).put("hasMore", (page + 1) * 60 < favoriteChannels.length())
                    : IptvStore.get(this).list(new JSONObject().put("kind", "live").put("category", selectedCategory[slot]).put("scopeCategory", true).put("page", page)
                    .put("search", query.substring(0, Math.min(query.length(), 100))).put("order", "az"));
                JSONArray values = listed.getJSONArray("items");
                String[] channelNames = new String[values.length()];
                for (int item = 0; item < channelNames.length; item++) channelNames[item] = values.getJSONObject(item).optString("name");
                int initialCategory = preferredCategory;
                main.post(() -> {
                    // Drops the result if the activity paused or the picker was closed or rebuilt
                    // since this load began.
                    if (!running || epoch != pickerEpoch || picker == null) return;
                    pickerMore = listed.optBoolean("hasMore");
                    // Shows the category name, the 1-based page number and the total channel
                    // count.
                    status.setText((selectedCategoryName[slot].isEmpty() ? t("كل القنوات", "All channels") : selectedCategoryName[slot])
                        + " · " + (page + 1) + " · " + listed.optInt("total") + t(" قناة · رجوع للإغلاق", " channels · Back to close"));
                    categoryCursor = initialCategory;
                    categories.setAdapter(adapter(categoryNames));
                    channels.setAdapter(adapter(channelNames));
                    categories.setItemChecked(categoryCursor, true);
                    // Restores the saved scroll, clamped so a shorter category list never gets an
                    // out-of-range position.
                    categories.setSelectionFromTop(Math.min(categoryScrollFirst, categoryNames.length - 1), categoryScrollTop);
                    categories.setOnItemClickListener((adapterView, clicked, position, id) -> {
                        try {
                            // Maps the clicked row back to an id: "@favorites" for row 0, an empty
                            // string (all channels) for row 1, and the store category at row minus
                            // 2 otherwise.
                            selectedCategory[slot] = position == 0 ? "@favorites" : position == 1 ? "" : categoryValues.getJSONObject(position - 2).optString("category_id", categoryValues.getJSONObject(position - 2).optString("id"));
                            selectedCategoryName[slot] = categoryNames[position];
                            // Remembered so the next empty slot opens on the same category.
                            lastCategory = selectedCategory[slot]; lastCategoryName = selectedCategoryName[slot];
                            categoryColumn = true;
                            // Reloads the picker for the new category at page 0.
                            choose(slot, "", 0);
                        } catch (Exception ignored) {}
                    });
                    channels.setOnItemClickListener((adapterView, clicked, position, id) -> {
                        try {
                            JSONObject selected = values.getJSONObject(position);
                            // Only items whose kind is "live" can be assigned to a slot.
                            if (!"live".equals(selected.optString("kind"))) return;
                            // Releasing first invalidates callbacks of the old stream before the
                            // new channel takes the slot.
                            release(slot); this.channels[slot] = selected; paused[slot] = false; retries[slot] = 0;
                            closePicker(); start(slot); cells[slot].requestFocus();
                        } catch (Exception ignored) {}
                    });
                    // Focus falls to the category column when the page has no channels to move
                    // through.
                    focusPickerColumn(categoryColumn || channelNames.length == 0);
                });
            } catch (Exception error) {
                main.post(() -> { if (running && epoch == pickerEpoch && picker != null) status.setText(t("تعذّر تحميل القنوات · اضغط رجوع", "Unable to load channels · press Back")); });
            }
        });
    }

    /**
     * Moves the cursor column, scrolls the list when the cursor row lies outside the visible rows
     * (to the top edge when above, near the bottom edge when below), then invalidates both lists
     * so the adapter repaints the highlight.
     */
    private void focusPickerColumn(boolean category) {
        categoryColumn = category;
        ListView list = category ? categoryList : channelList;
        if (list == null) return;
        int target = category ? categoryCursor : channelCursor;
        if (picker != null && !picker.hasFocus()) picker.requestFocus();
        int first = list.getFirstVisiblePosition(), last = list.getLastVisiblePosition();
        if (list.getChildCount() > 0 && target < first) list.setSelectionFromTop(target, 0);
        else if (list.getChildCount() > 0 && target > last) list.setSelectionFromTop(target, Math.max(0, list.getHeight() - (list.getChildCount() > 0 ? list.getChildAt(0).getHeight() : dp(44))));
        list.setItemChecked(target, true);
        if (categoryList != null) categoryList.invalidateViews();
        if (channelList != null) channelList.invalidateViews();
    }

    /**
     * Handles keys for the layout chooser first, then for the channel picker, and otherwise leaves
     * them to the default dispatch; in both picker modes the key-up of a handled key is swallowed
     * too, so views beneath never see half a keystroke.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (picker != null && layoutButtons != null) {
            int key = event.getKeyCode();
            if (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT || key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN || key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
                // Up jumps to the first tile, down to Close, and left/right move among tiles 0 to
                // 3 clamped at the ends; left/right do nothing while Close is selected.
                if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER) layoutButtons[layoutCursor].performClick();
                else if (key == KeyEvent.KEYCODE_DPAD_UP) focusLayout(0);
                else if (key == KeyEvent.KEYCODE_DPAD_DOWN) focusLayout(4);
                else if (layoutCursor < 4) focusLayout(Math.max(0, Math.min(3, layoutCursor + (key == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1))));
                return true;
            }
        }
        if (picker != null && categoryList != null) {
            int key = event.getKeyCode();
            boolean direction = key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN || key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT;
            boolean select = key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER;
            if (direction || select) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
                if (key == KeyEvent.KEYCODE_DPAD_LEFT) { focusPickerColumn(true); return true; }
                if (key == KeyEvent.KEYCODE_DPAD_RIGHT) { focusPickerColumn(false); return true; }
                ListView list = categoryColumn ? categoryList : channelList;
                // Direction and select keys are swallowed while the active list is empty or still
                // loading.
                if (list == null || list.getAdapter() == null || list.getAdapter().getCount() == 0) return true;
                int count = list.getAdapter().getCount();
                int cursor = categoryColumn ? categoryCursor : channelCursor;
                // The click position is clamped to the last row in case the list shrank under the
                // cursor.
                if (select) { list.performItemClick(null, Math.min(cursor, count - 1), cursor); return true; }
                cursor += key == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1;
                // Paging: moving down from the last row with more results loads the next page, and
                // moving up from row 0 on a later page loads the previous one; e.g. cursor 59 of
                // 60 on page 0 pressing down rebuilds at page 1, and either way the cursor then
                // sits at row 0.
                if (!categoryColumn && cursor >= count && pickerMore) { choose(pickerSlot, "", pickerPage + 1); return true; }
                if (!categoryColumn && cursor < 0 && pickerPage > 0) { choose(pickerSlot, "", pickerPage - 1); return true; }
                cursor = Math.max(0, Math.min(count - 1, cursor));
                if (categoryColumn) categoryCursor = cursor; else channelCursor = cursor;
                focusPickerColumn(categoryColumn);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Rows are restyled on every getView: only the cursor row of the column holding the cursor is
     * highlighted, and the column is told apart by comparing the parent list with categoryList.
     */
    private ArrayAdapter<String> adapter(String[] values) {
        return new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, values) {
            @Override public View getView(int position, View reuse, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, reuse, parent);
                boolean leftColumn = parent == categoryList;
                boolean active = leftColumn ? categoryColumn : !categoryColumn;
                boolean highlighted = active && position == (leftColumn ? categoryCursor : channelCursor);
                view.setTextColor(highlighted ? PlayerPalette.text(MultiViewActivity.this) : Color.WHITE);
                view.setTextSize(16);
                view.setGravity(Gravity.CENTER_VERTICAL); view.setPadding(dp(12), dp(8), dp(10), dp(8)); view.setMinHeight(dp(44));
                view.setBackgroundColor(highlighted
                    ? PlayerPalette.shade(PlayerPalette.surface(MultiViewActivity.this), 1.3f)
                    : PlayerPalette.alpha(PlayerPalette.surface(MultiViewActivity.this), leftColumn ? 215 : 205));
                return view;
            }
        };
    }

    /**
     * Back closes the picker first, then the action overlay, and only with neither shown does it
     * leave the activity.
     */
    @Override public void onBackPressed() {
        FrameLayout cell;
        // The picker may have been opened from a slot hidden by a layout change, so focus goes to
        // activeSlot clamped to the visible cells.
        if (picker != null) { closePicker(); cell = cells[Math.min(activeSlot, policy.visible() - 1)]; }
        else if (actionOverlay != null) { hideActions(); cell = cells[activeSlot]; }
        else { super.onBackPressed(); return; }
        cell.requestFocus();
    }

    /**
     * Layout tile that draws a miniature of its mode from a fresh policy's rectangles, above its
     * label.
     */
    private final class LayoutTile extends Button {
        private final int mode; private final String label; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        LayoutTile(int mode, String label) { super(MultiViewActivity.this); this.mode = mode; this.label = label; setText(""); setContentDescription(label); }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Each box is [left, top, width, height] as fractions of the preview area; the preview
            // is 82 dp tall at most and leaves 48 dp at the bottom for the label.
            MultiViewPolicy sample = new MultiViewPolicy(); sample.layout(mode);
            float left = dp(14), width = getWidth() - left * 2, height = Math.min(dp(82), getHeight() - dp(48));
            paint.setStyle(Paint.Style.FILL);
            for (int index = 0; index < sample.visible(); index++) {
                float[] box = sample.rectangle(index);
                paint.setColor(PlayerPalette.accent(MultiViewActivity.this));
                // Each rectangle is inset by 2 pixels on every side so neighbouring boxes show a
                // gap; e.g. box {0.5, 0, 0.5, 1} in a 200-pixel-wide preview spans left+102 to
                // left+198.
                canvas.drawRoundRect(left + box[0] * width + 2, dp(10) + box[1] * height + 2, left + (box[0] + box[2]) * width - 2, dp(10) + (box[1] + box[3]) * height - 2, dp(3), dp(3), paint);
            }
            paint.setColor(Color.WHITE); paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(dp(17));
            canvas.drawText(label, getWidth() / 2f, getHeight() - dp(12), paint);
        }
    }

    /**
     * Button that draws its symbol as vector strokes instead of text, in a 26-unit square centred
     * on the view and scaled by dp(26)/26.
     */
    private final class ActionButton extends Button {
        private final String symbol; private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
        ActionButton(String symbol) { super(MultiViewActivity.this); this.symbol = symbol; }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas); canvas.save(); canvas.translate(getWidth() / 2f, getHeight() / 2f);
            canvas.scale(dp(26) / 26f, dp(26) / 26f); pen.setColor(Color.WHITE); pen.setStrokeWidth(2.3f);
            pen.setStrokeCap(Paint.Cap.ROUND); pen.setStyle(Paint.Style.STROKE);
            if ("+".equals(symbol)) { canvas.drawLine(-9, 0, 9, 0, pen); canvas.drawLine(0, -9, 0, 9, pen); }
            else if ("×".equals(symbol)) { canvas.drawLine(-8, -8, 8, 8, pen); canvas.drawLine(-8, 8, 8, -8, pen); }
            else if ("▦".equals(symbol)) { canvas.drawRoundRect(-10, -8, 10, 8, 2, 2, pen); canvas.drawLine(0, -8, 0, 8, pen); canvas.drawLine(-10, 0, 10, 0, pen); }
            else if ("Ⅱ".equals(symbol)) { pen.setStyle(Paint.Style.FILL); canvas.drawRoundRect(-8, -10, -3, 10, 1, 1, pen); canvas.drawRoundRect(3, -10, 8, 10, 1, 1, pen); }
            else if ("▶".equals(symbol)) { pen.setStyle(Paint.Style.FILL); Path path = new Path(); path.moveTo(-6, -10); path.lineTo(10, 0); path.lineTo(-6, 10); path.close(); canvas.drawPath(path, pen); }
            else { Path speaker = new Path(); speaker.moveTo(-10, -4); speaker.lineTo(-5, -4); speaker.lineTo(2, -10); speaker.lineTo(2, 10); speaker.lineTo(-5, 4); speaker.lineTo(-10, 4); speaker.close(); canvas.drawPath(speaker, pen); if ("♫".equals(symbol)) canvas.drawArc(0, -9, 14, 9, -60, 120, false, pen); else canvas.drawLine(5, -7, 12, 7, pen); }
            canvas.restore();
        }
    }

    /**
     * Positions the visible cells from policy rectangles and hides and releases the rest; it runs
     * only when the grid has a width and its size or mode changed since the last pass.
     */
    private void applyLayout() {
        if (grid == null || grid.getWidth() == 0) return;
        if (layoutWidth == grid.getWidth() && layoutHeight == grid.getHeight() && layoutMode == policy.layout) return;
        layoutWidth = grid.getWidth(); layoutHeight = grid.getHeight(); layoutMode = policy.layout;
        for (int index = 0; index < MultiViewPolicy.COUNT; index++) {
            // A hidden slot keeps its channel, so showing it again restarts playback below.
            if (index >= policy.visible()) { cells[index].setVisibility(View.GONE); release(index); continue; }
            boolean wasHidden = cells[index].getVisibility() == View.GONE;
            cells[index].setVisibility(View.VISIBLE);
            float[] box = policy.rectangle(index);
            // Each cell loses 3 dp per side as a gap, never below 1 pixel; e.g. a 1920x1080 grid
            // at density 2 with box {0, 0, 0.5, 0.5} gives a 948x528 cell at margins 6,6.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.max(1, (int)(grid.getWidth() * box[2]) - dp(6)), Math.max(1, (int)(grid.getHeight() * box[3]) - dp(6)));
            params.leftMargin = (int)(grid.getWidth() * box[0]) + dp(3); params.topMargin = (int)(grid.getHeight() * box[1]) + dp(3);
            cells[index].setLayoutParams(params);
            // Newly shown slots restart 350 ms apart by index, and the delayed check re-tests
            // running, visibility and pause in case anything changed meanwhile.
            if (wasHidden && running && channels[index] != null && !paused[index]) { final int slot = index; main.postDelayed(() -> { if (running && slot < policy.visible() && players[slot] == null && !paused[slot]) start(slot); }, index * 350L); }
        }
        // Reapplied after layout since the visible set can change which slots play sound.
        applyAudio();
    }

    /**
     * Silences every slot the policy does not make audible both by zero volume and by disabling
     * its audio track, then rebuilds captions so the note symbol follows the audible slot.
     */
    private void applyAudio() {
        if (mute != null) mute.setText(t(policy.muted ? "إلغاء الكتم" : "كتم الكل", policy.muted ? "Unmute" : "Mute all"));
        for (int index = 0; index < MultiViewPolicy.COUNT; index++) {
            if (players[index] != null) {
                players[index].setVolume(policy.audible(index) ? 1f : 0f);
                players[index].setTrackSelectionParameters(players[index].getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, !policy.audible(index)).build());
            }
            if (channels[index] != null) {
                String text = captions[index].getText().toString();
                int newline = text.indexOf('\n');
                // Keeps the text after the first newline, which is the status message as status
                // wrote it.
                status(index, newline >= 0 ? text.substring(newline + 1) : "");
            }
        }
    }

    /**
     * Scales the texture view so the video keeps its display aspect inside the cell, doing nothing
     * until both the video size and the view size are known.
     */
    private void fit(int slot) {
        VideoSize video = sizes[slot]; TextureView texture = textures[slot]; if (video == null || video.width == 0 || video.height == 0 || texture.getWidth() == 0 || texture.getHeight() == 0) return;
        float videoRatio = (float) video.width * video.pixelWidthHeightRatio / video.height, cellRatio = (float) texture.getWidth() / texture.getHeight();
        // Only the over-wide axis shrinks, about the centre; e.g. 1920x1080 square-pixel video
        // (1.78) in an 800x600 cell (1.33) keeps x at 1 and scales y to 0.75, leaving bands above
        // and below.
        Matrix matrix = new Matrix(); matrix.setScale(videoRatio < cellRatio ? videoRatio / cellRatio : 1, videoRatio > cellRatio ? cellRatio / videoRatio : 1, texture.getWidth() / 2f, texture.getHeight() / 2f);
        texture.setTransform(matrix);
    }

    /**
     * Always releases first, which bumps the epoch, and hides the texture until the first frame
     * renders; nothing starts when not running, the slot is empty, hidden or paused.
     */
    private void start(int slot) {
        release(slot); textures[slot].setAlpha(0f);
        if (!running || channels[slot] == null || slot >= policy.visible() || paused[slot]) return;
        int token = epochs[slot]; JSONObject item = channels[slot];
        status(slot, t("جارٍ فتح القناة…", "Opening channel…"));
        worker.execute(() -> {
            try {
                // The playback URL is resolved on the worker; the player must then be built and
                // attached on the main thread.
                String playbackUrl = IptvStore.get(this).playback(item);
                main.post(() -> {
                    // Drops the result if the activity paused or the slot was released or
                    // restarted while the URL was being resolved.
                    if (!running || token != epochs[slot]) return;
                    try {
                        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory().setUserAgent("MorphTV/MultiView").setConnectTimeoutMs(15000).setReadTimeoutMs(20000);
                        // With three or more visible screens each player is capped at 854x480 and
                        // 1.5 Mbps; otherwise at 1280x720 and 3.5 Mbps.
                        int width = policy.visible() >= 3 ? 854 : 1280, height = policy.visible() >= 3 ? 480 : 720;
                        int bitrate = policy.visible() >= 3 ? 1_500_000 : 3_500_000;
                        // Buffers 5 to 18 seconds, starts after 1.2 seconds, resumes after 3.5
                        // seconds of rebuffer, keeps no back buffer, and targets 6 or 12 MB by
                        // screen count.
                        DefaultLoadControl control = new DefaultLoadControl.Builder().setBufferDurationsMs(5000, 18000, 1200, 3500).setTargetBufferBytes((policy.visible() >= 3 ? 6 : 12) * 1024 * 1024).setBackBuffer(0, false).build();
                        ExoPlayer player = new ExoPlayer.Builder(this, new DefaultRenderersFactory(this).setEnableDecoderFallback(true)).setLoadControl(control)
                            .setMediaSourceFactory(new DefaultMediaSourceFactory(new DefaultDataSource.Factory(this, http))).build();
                        players[slot] = player; player.setVideoTextureView(textures[slot]);
                        // The player does not manage audio focus itself; the activity's listener
                        // handles focus for all players together.
                        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), false);
                        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                            .setMaxVideoSize(width, height).setMaxVideoBitrate(bitrate).setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, !policy.audible(slot)).build());
                        player.setVolume(policy.audible(slot) ? 1f : 0f);
                        player.addListener(new Player.Listener() {
                            @Override public void onPlaybackStateChanged(int state) {
                                // Listener events from a superseded player are ignored by
                                // comparing the start token.
                                if (token != epochs[slot]) return;
                                if (state == Player.STATE_READY) {
                                    if (deadlines[slot] != null) main.removeCallbacks(deadlines[slot]);
                                    status(slot, t("مباشر", "Live"));
                                } else if (state == Player.STATE_BUFFERING) status(slot, t("جارٍ التخزين المؤقت…", "Buffering…"));
                                else if (state == Player.STATE_ENDED) fail(slot, token);
                            }
                            @Override public void onPlayerError(PlaybackException error) { fail(slot, token, error.errorCode); }
                            // Only the first rendered frame makes the texture visible again and
                            // clears the retry count.
                            @Override public void onRenderedFirstFrame() { if (token == epochs[slot]) { textures[slot].setAlpha(1f); retries[slot] = 0; status(slot, t("مباشر", "Live")); } }
                            @Override public void onVideoSizeChanged(VideoSize size) { if (token == epochs[slot]) { sizes[slot] = size; fit(slot); } }
                        });
                        // If the player has not reached READY within 20 seconds, the slot is
                        // failed with no error code.
                        deadlines[slot] = () -> fail(slot, token); main.postDelayed(deadlines[slot], 20_000L);
                        player.setMediaItem(MediaItem.fromUri(playbackUrl)); player.prepare(); player.play();
                    } catch (Exception playbackError) { fail(slot, token); }
                });
            } catch (Exception prepareError) { main.post(() -> fail(slot, token)); }
        });
    }

    private void fail(int slot, int token) { fail(slot, token, 0); }
    /**
     * Fails only the current attempt: releases the player, hides the texture and marks the slot
     * paused so nothing restarts it until the user presses Play.
     */
    private void fail(int slot, int token, int code) {
        if (!running || token != epochs[slot]) return;
        release(slot); textures[slot].setAlpha(0f); paused[slot] = true;
        // Decoder codes get the decoder message and codes 2000 to 2999 the connection message;
        // e.g. code 2001 yields the connection message with " · 2001" appended, and a watchdog
        // timeout (code 0) yields the generic message with no code.
        String reason = code == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED || code == PlaybackException.ERROR_CODE_DECODING_FAILED
            ? t("تعذّر تشغيل مفكك الفيديو", "Video decoder failed")
            : (code >= 2000 && code < 3000 ? t("تعذّر اتصال البث", "Stream connection failed") : t("تعذّر التشغيل", "Playback unavailable"));
        status(slot, reason + (code > 0 ? " · " + code : "") + t(" · OK ثم تشغيل", " · OK then Play"));
    }

    /**
     * Can be called repeatedly: the epoch bump, deadline removal and null checks make a second
     * call harmless apart from another epoch increment.
     */
    private void release(int slot) {
        // Bumping the epoch invalidates callbacks still pending for the previous player.
        epochs[slot]++; if (deadlines[slot] != null){ main.removeCallbacks(deadlines[slot]); deadlines[slot] = null; }
        // The field is cleared before releasing so nothing reaches the old player through
        // players[] during release.
        if (players[slot] != null) { ExoPlayer old = players[slot]; players[slot] = null; old.release(); }
        sizes[slot] = null;
    }

    /**
     * running is set before the staggered starts are scheduled, and ParentalTimer.enter is paired
     * with leave in onPause under the same key.
     */
    @Override protected void onResume() {
        super.onResume(); running = true; ParentalTimer.enter(this, "local.tvmorph.tv.play");
        if (audio != null) audio.requestAudioFocus(audioFocus, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // Unpaused visible slots with a channel start 350 ms apart by index, each re-checking its
        // conditions when its delay fires.
        for (int index = 0; index < MultiViewPolicy.COUNT; index++) if (channels[index] != null && !paused[index] && index < policy.visible()) { final int slot = index; main.postDelayed(() -> { if (running && players[slot] == null && !paused[slot] && slot < policy.visible()) start(slot); }, index * 350L); }
        // Posted so the layout pass runs after the grid has been measured.
        grid.post(this::applyLayout);
    }

    /**
     * Clearing running first makes every pending callback bail out; all players are released but
     * channels are kept for the next resume.
     */
    @Override protected void onPause() {
        running = false; pickerEpoch++; closePicker(); hideActions(); for (int i = 0; i < MultiViewPolicy.COUNT; i++) release(i);
        if (audio != null) audio.abandonAudioFocus(audioFocus); ParentalTimer.leave("local.tvmorph.tv.play"); super.onPause();
    }

    /**
     * Stops the worker threads and drops everything still queued on the main handler.
     */
    @Override protected void onDestroy() { closed = true; worker.shutdownNow(); main.removeCallbacksAndMessages(null); super.onDestroy(); }
    /**
     * Saves exactly the fields onCreate restores: layout, audio slot, mute and per-slot channel
     * JSON, pause flag and category; an empty slot simply has no channel key.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState); outState.putInt("layout", policy.layout); outState.putInt("audio", policy.audio); outState.putBoolean("muted", policy.muted);
        for (int index = 0; index < MultiViewPolicy.COUNT; index++) { if (channels[index] != null) outState.putString("channel" + index, channels[index].toString()); outState.putBoolean("paused" + index, paused[index]); outState.putString("category" + index, selectedCategory[index]); outState.putString("categoryName" + index, selectedCategoryName[index]); }
    }
}
