/*
 * Exercises the IPTV layer under Robolectric against a local TestProvider. It covers IptvStore
 * connection, browsing, search, details and EPG; portal sign-in; the IptvActivity and
 * PhoneIptvActivity screens driven by remote keys; parental locks; and the multi-view channel
 * picker. Every test starts from Host.fresh(), a new provider and a cleared store, and the store
 * is cleared again afterwards so a saved account never carries into the next test. Screen tests
 * connect first, then poll with Host.until because lists fill asynchronously, and read what is
 * shown through rows().
 */
package local.tvmorph.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IptvTest {
    /**
     * Built per test in connect() and closed in stop(); its account() and url feed every
     * connection and every expected stream address.
     */
    private TestProvider provider;
    /**
     * Plain Activity used only as the Context for IptvStore, the parental store and the UI
     * settings.
     */
    private Activity context;

    /**
     * Order matters here: Host.fresh() runs first, the provider must exist before any account()
     * call, and the store is cleared once the activity context exists, so each test begins
     * unconfigured.
     */
    @Before public void connect() throws Exception { Host.fresh(); provider = new TestProvider(); context = Robolectric.buildActivity(Activity.class).setup().get(); IptvStore.get(context).clear(); }
    /**
     * Clearing after each test as well keeps a connected account out of the next test even when
     * this one fails midway.
     */
    @After public void stop() { provider.close(); IptvStore.get(context).clear(); }

    @Test public void connectBrowseSearchAndDetails() throws Exception {
        IptvStore store = IptvStore.get(context);
        assertTrue(store.connect(provider.account()).getBoolean("connected"));
        assertEquals("News", store.categories("live").getJSONArray("items").getJSONObject(0).getString("category_name"));
        // With order az, the three channels in category 1 come back sorted by name, so Alpha Sport
        // is first and Zeta News is third; order recent on the next lines puts Zeta News first
        // instead.
        JSONArray live = store.list(new JSONObject().put("kind", "live").put("category", "1").put("order", "az")).getJSONArray("items");
        assertEquals("Alpha Sport", live.getJSONObject(0).getString("name"));
        assertEquals("Zeta News", live.getJSONObject(2).getString("name"));
        assertEquals("Zeta News", store.list(new JSONObject().put("kind", "live").put("category", "1").put("order", "recent")).getJSONArray("items").getJSONObject(0).getString("name"));
        // A vod search for film must yield a total of exactly one match.
        assertEquals(1, store.list(new JSONObject().put("kind", "vod").put("search", "film")).getInt("total"));
        // Episodes are listed by passing the series id as the category, and their names join
        // season and title, as in S1 · Pilot.
        JSONArray episodes = store.list(new JSONObject().put("kind", "episode").put("category", "301")).getJSONArray("items");
        assertEquals("S1 · Pilot", episodes.getJSONObject(0).getString("name"));
        // The details for item 201 carry a trailer field, and ReleaseYear.from reads 2004 out of
        // the returned details.
        JSONObject details = store.details(new JSONObject().put("kind", "vod").put("id", "201").put("name", "The Film (2004)"));
        assertEquals("dQw4w9WgXcQ", details.getString("trailer"));
        assertEquals("2004", ReleaseYear.from(details));
        assertEquals("Morning news", store.epg("101").getJSONArray("items").getJSONObject(0).getString("title"));
    }

    @Test public void portalSignsInWhenItsOptionalAccountInfoIsEmpty() throws Exception {
        // A portal account given only server and mac must still authenticate when the portal's
        // optional account info comes back empty.
        assertTrue(new PortalSource(new JSONObject().put("server", provider.url).put("mac", "00:1A:79:00:00:01")).auth().getBoolean("connected"));
    }

    @Test public void wrongAccountIsRefusedAndNothingIsSaved() throws Exception {
        JSONObject wrong = provider.account().put("password", "nope");
        // The refused connect must also leave nothing behind, so summary() throws just as it does
        // on an unconfigured store.
        assertThrows(Exception.class, () -> IptvStore.get(context).connect(wrong));
        assertThrows(Exception.class, () -> IptvStore.get(context).summary());
    }

    /**
     * Collects the labels of the first ListView in the screen's window as strings, so assertions
     * see exactly what the adapter exposes; the list must already have an adapter.
     */
    static java.util.List<String> rows(IptvActivity screen) {
        ListView list = Host.views(screen.getWindow().getDecorView(), ListView.class).get(0); java.util.List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(String.valueOf(list.getAdapter().getItem(i))); return out;
    }

    @Test public void screenBrowsesPlaysAndRemembers() throws Exception {
        IptvStore.get(context).connect(provider.account());
        ActivityController<IptvActivity> controller = Robolectric.buildActivity(IptvActivity.class).setup();
        IptvActivity screen = controller.get();
        assertSame(screen, IptvActivity.active);
        // The first screen lists categories; ENTER on the focused News opens its three channels
        // with Zeta News at the top.
        Host.until(() -> rows(screen).contains("News"));
        screen.remote("key", "ENTER");
        Host.until(() -> rows(screen).size() == 3);
        assertEquals("Zeta News", rows(screen).get(0));
        // DOWN then ENTER picks the second row, Alpha Sport with id 102, which launches the
        // player.
        screen.remote("key", "DOWN");
        screen.remote("key", "ENTER");
        // The player intent is not started synchronously, so this polls up to 200 times with 10 ms
        // sleeps, about two seconds, calling Host.until with an already true condition each round
        // before checking for a started activity.
        Intent player = null; for (int i = 0; i < 200 && player == null; i++) { Host.until(() -> true); player = shadowOf(screen).getNextStartedActivity(); Thread.sleep(10); }
        assertNotNull(player);
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        // The stream address is the provider url, then live, the two account path segments and the
        // id with extension m3u8.
        assertEquals(provider.url + "/live/viewer/secret/102.m3u8", player.getStringExtra("url"));
        assertTrue(player.getBooleanExtra("live", false));
        String profile = IptvStore.get(context).summary().getString("profileId");
        // resumeKey joins profile id, kind and item id with colons; a profile p gives p:live:102.
        assertEquals(profile + ":live:102", player.getStringExtra("resumeKey"));
        assertEquals("1", player.getStringExtra("itemCategory"));
        // Playing records the item in history, with the latest entry first.
        assertEquals("Alpha Sport", IptvStore.get(context).history().getJSONArray("items").getJSONObject(0).getString("name"));
        // Typing beta filters the visible channels down to the single match, and RETURN then goes
        // back to the full three-channel list.
        screen.remote("text", "beta");
        Host.until(() -> rows(screen).equals(java.util.List.of("Beta Kids")));
        screen.remote("key", "RETURN");
        Host.until(() -> rows(screen).size() == 3);
        // Pausing must clear IptvActivity.active, which setup() had pointed at this screen.
        controller.pause();
        assertNull(IptvActivity.active);
        controller.stop().destroy();
    }

    @Test public void restrictedItemIsRefused() throws Exception {
        IptvStore.get(context).connect(provider.account());
        // Parental scopes are keyed by the profile id plus @default; within an enabled scope, the
        // rule live:101 with locked true locks channel 101.
        String scope = IptvStore.get(context).summary().getString("profileId") + "@default";
        IptvParentalStore.sync(context, new JSONObject().put("scopes", new JSONObject().put(scope, new JSONObject().put("enabled", true).put("rules", new JSONObject().put("live:101", new JSONObject().put("locked", true))))).toString());
        JSONObject item = new JSONObject().put("kind", "live").put("id", "101").put("name", "Zeta News").put("category", "1");
        // protectedSelection returns true for the locked channel and shows a toast, while channel
        // 102, which has no rule, is let through.
        assertTrue(IptvActivity.protectedSelection(context, item));
        Host.until(() -> ShadowToast.getLatestToast() != null);
        assertFalse(IptvActivity.protectedSelection(context, new JSONObject().put("kind", "live").put("id", "102").put("category", "1")));
    }

    @Test public void seriesOpensEpisodesThroughDetails() throws Exception {
        IptvStore.get(context).connect(provider.account());
        IptvActivity screen = Robolectric.buildActivity(IptvActivity.class).setup().get();
        Host.until(() -> rows(screen).contains("News"));
        // Two RIGHT presses move from the live categories to the series categories, where Drama
        // appears.
        screen.remote("key", "RIGHT"); screen.remote("key", "RIGHT");
        Host.until(() -> rows(screen).contains("Drama"));
        screen.remote("key", "ENTER");
        Host.until(() -> rows(screen).contains("The Show"));
        // ENTER on a series opens a details dialog whose message includes the year 2019; only its
        // positive button goes on to list the episodes.
        screen.remote("key", "ENTER");
        Host.until(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null && org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().isShowing());
        android.app.AlertDialog details = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(String.valueOf(shadowOf(details).getMessage()).contains("2019"));
        details.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Host.until(() -> rows(screen).equals(java.util.List.of("S1 · Pilot", "S2 · Return")));
    }

    @Test public void multiViewListsLiveChannelsAtoZ() throws Exception {
        IptvStore.get(context).connect(provider.account());
        MultiViewActivity multi = Robolectric.buildActivity(MultiViewActivity.class).setup().get();
        android.view.View cell = null;
        // The first FrameLayout with a click listener is taken as a multi-view cell; clicking it
        // adds a second ListView filled with live channels.
        for (android.widget.FrameLayout frame : Host.views(multi.getWindow().getDecorView(), android.widget.FrameLayout.class)) if (frame.hasOnClickListeners()) { cell = frame; break; }
        cell.performClick();
        Host.until(() -> { java.util.List<ListView> lists = Host.views(multi.getWindow().getDecorView(), ListView.class); return lists.size() == 2 && lists.get(1).getAdapter() != null && lists.get(1).getAdapter().getCount() == 3; });
        ListView channels = Host.views(multi.getWindow().getDecorView(), ListView.class).get(1);
        // The channel picker sorts A to Z across all three live channels, whatever order the
        // provider returns.
        assertEquals("Alpha Sport", String.valueOf(channels.getAdapter().getItem(0)));
        assertEquals("Beta Kids", String.valueOf(channels.getAdapter().getItem(1)));
        assertEquals("Zeta News", String.valueOf(channels.getAdapter().getItem(2)));
    }

    @Test public void phoneProfileOpensTheStandaloneScreen() throws Exception {
        // prepare both connects the account and stores the language, so the summary shows the
        // provider's name and UiSettings reports ar.
        PhoneIptvActivity.prepare(context, provider.account(), "ar");
        assertEquals("Test TV", IptvStore.get(context).summary().getString("name"));
        assertEquals("ar", UiSettings.language(context));
        ActivityController<PhoneIptvActivity> controller = Robolectric.buildActivity(PhoneIptvActivity.class).setup();
        PhoneIptvActivity screen = controller.get();
        Host.until(() -> rows(screen).contains("News"));
        // On the phone screen, RETURN at the top level finishes the activity and starts no other
        // activity.
        screen.remote("key", "RETURN");
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
