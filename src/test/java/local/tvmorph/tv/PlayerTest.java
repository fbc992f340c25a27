/*
 * Drives PlayerActivity under Robolectric by building it from an Intent that carries url, name and
 * resumeKey extras, then finding its VideoView in the decor view. Preparation is faked by calling
 * the VideoView shadow's prepared listener with one shared MediaPlayer. Remote keys go through
 * player.key, and the main looper is idled afterwards so posted work runs before any assertion.
 * Host.fresh runs before every test, and each test asserts positions, play state, stored resume
 * points, dialogs and the visibility of buttons found by their text.
 */
package local.tvmorph.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private ActivityController<PlayerActivity> controller;
    private PlayerActivity player;
    private ShadowVideoView video; private VideoView view;
    /**
     * One engine is handed to every prepared, error and seek-complete callback, so its shadow is
     * the one whose seek-complete listener the tests invoke.
     */
    private final MediaPlayer engine = new MediaPlayer();

    @Before public void fresh() throws Exception {
        Host.fresh();
        // The media info for the "engine" source is registered before setDataSource, giving that
        // source a 600,000 ms duration in ShadowMediaPlayer.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource("engine"), new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(600_000, 0));
        engine.setDataSource("engine");
    }

    private static Intent film(String url, String key) { return new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("url", url).putExtra("name", "The Film").putExtra("resumeKey", key); }

    private void open(Intent intent) {
        player = (controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup()).get();
        // With no VideoView, such as when the Intent has no url, the method returns early and
        // leaves view and video null, which noUrlOpensNothing asserts.
        if (Host.views(player.getWindow().getDecorView(), VideoView.class).isEmpty()) return;
        view = Host.views(player.getWindow().getDecorView(), VideoView.class).get(0); video = shadowOf(view);
        // The shadow VideoView then reports a 10-minute duration, so seeks such as 60,000 or
        // 70,000 ms fall inside the film.
        video.setDuration(600_000);
    }

    private void prepared() { video.getOnPreparedListener().onPrepared(engine); shadowOf(Looper.getMainLooper()).idle(); }
    /**
     * The key must be consumed (true) before the looper is idled; an ignored key fails here rather
     * than at a later position check.
     */
    private void key(String key) { assertTrue(player.key(key)); shadowOf(Looper.getMainLooper()).idle(); }
    private Button button(String text) { for (Button b : Host.views(player.getWindow().getDecorView(), Button.class)) if (b.getText().toString().equals(text)) return b; return null; }

    /**
     * The stored resume point of 60,000 ms is applied on prepare. One RIGHT adds 10,000 (70,000),
     * and two LEFTs take off 20,000 (50,000). Pausing saves 50,000 under the same resume key.
     */
    @Test public void playsResumesSeeksAndRemembers() {
        PlaybackMemory.put(RuntimeEnvironment.getApplication(), "acc:vod:201", 60_000, 0);
        open(film("http://127.0.0.1:9/film.mkv", "acc:vod:201"));
        assertSame(player, PlayerActivity.active);
        prepared();
        assertEquals(60_000, view.getCurrentPosition());
        assertTrue(view.isPlaying());
        // The seek completes before the keys that follow, as the engine would after the resume
        // seek.
        shadowOf(engine).invokeSeekCompleteListener();
        key("RIGHT");
        assertEquals(70_000, view.getCurrentPosition());
        key("LEFT"); key("LEFT");
        assertEquals(50_000, view.getCurrentPosition());
        shadowOf(engine).invokeSeekCompleteListener();
        key("PAUSE");
        assertFalse(view.isPlaying());
        assertEquals(50_000, PlaybackMemory.get(player, "acc:vod:201"));
        key("PLAY");
        assertTrue(view.isPlaying());
        key("RETURN");
        assertTrue(player.isFinishing());
    }

    /**
     * After a stop, seekTo(0) stands for the VideoView losing its position. When the view prepares
     * again after restart, the player must seek back to the 10,000 ms reached by RIGHT.
     */
    @Test public void returningFromHomeResumesWhereTheVideoViewPreparesAgain() {
        open(film("http://127.0.0.1:9/film.mkv", "acc:vod:202"));
        prepared();
        key("RIGHT");
        shadowOf(engine).invokeSeekCompleteListener();
        controller.pause().stop();
        view.seekTo(0);
        controller.restart().start().resume();
        prepared();
        assertEquals(10_000, view.getCurrentPosition());
    }

    /**
     * In the SETTINGS dialog, item 1 stores "fill" under "scale", whose default is "fit". An IO
     * error reported by the engine must raise a dialog titled "Unable to play".
     */
    @Test public void sizeSettingAndFailingSource() {
        open(film("http://127.0.0.1:9/broken.ts", "acc:vod:1"));
        key("SETTINGS");
        shadowOf(Host.dialog()).clickOnItem(1);
        assertEquals("fill", UiSettings.prefs(player).getString("scale", "fit"));
        video.getOnErrorListener().onError(engine, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertEquals("Unable to play", shadowOf(Host.dialog()).getTitle());
    }

    /**
     * ⏭ starts hidden until adjacentAvailable(false, true) says only a next item exists.
     * replacePlayback swaps the Activity's Intent, including url and resumeKey, and returns false
     * for an Intent with no extras.
     */
    @Test public void adjacentButtonsAndReplacedItem() {
        open(film("http://127.0.0.1:9/one.mp4", "acc:episode:1"));
        assertEquals(View.GONE, button("⏭").getVisibility());
        player.adjacentAvailable(false, true);
        assertEquals(View.GONE, button("⏮").getVisibility());
        assertEquals(View.VISIBLE, button("⏭").getVisibility());
        prepared();
        assertTrue(player.replacePlayback(film("http://127.0.0.1:9/two.mp4", "acc:episode:2").putExtra("name", "Two")));
        assertEquals("two.mp4", android.net.Uri.parse(player.getIntent().getStringExtra("url")).getLastPathSegment());
        assertEquals("acc:episode:2", player.getIntent().getStringExtra("resumeKey"));
        assertFalse(player.replacePlayback(new Intent()));
    }

    /**
     * pauseForAdhan returns true only when it paused something, so a second call while paused
     * returns false. endAdhan(true) restarts playback. The final endAdhan after leaveForInput has
     * finished the Activity must simply not throw.
     */
    @Test public void adhanPausesAndResumesAndAnInputCloses() {
        open(film("http://127.0.0.1:9/film.mkv", "acc:vod:201"));
        prepared();
        assertTrue(player.pauseForAdhan());
        assertFalse(view.isPlaying());
        assertFalse(player.pauseForAdhan());
        player.endAdhan(true);
        assertTrue(view.isPlaying());
        player.leaveForInput();
        assertTrue(player.isFinishing());
        player.endAdhan(true);
    }

    /**
     * Selecting row 59 of 60 makes the list build rows while scrolling. The last visible row must
     * still carry the dialog palette's text colour.
     */
    @Test public void dialogRowsShownByScrollingTakeThePalette() {
        open(new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class));
        String[] items = new String[60]; for (int i = 0; i < items.length; i++) items[i] = "Channel " + i;
        android.widget.ListView list = PlayerDialog.builder(player).setItems(items, null).show().getListView();
        shadowOf(Looper.getMainLooper()).idle();
        list.setSelection(59);
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.TextView last = (android.widget.TextView) list.getChildAt(list.getChildCount() - 1);
        assertEquals("Channel 59", last.getText().toString());
        assertEquals(0xfff3f6ff, last.getCurrentTextColor());
    }

    /**
     * An Intent without a url leaves no VideoView, does not finish the Activity and reports
     * phonePalette as false.
     */
    @Test public void noUrlOpensNothing() {
        open(new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class));
        assertNull(view);
        assertFalse(player.isFinishing());
        assertFalse(player.phonePalette());
    }
}
