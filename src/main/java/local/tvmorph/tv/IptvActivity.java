/*
 * Builds the IPTV browser in code: a tab bar, a search box, a status line and a list. Every screen
 * is a small JSON view description (mode, kind, category, search, page, title). show loads it on a
 * single worker thread from IptvStore, filters it through IptvParentalStore and posts the rows
 * back, and a generation counter drops answers for views already left. Back walks a stack of
 * earlier descriptions and reloads them. Selecting a live row fetches its EPG for the status line,
 * and opening a row pages, drills in, shows details or starts PlayerActivity; remote lets the LAN
 * link drive the same actions on the UI thread.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/** The IPTV screen: Live, Movies and Series by category, search, episodes, details, EPG and continue watching. */
public class IptvActivity extends Activity {
    /**
     * Set in onResume and cleared in onPause, so subscriptionConnected reaches only a resumed
     * screen.
     */
    static volatile IptvActivity active;
    boolean hasResumed, explicitReentry, returnFromBackground;
    /**
     * Order matches tabs[] and the LEFT/RIGHT cycling in remote: tab i shows kind KINDS[i].
     */
    private static final String[] KINDS = {"live", "vod", "series"};
    /**
     * One thread runs every load, EPG lookup, details fetch and playback start in order, so a new
     * request waits behind any earlier one still running.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Parallel to the adapter by position, including a trailing "more" row when the store reports
     * another page.
     */
    private final List<JSONObject> rows = new ArrayList<>();
    /**
     * Earlier view descriptions, newest on top; show pushes onto it and goBack pops from it.
     */
    private final ArrayDeque<JSONObject> back = new ArrayDeque<>();
    private ArrayAdapter<String> adapter; private ListView list; private EditText search; private TextView status; private final Button[] tabs = new Button[KINDS.length];
    /**
     * generation rises on every show; heading keeps the last title so the status line can fall
     * back to it when a channel has no current programme.
     */
    private JSONObject view = new JSONObject(); private int generation; private String heading = "";

    /**
     * A subclass returning true finishes on the last Back without bringing TvActivity forward.
     */
    protected boolean standalone() { return false; }

    static void play(Context context, JSONObject item) throws Exception {
        // The playback URL is resolved before anything is remembered, so a store failure throws
        // before a history entry is written; the profile defaults to "default".
        IptvStore store = IptvStore.get(context); String url = store.playback(item), profile = store.summary().optString("profileId", "default"), kind = item.optString("kind"), id = item.optString("id");
        PlaybackHistory.remember(context, profile, item);
        // resumeKey joins the profile's account with kind and id so each item resumes on its own;
        // live is true only for kind "live".
        Intent intent = new Intent(context, PlayerActivity.class).putExtra("url", url).putExtra("name", item.optString("name")).putExtra("poster", item.optString("icon")).putExtra("live", kind.equals("live"))
            .putExtra("resumeKey", PlaybackMemory.key(PlaybackMemory.account(context, profile), kind, id)).putExtra("itemKind", kind).putExtra("itemId", id)
            .putExtra("itemCategory", item.optString("category")).putExtra("itemSeason", item.optString("season")).putExtra("phonePalette", context instanceof PhoneIptvActivity);
        // A non-activity context needs NEW_TASK to start an activity.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    static boolean protectedSelection(Context context, JSONObject item) {
        if (!IptvParentalStore.restricted(context, item)) return false;
        // The toast is posted to the main looper, so the check can run on any thread; the caller
        // only sees true and must stop there.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, UiSettings.text(context, "المحتوى ده محمي بالرقابة الأبوية.", "This content is protected by parental controls."), Toast.LENGTH_LONG).show());
        return true;
    }

