/*
 * Shows an overlay panel over the player for browsing IPTV categories and their titles while
 * playback continues, and plays the title the user picks. open builds the panel on the activity's
 * content frame and fetches categories on a single background worker; choosing a category calls
 * load, which fetches one page of titles and switches the panel from the category list to the
 * content list. Each new request, back navigation, dismiss and close increments the shared
 * generation counter, and each background result is applied on the UI thread only if valid still
 * sees the same number, so stale results are dropped. Icons download on a separate two-thread pool
 * and are checked against the same counter.
 */
package local.tvmorph.tv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LiveChannelBrowser {
    private final PlayerActivity owner;
    /**
     * One thread, so category fetches, page fetches and play calls run one at a time in the order
     * they are submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Icon downloads run here so slow artwork never delays list loading; dismiss clears its
     * pending queue.
     */
    private final ExecutorService artwork = Executors.newFixedThreadPool(2);
    private FrameLayout host;
    private LinearLayout panel;
    private LinearLayout categories;
    private LinearLayout channels;
    private ScrollView categoryScroll;
    private ScrollView channelScroll;
    private Button categoryBack;
    private TextView status;
    private TextView title;
    /**
     * The view that had focus before the panel opened; returnFocus hands it back to the owner.
     */
    private View origin;
    /**
     * Category button to refocus when returning to the list; showCategories uses it only while it
     * is still a child of categories.
     */
    private View categoryOrigin;
    private String category = "";
    /**
     * One of "live", "vod" or "episode"; in episode mode series holds the id of the series whose
     * episodes are listed.
     */
    private String kind = "live";
    private String series = "";
    private String season = "";
    /**
     * Async work captures this value when it starts and compares it in valid; any increment
     * cancels every result still in flight.
     */
    private int generation;
    /**
     * Set only by close; after that open returns early and valid rejects every result.
     */
    private boolean dead;
    /**
     * True while showCategories or showContent move focus themselves, exposed through
     * movingInternally.
     */
    private boolean navigating;

    LiveChannelBrowser(PlayerActivity owner) { this.owner = owner; }

    /**
     * Uses the Arabic text only when the language setting is exactly "ar"; any other value falls
     * back to English.
     */
    private String t(String arabic, String english) { return UiSettings.language(owner).equals("ar") ? arabic : english; }
    /**
     * Rounds to the nearest pixel, e.g. 43 dp at density 1.5 gives (int)(64.5 + .5) = 65 px.
     */
    private int dp(int value) { return (int) (value * owner.getResources().getDisplayMetrics().density + .5f); }

    /**
     * Every list entry is one of these rows: single line, ellipsized, and scaled up by 1.5% while
     * focused so the focused row stands out on a TV.
     */
    private Button button(String label, Runnable action) {
        Button result = new PlayerSettingRow(owner, label, false, false);
        result.setText(label);
        result.setTextColor(PlayerPalette.text(owner));
        // Font scale is capped at 1.10, so at a scale of 1.3 the text is 13 * 1.10 = 14.3 sp.
        result.setTextSize(13 * Math.min(1.10f, UiSettings.fontScale(owner)));
        result.setAllCaps(false);
        result.setSingleLine(true);
        result.setIncludeFontPadding(true);
        result.setEllipsize(TextUtils.TruncateAt.END);
        result.setGravity(Gravity.CENTER_VERTICAL);
        result.setPadding(dp(12), dp(3), dp(26), dp(3));
        result.setBackgroundColor(Color.TRANSPARENT);
        result.setOnFocusChangeListener((view, focused) -> {
            view.invalidate();
            view.setScaleX(focused ? 1.015f : 1f);
            view.setScaleY(focused ? 1.015f : 1f);
        });
        result.setOnClickListener(view -> action.run());
        return result;
    }

    /**
     * Fill alpha is 200 with the phone palette and 190 otherwise; a focused panel gets a 2 dp
     * solid accent stroke, otherwise 1 dp at alpha 65.
     */
    private GradientDrawable background(boolean focused) {
        UiSettings.color(owner, "uiSurface", 0xFF09111F);
        GradientDrawable result = new GradientDrawable();
        result.setColor(PlayerPalette.alpha(PlayerPalette.surface(owner), owner.phonePalette() ? 200 : 190));
        result.setCornerRadius(dp(20));
        result.setStroke(dp(focused ? 2 : 1), focused ? PlayerPalette.accent(owner) : PlayerPalette.alpha(PlayerPalette.accent(owner), 65));
        return result;
    }

    /**
     * Gives every row the same 43 dp height and 3 dp margins on all sides.
     */
    private void add(LinearLayout parent, View view) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(43));
        params.setMargins(dp(3), dp(3), dp(3), dp(3));
        parent.addView(view, params);
    }

    /**
     * Motion defaults to on when the setting is absent, including when visualEffects is missing
     * and the null lookup throws.
     */
    private boolean motion() {
        try { return UiSettings.get(owner).optJSONObject("visualEffects").optBoolean("motion", true); }
        catch (Exception error) { return true; }
    }

    /**
     * The intent extras are read before the dead check, and any kind other than "vod" or "episode"
     * becomes "live"; calling open while the panel is shown closes it instead.
     */
    void open() {
        kind = owner.getIntent().getStringExtra("itemKind");
        if (!"vod".equals(kind) && !"episode".equals(kind)) kind = "live";
        series = owner.getIntent().getStringExtra("itemCategory") == null ? "" : owner.getIntent().getStringExtra("itemCategory");
        season = owner.getIntent().getStringExtra("itemSeason") == null ? "" : owner.getIntent().getStringExtra("itemSeason");
        if (dead) return;
        if (showing()) { dismiss(); return; }
        origin = owner.getCurrentFocus();
        host = owner.findViewById(android.R.id.content);
        panel = new LinearLayout(owner);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(14), dp(14), dp(14), dp(14));
        panel.setBackground(background(false));
        LinearLayout header = new LinearLayout(owner);
        header.setGravity(Gravity.CENTER_VERTICAL);
        title = new TextView(owner);
        title.setTextColor(PlayerPalette.text(owner));
        title.setTextSize(16);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        categoryBack = button(t("‹ الأقسام", "‹ Categories"), this::backToCategories);
        categoryBack.setContentDescription(t("الرجوع للأقسام", "Back to categories"));
        header.addView(categoryBack, new LinearLayout.LayoutParams(dp(100), dp(36)));
        categoryBack.setVisibility(View.GONE);
        panel.addView(header);
        status = new TextView(owner);
        status.setTextColor(0xFFC4DFEB);
        status.setTextSize(11);
        status.setPadding(dp(4), dp(4), dp(4), dp(8));
        panel.addView(status);
        categories = new LinearLayout(owner);
        categories.setOrientation(LinearLayout.VERTICAL);
        channels = new LinearLayout(owner);
        channels.setOrientation(LinearLayout.VERTICAL);
        categoryScroll = new ScrollView(owner);
        categoryScroll.addView(categories);
        channelScroll = new ScrollView(owner);
        channelScroll.addView(channels);
        LinearLayout content = new LinearLayout(owner);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(categoryScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        content.addView(channelScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        panel.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        int screenWidth = owner.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = owner.getResources().getDisplayMetrics().heightPixels;
        boolean phone = screenWidth < screenHeight;
        // Portrait screens get 92% of the width and landscape screens 25%, e.g. 1920 px wide gives
        // a 480 px panel.
        FrameLayout.LayoutParams placement = new FrameLayout.LayoutParams((int)(screenWidth * (phone ? .92f : .25f)), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT | Gravity.TOP);
        // The 104 dp bottom margin is only the starting value; alignAboveDock replaces it later.
        placement.setMargins(PlayerCinemaChrome.size(owner, 38), PlayerCinemaChrome.headerBottom(owner), 0, dp(104));
        host.addView(panel, placement);
        owner.setBrowserPanelVisible(true);
        // The category view is set up first; loadCategories then loads the current category's
        // content, so the panel ends up on the content view.
        showCategories();
        loadCategories();
        // Slides in from 16 dp to the left while fading in over 150 ms.
        if (motion()) { panel.setTranslationX(-dp(16)); panel.setAlpha(0); panel.animate().translationX(0).alpha(1).setDuration(150).start(); }
    }

    private void showCategories() {
        if (panel == null) return;
        navigating = true;
        try {
            categoryScroll.setVisibility(View.VISIBLE);
            channelScroll.setVisibility(View.GONE);
            title.setText(t("الأقسام", "Categories"));
            status.setText(t("اختر قسمًا لعرض محتواه. التشغيل الحالي مستمر.", "Choose a category to browse. Current playback continues."));
            // Focus falls back to the first category button, and no focus request is made while
            // the list is still empty.
            View focusTarget = categories.getChildCount() > 0 ? categories.getChildAt(0) : null;
            if (categoryOrigin != null && categoryOrigin.getParent() == categories) focusTarget = categoryOrigin;
            if (focusTarget != null) focusTarget.requestFocus();
            if (categoryBack != null) categoryBack.setVisibility(View.GONE);
        } finally { navigating = false; }
    }

    private void showContent() {
        if (panel == null) return;
        navigating = true;
        try {
            // The back button takes focus before the category scroll is hidden, so focus does not
            // stay inside a view that is about to disappear.
            if (categoryBack != null) { categoryBack.setVisibility(View.VISIBLE); categoryBack.requestFocus(); }
            categoryScroll.setVisibility(View.GONE);
            channelScroll.setVisibility(View.VISIBLE);
            title.setText(t("المحتوى", "Content"));
        } finally { navigating = false; }
    }
    private void loadCategories() {
        status.setText(t("جاري تحميل الأقسام…", "Loading categories…"));
        // The starting category is always the one from the intent, not the last one browsed.
        category = owner.getIntent().getStringExtra("itemCategory") == null ? "" : owner.getIntent().getStringExtra("itemCategory");
        // Episode mode browses series categories; all other kinds ask for categories of their own
        // kind.
        String wanted = "episode".equals(kind) ? "series" : kind;
        int started = ++generation;
        worker.execute(() -> {
            try {
                // In episode mode nothing is fetched, so the list holds only the current-series
                // entry (when a series is set) and "All content".
                JSONArray groups = "episode".equals(kind)
                    ? new JSONArray()
                    : IptvParentalStore.filter(owner, IptvStore.get(owner).categories(wanted).getJSONArray("items"), wanted, true);
                owner.runOnUiThread(() -> {
                    if (!valid(started)) return;
                    categories.removeAllViews();
                    if ("episode".equals(kind) && !series.isEmpty()) add(categories, button(t("حلقات المسلسل الحالي", "Current series episodes"), () -> load(series, 0)));
                    add(categories, button(t("كل المحتوى", "All content"), () -> load("", 0)));
                    for (int index = 0; index < groups.length(); index++) {
                        JSONObject group = groups.optJSONObject(index);
                        if (group == null) continue;
                        // Both the id and the display name fall back from the category_ fields to
                        // plain id and name.
                        String id = group.optString("category_id", group.optString("id"));
                        Button button = button(group.optString("category_name", group.optString("name")), () -> load(id, 0));
                        add(categories, button);
                        // The button for the current category is remembered so returning from
                        // content puts focus back on it.
                        if (id.equals(category)) categoryOrigin = button;
                    }
                    // Loading content right away increments generation again, so nothing from this
                    // category request can still be applied afterwards.
                    load("episode".equals(kind) ? series : category, 0);
                });
            } catch (Exception error) { error(started); }
        });
    }

    // A result is only applied while the panel is open and no newer request has started.
    private boolean valid(int started) { return !dead && showing() && started == generation && !owner.isFinishing(); }
    /**
     * A Retry button is added only when the category list is empty, which means the category fetch
     * itself failed; a failed content load only shows the message.
     */
    private void error(int started) { owner.runOnUiThread(() -> {
        if (!valid(started)) return;
        status.setText(t("تعذر تحميل القائمة. أعد اختيار القسم للمحاولة.", "Could not load this list. Choose the category again to retry."));
        if (categories.getChildCount() == 0) add(categories, button(t("إعادة المحاولة", "Retry"), this::loadCategories));
    }); }

    private void load(String selectedCategory, int page) {
        // The origin is updated only when focus is in the category list, so Next and Previous
        // inside the content keep the original category button.
        if (categoryScroll.hasFocus()) categoryOrigin = owner.getCurrentFocus();
        category = selectedCategory;
        // Season and kind are copied before the background call so later changes to the fields do
        // not alter this request.
        String seasonFilter = season;
        String wanted = kind;
        int started = ++generation;
        // The old page is cleared at once, so only rows from this request are ever appended.
        showContent(); status.setText(t("جاري تحميل المحتوى…", "Loading content…")); channels.removeAllViews();
        worker.execute(() -> {
            try {
                // Pages are zero-based with 30 items each; page 2 asks for items 60 to 89.
                JSONObject result = IptvStore.get(owner).list(new JSONObject().put("kind", wanted).put("category", selectedCategory)
                    .put("season", seasonFilter).put("page", page).put("pageSize", 30));
                owner.runOnUiThread(() -> {
                    if (!valid(started)) return;
                    JSONArray items = IptvParentalStore.filter(owner, result.optJSONArray("items"), wanted, false);
                    if (items != null) for (int index = 0; index < items.length(); index++) { JSONObject item = items.optJSONObject(index); if (item != null) add(channels, iconRow(item)); }
                    // On the first page of the playing item's own category, the playing item is
                    // kept visible: if the results lack its id, a row built from the intent extras
                    // is pinned at the top.
                    if (page == 0 && selectedCategory.equals(owner.getIntent().getStringExtra("itemCategory"))) {
                        String selectedId = owner.getIntent().getStringExtra("itemId");
                        boolean found = false;
                        for (int index = 0; index < channels.getChildCount(); index++) if (selectedId != null && selectedId.equals(channels.getChildAt(index).getTag())) found = true;
                        if (!found && selectedId != null && !selectedId.isEmpty()) {
                            try {
                                View pinned = iconRow(new JSONObject().put("id", selectedId).put("name", owner.getIntent().getStringExtra("name")).put("kind", kind).put("category", selectedCategory).put("icon", owner.getIntent().getStringExtra("poster")));
                                // Added through add first so the row gets the standard height and
                                // margins, then moved to index 0.
                                add(channels, pinned);
                                channels.removeView(pinned);
                                channels.addView(pinned, 0);
                            } catch (JSONException ignored) {}
                        }
                    }
                    // Previous and Next rows come after the items, and Next appears only when the
                    // result reports hasMore.
                    if (page > 0) add(channels, button(t("السابق", "Previous"), () -> load(selectedCategory, page - 1)));
                    if (result.optBoolean("hasMore")) add(channels, button(t("التالي", "Next"), () -> load(selectedCategory, page + 1)));
                    // An empty page gets a single entry that returns to the category list.
                    if (channels.getChildCount() == 0) add(channels, button(t("لا يوجد محتوى في هذا القسم", "No content in this category"), this::showCategories));
                    status.setText(t("اختر عنوانًا للتشغيل.", "Choose a title to play."));
                    String selectedId = owner.getIntent().getStringExtra("itemId");
                    View target = null;
                    for (int index = 0; index < channels.getChildCount(); index++) {
                        View candidate = channels.getChildAt(index);
                        // Rows carry their item id as the tag, so this finds the playing item's
                        // row; buttons without a tag never match.
                        if (selectedId != null && selectedId.equals(candidate.getTag())) { target = candidate; break; }
                    }
                    if (target != null) {
                        if (target instanceof ViewGroup) {
                            ViewGroup row = (ViewGroup)target;
                            // For an icon row, focus goes to its last child, the label button,
                            // because the row itself does not take focus.
                            target = row.getChildAt(row.getChildCount() - 1);
                        }
                        target.requestFocus();
                    } else if (channels.getChildCount() > 0) channels.getChildAt(0).requestFocus();
                });
            } catch (Exception error) { error(started); }
        });
    }

    /**
     * The row tag holds the item id used for focus lookups, and the label is marked activated when
     * the item is the one now playing.
     */
    private View iconRow(JSONObject item) {
        LinearLayout row = new LinearLayout(owner); row.setTag(item.optString("id")); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(owner); icon.setScaleType(ImageView.ScaleType.FIT_CENTER); icon.setPadding(dp(6), dp(4), dp(6), dp(4)); row.addView(icon, new LinearLayout.LayoutParams(dp(38), dp(36)));
        Button label = button(item.optString("name"), () -> choose(item)); label.setGravity(Gravity.CENTER_VERTICAL | Gravity.START); row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        if (item.optString("id").equals(owner.getIntent().getStringExtra("itemId"))) {
            label.setActivated(true);
            row.setTag(item.optString("id"));
        }
        // The artwork URL is taken from icon, then stream_icon, then seriesPoster.
        loadIcon(icon, item.optString("icon", item.optString("stream_icon", item.optString("seriesPoster", "")))); return row;
    }

    /**
     * An empty URL hides the icon. Otherwise the current generation is captured without being
     * incremented and checked both before the download and before the bitmap is set, so icons for
     * a replaced list are dropped.
     */
    private void loadIcon(ImageView image, String url) {
        if (url == null || url.isEmpty()) { image.setVisibility(View.GONE); return; }
        int started = generation;
        artwork.execute(() -> {
            if (!valid(started)) return;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection(); connection.setConnectTimeout(5000); connection.setReadTimeout(5000);
                InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream();
                // Reading stops once more than 400000 bytes have arrived, and the chunk that
                // crosses the limit is not written.
                byte[] buffer = new byte[8192]; int total = 0, read; while ((read = input.read(buffer)) != -1) { total += read; if (total > 400000) break; output.write(buffer, 0, read); }
                // The first decode reads only the bounds; the sample size then doubles until the
                // longest side fits in 192 px, e.g. 1000 px gives 1000, 500, 250, 125, so the
                // sample size is 8.
                input.close(); connection.disconnect(); byte[] data = output.toByteArray(); BitmapFactory.Options options = new BitmapFactory.Options(); options.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(data, 0, data.length, options); options.inSampleSize = 1; while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 192) options.inSampleSize *= 2; options.inJustDecodeBounds = false; Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                // If decoding returns null or any step throws, the image is left empty.
                if (bitmap != null) owner.runOnUiThread(() -> { if (valid(started)) image.setImageBitmap(bitmap); });
            } catch (Exception ignored) {
            } finally { if (connection != null) connection.disconnect(); }
        });
    }

    /**
     * A series opens its episode list in place with the season cleared. Other items are first
     * checked by IptvActivity.protectedSelection, which closes the panel when it returns true;
     * otherwise the item is played on the worker and the panel closes.
     */
    private void choose(JSONObject item) {
        if (!"series".equals(item.optString("kind")) && IptvActivity.protectedSelection(owner, item)) { dismiss(); return; }
        if ("series".equals(item.optString("kind"))) { kind = "episode"; season = ""; series = item.optString("id"); load(series, 0); return; }
        // Incrementing generation here drops any list still loading, so it cannot overwrite the
        // panel while the item opens.
        int started = ++generation;
        status.setText(t("جاري فتح المحتوى…", "Opening content…"));
        worker.execute(() -> {
            try {
                IptvActivity.play(owner, item);
                owner.runOnUiThread(() -> { if (valid(started)) dismiss(); });
            } catch (Exception error) { error(started); }
        });
    }

    void alignAboveDock(int dockMargin) {
        if (panel == null) return;
        FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams)panel.getLayoutParams();
        // The layout params are reassigned only when the margin changed, avoiding a relayout on
        // every call.
        if (layout.bottomMargin != dockMargin) { layout.bottomMargin = dockMargin; panel.setLayoutParams(layout); }
    }

    /**
     * Close is permanent: dead blocks later opens, and both executors are shut down with running
     * tasks interrupted.
     */
    void close() { dead = true; generation++; dismiss(); worker.shutdownNow(); artwork.shutdownNow(); }

    boolean movingInternally() { return navigating; }

    /**
     * Walks up the parent chain, returning true when the view is the panel or lies anywhere inside
     * it.
     */
    boolean contains(View view) {
        if (panel == null || view == null) return false;
        View current = view;
        while (current != null) {
            if (current == panel) return true;
            current = current.getParent() instanceof View ? (View) current.getParent() : null;
        }
        return false;
    }

    boolean inContent() { return showing() && channelScroll != null && channelScroll.hasFocus(); }
    /**
     * Returns true only while the panel is shown and focus is inside the category list.
     */
    boolean focusContent() { if (!showing()) return false; return categoryScroll.hasFocus(); }
    View returnFocus() { return origin; }
    /**
     * Incrementing generation first stops a pending content load from switching the view back to
     * content.
     */
    void backToCategories() { generation++; showCategories(); }
    /**
     * Reads the field once into a local; the panel counts as shown only while it is attached to a
     * parent.
     */
    boolean showing() { LinearLayout shown = panel; return shown != null && shown.getParent() != null; }
    void dismiss() {
        generation++;
        // Only queued icon downloads are cleared; downloads already running finish but fail the
        // valid check.
        if (artwork instanceof ThreadPoolExecutor) ((ThreadPoolExecutor)artwork).getQueue().clear();
        if (panel != null && host != null) host.removeView(panel);
        // With panel null, showCategories, showContent and alignAboveDock do nothing, and showing
        // returns false until open builds a new panel.
        panel = null;
        owner.setBrowserPanelVisible(false);
    }
}