    /**
     * Clears the Back stack and reloads Live categories on the UI thread, so the new
     * subscription's lists replace the old ones.
     */
    static void subscriptionConnected() { IptvActivity screen = active; if (screen != null) screen.runOnUiThread(() -> { screen.back.clear(); screen.show(json("mode", "categories", "kind", "live"), false); }); }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state); AppVisibility.install(getApplication());
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xff0b1220); root.setPadding(32, 24, 32, 24);
        LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL);
        String[] names = {UiSettings.text(this, "مباشر", "Live"), UiSettings.text(this, "أفلام", "Movies"), UiSettings.text(this, "مسلسلات", "Series")};
        // Each tab resets the Back stack and captures its own kind for the lambda.
        for (int i = 0; i < KINDS.length; i++) { String kind = KINDS[i]; tabs[i] = button(names[i], () -> { back.clear(); show(json("mode", "categories", "kind", kind), false); }); bar.addView(tabs[i]); }
        // Continue watching is pushed so Back returns to the current view.
        bar.addView(button(UiSettings.text(this, "تابع المشاهدة", "Continue watching"), () -> show(json("mode", "history", "kind", ""), true)));
        bar.addView(button(UiSettings.text(this, "مشاهدة متعددة", "Multi-view"), () -> startActivity(new Intent(this, MultiViewActivity.class))));
        bar.addView(button(UiSettings.text(this, "الاشتراك", "Subscription"), () -> SubscriptionSetup.show(this)));
        root.addView(bar);
        search = new EditText(this); search.setSingleLine(true); search.setTextColor(Color.WHITE); search.setHintTextColor(0xff9aa4b2); search.setHint(UiSettings.text(this, "بحث", "Search")); search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setOnEditorActionListener((v, action, event) -> { runSearch(); return true; }); root.addView(search);
        status = new TextView(this); status.setTextColor(0xffc7d2fe); status.setPadding(0, 8, 0, 8); root.addView(status);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<>()) {
            @Override public View getView(int position, View convert, ViewGroup parent) { TextView row = (TextView) super.getView(position, convert, parent); row.setTextColor(Color.WHITE); return row; }
        };
        list = new ListView(this); list.setAdapter(adapter); list.setItemsCanFocus(false); root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        list.setOnItemClickListener((parent, row, position, id) -> open(position));
        list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View row, int position, long id) { selected(position); }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        setContentView(root);
        // A summary that throws is taken to mean no account; the Live list still loads, showing
        // the provider error, and setup opens over it.
        boolean account; try { IptvStore.get(this).summary(); account = true; } catch (Exception missing) { account = false; }
        show(json("mode", "categories", "kind", "live"), false);
        if (!account || getIntent().getBooleanExtra("showSettings", false)) SubscriptionSetup.show(this);
    }

    private Button button(String text, Runnable action) { Button button = new Button(this); button.setText(text); button.setAllCaps(false); button.setOnClickListener(v -> action.run()); return button; }
    /**
     * Arguments alternate key, value; with an odd count the last key is dropped when the index
     * error is caught, keeping the pairs already put.
     */
    private static JSONObject json(String... pairs) { JSONObject out = new JSONObject(); try { for (int i = 0; i < pairs.length; i += 2) out.put(pairs[i], pairs[i + 1]); } catch (Exception ignored) {} return out; }

    /**
     * Blank text is ignored; the search keeps the current tab's kind, and history or episode views
     * fall back to "live".
     */
    private void runSearch() { String text = search.getText().toString().trim(); if (text.isEmpty()) return; String kind = view.optString("kind"); if (!java.util.Arrays.asList(KINDS).contains(kind)) kind = "live"; show(json("mode", "items", "kind", kind, "category", "", "search", text), true); }

    /** Loads a view on the worker thread; push keeps the current one for Back. */
    private void show(JSONObject next, boolean push) {
        // The initial empty view is never pushed, so the stack only holds real screens.
        if (push && view.length() > 0) back.push(view);
        // ticket is captured for the UI post, which drops the result if another show has run
        // since.
        view = next; int ticket = ++generation; String mode = next.optString("mode"), kind = next.optString("kind");
        // History and episode views match no kind in KINDS, so no tab is highlighted.
        for (int i = 0; i < KINDS.length; i++) tabs[i].setSelected(KINDS[i].equals(kind));
        status.setText(UiSettings.text(this, "جاري التحميل…", "Loading…"));
        worker.execute(() -> {
            List<JSONObject> loaded = new ArrayList<>(); String message = ""; boolean more = false;
            try {
                IptvStore store = IptvStore.get(this);
                if (mode.equals("categories")) {
                    JSONArray items = IptvParentalStore.filter(this, store.categories(kind).getJSONArray("items"), kind, true);
                    // Category rows are tagged row=category so open drills into their items
                    // instead of playing them.
                    for (int i = 0; i < items.length(); i++) { JSONObject category = items.getJSONObject(i); loaded.add(new JSONObject().put("row", "category").put("kind", kind).put("category", category.optString("category_id")).put("name", category.optString("category_name"))); }
                } else if (mode.equals("history")) {
                    JSONArray items = store.history().getJSONArray("items"); for (int i = 0; i < items.length(); i++) loaded.add(items.getJSONObject(i));
                } else {
                    JSONObject request = new JSONObject().put("kind", kind).put("category", next.optString("category")).put("search", next.optString("search")).put("page", next.optInt("page", 0));
                    JSONObject page = store.list(request); JSONArray items = IptvParentalStore.filter(this, page.getJSONArray("items"), kind, false); more = page.optBoolean("hasMore");
                    // Episode rows get the series id (the view's category) and the series category
                    // and name from the view, so each opened episode carries its series context.
                    for (int i = 0; i < items.length(); i++) { JSONObject item = items.getJSONObject(i); if (kind.equals("episode")) item.put("category", next.optString("category")).put("seriesId", next.optString("category")).put("seriesCategory", next.optString("seriesCategory")).put("seriesName", next.optString("seriesName")); loaded.add(item); }
                }
            } catch (Exception error) { message = ProviderFailure.message(error); }
            String shown = message; boolean hasMore = more;
            // A stale ticket or a destroyed activity drops the result; otherwise the shown text is
            // also kept as heading.
            ui.post(() -> { if (ticket != generation || isDestroyed()) return; fill(loaded, hasMore); status.setText(heading = shown.isEmpty() ? title(next, loaded.size()) : shown); });
        });
    }

    private String title(JSONObject shown, int count) {
        String mode = shown.optString("mode");
        if (mode.equals("history")) return UiSettings.text(this, "تابع المشاهدة", "Continue watching") + " · " + count;
        if (!shown.optString("search").isEmpty()) return UiSettings.text(this, "نتائج البحث: ", "Search: ") + shown.optString("search") + " · " + count;
        // Only category drill-ins and episode lists carry a title; other item views read
        // "Categories".
        return (shown.has("title") ? shown.optString("title") : UiSettings.text(this, "التصنيفات", "Categories")) + " · " + count;
    }

    private void fill(List<JSONObject> loaded, boolean more) {
        // The "more" row is appended last, so its position is rows.size() − 1.
        rows.clear(); rows.addAll(loaded); if (more) rows.add(json("row", "more", "name", UiSettings.text(this, "المزيد…", "More…")));
        adapter.clear();
        // resumeMs becomes m:ss, e.g. 754000 → 754000 / 60000 = 12 and 754000 / 1000 % 60 = 34,
        // shown as "12:34".
        for (JSONObject row : rows) { int resume = row.optInt("resumeMs"); adapter.add(row.optString("name") + (resume > 0 ? "  · " + UiSettings.text(this, "استكمال ", "resume ") + (resume / 60000) + ":" + String.format(java.util.Locale.US, "%02d", resume / 1000 % 60) : "")); }
        // Selection returns to the top on every load, which also triggers selected(0).
        adapter.notifyDataSetChanged(); if (!rows.isEmpty()) list.setSelection(0);
    }

    private void selected(int position) {
        if (position < 0 || position >= rows.size()) return; JSONObject item = rows.get(position);
        // Only real live channels, not synthetic category or "more" rows, get an EPG lookup.
        if (!item.optString("kind").equals("live") || item.has("row")) return; int ticket = generation;
        worker.execute(() -> {
            // EPG times are compared in seconds; the first programme with start ≤ now < end wins,
            // and any failure leaves the text empty.
            String now = ""; try { JSONArray items = IptvStore.get(this).epg(item.optString("id")).getJSONArray("items"); long time = System.currentTimeMillis() / 1000;
                for (int i = 0; i < items.length(); i++) { JSONObject show = items.getJSONObject(i); if (show.optLong("start") <= time && time < show.optLong("end")) { now = show.optString("title"); break; } } } catch (Exception ignored) {}
            // An empty result restores the heading; the ticket check ignores lookups that finish
            // after the view has changed.
            String text = now; ui.post(() -> { if (ticket == generation) status.setText(text.isEmpty() ? heading : UiSettings.text(this, "الآن: ", "Now: ") + text); });
        });
    }

    private void open(int position) {
        if (position < 0 || position >= rows.size()) return; JSONObject item = rows.get(position); String row = item.optString("row"), kind = item.optString("kind");
        try {
            // The view is copied through its string form so the stacked original keeps its page;
            // page + 1 is pushed so Back returns to the previous page.
            if (row.equals("more")) { JSONObject next = new JSONObject(view.toString()).put("page", view.optInt("page", 0) + 1); show(next, true); }
            else if (row.equals("category")) show(json("mode", "items", "kind", kind, "category", item.optString("category"), "title", item.optString("name")), true);
            else if (kind.equals("vod") || kind.equals("series")) details(item);
            else start(item);
        } catch (Exception ignored) {}
    }

    /**
     * Playback runs on the worker because play resolves the URL through IptvStore; errors land in
     * the status line.
     */
    private void start(JSONObject item) {
        if (protectedSelection(this, item)) return;
        worker.execute(() -> { try { play(this, item); } catch (Exception error) { String message = ProviderFailure.message(error); ui.post(() -> status.setText(message)); } });
    }

    private void details(JSONObject item) {
        if (protectedSelection(this, item)) return;
        worker.execute(() -> {
            // A failed fetch only reports in the status line and shows no dialog.
            JSONObject details; try { details = IptvStore.get(this).details(item); } catch (Exception error) { String message = ProviderFailure.message(error); ui.post(() -> status.setText(message)); return; }
            ui.post(() -> { if (!isDestroyed()) detailsDialog(item, details); });
        });
    }

    private void detailsDialog(JSONObject item, JSONObject details) {
        String year = ReleaseYear.from(details), trailer = details.optString("trailer"); StringBuilder text = new StringBuilder();
        // Fields whose value is empty are left out of the message.
        for (String[] field : new String[][]{{"سنة الإصدار", "Year", year}, {"النوع", "Genre", details.optString("genre")}, {"التقييم", "Rating", details.optString("rating")}, {"المدة", "Duration", details.optString("duration")}, {"القصة", "Plot", details.optString("plot")}})
            if (!field[2].isEmpty()) text.append(UiSettings.text(this, field[0], field[1])).append(": ").append(field[2]).append('\n');
        boolean series = item.optString("kind").equals("series");
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(details.optString("name", item.optString("name"))).setMessage(text.toString().trim())
            .setPositiveButton(series ? UiSettings.text(this, "الحلقات", "Episodes") : UiSettings.text(this, "تشغيل", "Play"), (d, w) -> {
                // The episode list uses the series id as its category and keeps the series name as
                // the view title.
                if (series) show(json("mode", "items", "kind", "episode", "category", item.optString("id"), "seriesCategory", item.optString("category"), "seriesName", item.optString("name"), "title", item.optString("name")), true);
                else start(details);
            }).setNegativeButton(UiSettings.text(this, "إغلاق", "Close"), null);
        if (!trailer.isEmpty()) builder.setNeutralButton(UiSettings.text(this, "التريلر", "Trailer"), (d, w) -> TrailerDialog.open(this, trailer));
        builder.show();
    }

    private void goBack() {
        // The popped view is reloaded without pushing, so each Back shrinks the stack by one.
        if (!back.isEmpty()) { view = back.pop(); show(view, false); return; }
        // With an empty stack the screen closes, returning to TvActivity unless standalone.
        if (!standalone()) startActivity(new Intent(this, TvActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        finish();
    }

    @SuppressWarnings("deprecation") @Override public void onBackPressed() { goBack(); }

    /** A phone key or text, answered like TvActivity.eval; called from the LAN thread. */
    Object remote(String type, String value) throws Exception {
        // Views must be touched on the UI thread, so the work runs there and the LAN thread waits
        // for its JSON answer.
        FutureTask<JSONObject> task = new FutureTask<>(() -> {
            if (type.equals("text")) { search.setText(value); search.setSelection(search.length()); runSearch(); return new JSONObject().put("sent", true); }
            int position = list.getSelectedItemPosition(), kind = java.util.Arrays.asList(KINDS).indexOf(view.optString("kind"));
            switch (value) {
                // The position is clamped to the rows: with 5 rows, DOWN from no selection (−1)
                // goes to 1, and UP at 0 stays 0.
                case "UP": case "DOWN": if (!rows.isEmpty()) { position = Math.max(0, Math.min(rows.size() - 1, (position < 0 ? 0 : position) + (value.equals("UP") ? -1 : 1))); list.setSelection(position); list.requestFocus(); selected(position); } break;
                // floorMod wraps the tabs: LEFT from live (0) gives −1 mod 3 = 2, series; an
                // unknown kind counts as live.
                case "LEFT": case "RIGHT": { int next = Math.floorMod((kind < 0 ? 0 : kind) + (value.equals("LEFT") ? -1 : 1), KINDS.length); back.clear(); show(json("mode", "categories", "kind", KINDS[next]), false); break; }
                // With nothing selected, the first row is opened.
                case "ENTER": case "PLAY": case "PAUSE": open(position < 0 ? 0 : position); break;
                case "RETURN": goBack(); break;
                // Clearing the stack first makes goBack leave the screen at once.
                case "HOME": back.clear(); goBack(); break;
                case "SETTINGS": SubscriptionSetup.show(this); break;
                default: return new JSONObject().put("sent", false).put("error", "Unknown key");
            }
            return new JSONObject().put("sent", true).put("view", view.optString("mode")).put("kind", view.optString("kind")).put("selected", list.getSelectedItemPosition());
        });
        // On the main thread the task runs directly, since posting and then waiting would block
        // the thread that must run it; otherwise get throws after three seconds.
        if (Looper.myLooper() == Looper.getMainLooper()) task.run(); else runOnUiThread(task);
        return task.get(3, TimeUnit.SECONDS);
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Menu and Settings keys open subscription setup and are consumed.
        if (event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_MENU || event.getKeyCode() == KeyEvent.KEYCODE_SETTINGS)) { SubscriptionSetup.show(this); return true; }
        return super.dispatchKeyEvent(event);
    }

    /**
     * setIntent makes later getIntent calls see this intent rather than the first one.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); explicitReentry = true; if (intent.getBooleanExtra("showSettings", false)) SubscriptionSetup.show(this); }

    @Override protected void onResume() {
        // Time on this screen is counted under a fixed key, which onPause leaves with the same
        // key.
        super.onResume(); active = this; ParentalTimer.enter(this, "local.tvmorph.tv.play");
        if (returnFromBackground) { returnFromBackground = false; show(view, false); }
        hasResumed = true; explicitReentry = false;
    }

    @Override protected void onPause() { if (active == this) active = null; ParentalTimer.leave("local.tvmorph.tv.play"); super.onPause(); }
    /**
     * shutdownNow interrupts any running load; posts already queued check isDestroyed or a ticket.
     */
    @Override protected void onDestroy() { worker.shutdownNow(); super.onDestroy(); }
}
