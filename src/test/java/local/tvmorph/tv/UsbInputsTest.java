/*
 * Covers USB and input sources end to end, using the TestDrive provider as the drive. Home's
 * "TVNative" bridge lists a mounted removable volume and a system inputs picker and launches
 * either one. UsbFilesActivity turns a picker result into a UsbPlayerActivity queue that holds
 * only videos. The USB player steps through its queue, reloads from a folder or a new selection,
 * keeps its place across recreate and rejects a non-subtitle file. Opening an input ends playback
 * and radio and falls back to InputActivity.
 */
package local.tvmorph.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

@RunWith(RobolectricTestRunner.class)
public class UsbInputsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void drive() throws Exception {
        Host.fresh();
        // The provider is registered under TestDrive.AUTHORITY so document URIs built by TestDrive
        // resolve. The static file map is cleared first because it outlives earlier tests.
        Robolectric.buildContentProvider(TestDrive.class).create(TestDrive.AUTHORITY);
        TestDrive.files.clear();
        // "a" has a generic MIME type, so its .mkv name is what marks it as video. "b" is audio
        // and "d" is text.
        TestDrive.files.put("a", new String[]{"Alpha.mkv", "application/octet-stream"});
        TestDrive.files.put("b", new String[]{"Song.mp3", "audio/mpeg"});
        TestDrive.files.put("c", new String[]{"Clip.mp4", "video/mp4"});
        TestDrive.files.put("d", new String[]{"Doc.txt", "text/plain"});
    }

    private static Button button(Activity activity, String text) { for (Button b : Host.views(activity.getWindow().getDecorView(), Button.class)) if (b.getText().toString().equals(text)) return b; return null; }

    @Test public void usbDriveAndSystemInputPickerAreInputsOfHome() throws Exception {
        // A mounted, removable volume with fsUuid "1234-ABCD" becomes the id "usb:1234-ABCD".
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("usb", new File("/storage/1234-ABCD"), "USB drive", UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED).setIsRemovable(true).setFsUuid("1234-ABCD").build());
        android.content.pm.PackageInfo system = new android.content.pm.PackageInfo(); system.packageName = "com.android.tv.settings";
        // A system-flagged package with an exported activity that filters InputSources.VIEW_INPUTS
        // in the default category is what home lists as a system input picker.
        system.applicationInfo = new android.content.pm.ApplicationInfo(); system.applicationInfo.packageName = system.packageName; system.applicationInfo.flags = android.content.pm.ApplicationInfo.FLAG_SYSTEM;
        android.content.pm.ActivityInfo picker = new android.content.pm.ActivityInfo(); picker.packageName = system.packageName; picker.name = "com.android.tv.settings.InputsPicker"; picker.exported = true; picker.applicationInfo = system.applicationInfo;
        shadowOf(app.getPackageManager()).installPackage(system); shadowOf(app.getPackageManager()).addOrUpdateActivity(picker);
        android.content.IntentFilter view = new android.content.IntentFilter(InputSources.VIEW_INPUTS); view.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new android.content.ComponentName(picker.packageName, picker.name), view);
        ActivityController<TvActivity> controller = Robolectric.buildActivity(TvActivity.class).setup();
        try {
            TvActivity tv = controller.get();
            Object bridge = shadowOf(Host.views(tv.getWindow().getDecorView(), WebView.class).get(0)).getJavascriptInterface("TVNative");
            JSONObject usb = new JSONArray((String) bridge.getClass().getMethod("inputsJson").invoke(bridge)).getJSONObject(0);
            assertEquals("usb:1234-ABCD", usb.getString("id"));
            assertEquals("USB", usb.getString("type"));
            Method input = bridge.getClass().getMethod("input", String.class);
            input.invoke(bridge, "usb:1234-ABCD"); shadowOf(Looper.getMainLooper()).idle();
            Intent files = shadowOf(tv).getNextStartedActivity();
            assertEquals(UsbFilesActivity.class.getName(), files.getComponent().getClassName());
            assertEquals("1234-ABCD", files.getStringExtra("volume"));
            // Once the volume is gone, choosing the same id only shows a toast. The picker then
            // becomes the first input, with id "system-inputs:" plus package/class.
            shadowOf(app.getSystemService(StorageManager.class)).resetStorageVolumeList();
            input.invoke(bridge, "usb:1234-ABCD"); shadowOf(Looper.getMainLooper()).idle();
            assertEquals("USB drive is disconnected or not mounted yet.", ShadowToast.getTextOfLatestToast());
            JSONObject source = new JSONArray((String) bridge.getClass().getMethod("inputsJson").invoke(bridge)).getJSONObject(0);
            assertEquals("system-inputs:com.android.tv.settings/com.android.tv.settings.InputsPicker", source.getString("id"));
            input.invoke(bridge, source.getString("id")); shadowOf(Looper.getMainLooper()).idle();
            assertEquals(picker.name, shadowOf(tv).getNextStartedActivity().getComponent().getClassName());
        } finally { controller.pause().stop().destroy(); }
    }

    /**
     * Both a single data Uri (c) and clip data are set, so the expected start on Alpha.mkv shows
     * the queue is taken from the clip.
     */
    private static Intent chosenResult(ClipData clip) { Intent result = new Intent().setData(TestDrive.file("c")); result.setClipData(clip); return result; }

    /**
     * UsbFilesActivity starts a document picker on creation. The fake result is fed back, the
     * Activity must finish, and the method returns whatever it launched next, or null.
     */
    private Intent pick(ClipData clip, android.net.Uri single) {
        UsbFilesActivity files = Robolectric.buildActivity(UsbFilesActivity.class).setup().get();
        Intent picker = shadowOf(files).getNextStartedActivity();
        Intent result = new Intent(); if (clip != null) result.setClipData(clip); if (single != null) result.setData(single);
        shadowOf(files).receiveResult(picker, Activity.RESULT_OK, result);
        assertTrue(files.isFinishing());
        return shadowOf(files).getNextStartedActivity();
    }

    /**
     * From a, b and c, audio b is dropped, giving a queue of 2. The first video becomes the data
     * Uri, and a's MIME type is given as video/x-matroska. A single audio Uri is handed to a
     * chooser. A selection of audio and text launches nothing and shows a toast.
     */
    @Test public void pickedFilesBecomeAVideoQueue() throws Exception {
        ClipData clip = ClipData.newRawUri("picked", TestDrive.file("a")); clip.addItem(new ClipData.Item(TestDrive.file("b"))); clip.addItem(new ClipData.Item(TestDrive.file("c")));
        Intent player = pick(clip, null);
        assertEquals(UsbPlayerActivity.class.getName(), player.getComponent().getClassName());
        JSONArray queue = new JSONArray(player.getStringExtra("queue"));
        assertEquals(2, queue.length());
        assertEquals("video/x-matroska", queue.getJSONObject(0).getString("mime"));
        assertEquals(TestDrive.file("a"), player.getData());
        assertEquals(2, player.getClipData().getItemCount());
        assertEquals(Intent.ACTION_CHOOSER, pick(null, TestDrive.file("b")).getAction());
        ClipData none = ClipData.newRawUri("picked", TestDrive.file("b")); none.addItem(new ClipData.Item(TestDrive.file("d")));
        assertNull(pick(none, null));
        assertEquals("The selection contains no videos.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void usbPlayerMovesThroughItsQueue() throws Exception {
        // The queue holds Alpha.mkv and Clip.mp4 plus the appended Again.mkv. ⏮ is hidden on the
        // first item, and ⏭ moves to Clip.mp4.
        JSONArray queue = LocalMediaQueue.selected(app, java.util.Arrays.asList(TestDrive.file("a"), TestDrive.file("b"), TestDrive.file("c")));
        queue.put(new JSONObject().put("uri", TestDrive.file("a").toString()).put("name", "Again.mkv").put("mime", "video/x-matroska"));
        ActivityController<UsbPlayerActivity> controller = Robolectric.buildActivity(UsbPlayerActivity.class, new Intent(app, UsbPlayerActivity.class).putExtra("queue", queue.toString())).setup();
        UsbPlayerActivity player = controller.get();
        assertEquals(View.GONE, button(player, "⏮").getVisibility());
        button(player, "⏭").performClick();
        assertEquals("Clip.mp4", player.getIntent().getStringExtra("name"));
        assertEquals(View.VISIBLE, button(player, "⏮").getVisibility());
        button(player, "Files").performClick();
        Host.dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle();
        Intent folder = shadowOf(player).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, folder.getAction());
        // "e" is added before the folder result, so the folder queue holds Alpha.mkv, Clip.mp4 and
        // Extra.webm in map order.
        TestDrive.files.put("e", new String[]{"Extra.webm", "video/webm"});
        shadowOf(player).receiveResult(folder, Activity.RESULT_OK, new Intent().setData(TestDrive.tree()));
        // Loading the folder finishes asynchronously, so the test waits until the player is on
        // Alpha.mkv and ⏭ is shown.
        Host.until(() -> "Alpha.mkv".equals(player.getIntent().getStringExtra("name")) && button(player, "⏭").getVisibility() == View.VISIBLE);
        controller.recreate();
        UsbPlayerActivity again = controller.get();
        assertEquals("Alpha.mkv", again.getIntent().getStringExtra("name"));
        // After recreate the folder queue survives. Two presses of ⏭ reach Extra.webm, the last
        // item, which hides ⏭.
        button(again, "⏭").performClick(); button(again, "⏭").performClick();
        assertEquals("Extra.webm", again.getIntent().getStringExtra("name"));
        assertEquals(View.GONE, button(again, "⏭").getVisibility());
        button(again, "Audio").performClick();
        assertEquals("Tracks unavailable", ShadowToast.getTextOfLatestToast());
        button(again, "CC").performClick();
        CharSequence[] choices = shadowOf(Host.dialog()).getItems();
        assertEquals("Open subtitle file…", choices[choices.length - 1].toString());
        shadowOf(Host.dialog()).clickOnItem(choices.length - 1);
        Intent subtitle = shadowOf(again).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, subtitle.getAction());
        // A text/plain file named Film.txt is rejected as a subtitle, and the toast shows it.
        TestDrive.files.put("s", new String[]{"Film.txt", "text/plain"});
        shadowOf(again).receiveResult(subtitle, Activity.RESULT_OK, new Intent().setData(TestDrive.file("s")));
        Host.until(() -> "Choose a valid SRT, VTT or ASS subtitle file.".equals(ShadowToast.getTextOfLatestToast()));
        button(again, "Files").performClick();
        // The neutral Files button starts a new selection. The clip result with a and c replaces
        // the queue, so after Clip.mp4 there is no next item.
        Host.dialog().getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick(); shadowOf(Looper.getMainLooper()).idle();
        Intent chosen = shadowOf(again).getNextStartedActivity();
        ClipData both = ClipData.newRawUri("picked", TestDrive.file("a")); both.addItem(new ClipData.Item(TestDrive.file("c")));
        shadowOf(again).receiveResult(chosen, Activity.RESULT_OK, chosenResult(both));
        Host.until(() -> "Alpha.mkv".equals(again.getIntent().getStringExtra("name")));
        button(again, "⏭").performClick();
        assertEquals("Clip.mp4", again.getIntent().getStringExtra("name"));
        assertEquals(View.GONE, button(again, "⏭").getVisibility());
        controller.pause().stop().destroy();
    }

    @Test public void inputStopsAudioAndFallsBackToTheInAppView() throws Exception {
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, new Intent(app, PlayerActivity.class).putExtra("url", "http://127.0.0.1:9/a.mp4")).setup().get();
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // With checkActivities(true), Robolectric throws for any Intent no activity resolves, so
        // launching the missing input fails and the fallback path is taken.
        shadowOf(app).checkActivities(true);
        InputLaunch.open(home, "com.example.tv/.Hdmi/HW5", true);
        assertTrue(player.isFinishing());
        // Opening the input must also finish the running player and leave radio playback stopped.
        assertEquals("stopped", RadioPlayback.get(app).status().optString("state", "stopped"));
        Intent fallback = shadowOf(home).getNextStartedActivity();
        assertEquals(InputActivity.class.getName(), fallback.getComponent().getClassName());
        // Checking is switched off again before InputActivity is built from the fallback Intent.
        // After 200 ms of looper time it must show the message that no inputs are exposed.
        shadowOf(app).checkActivities(false);
        InputActivity input = Robolectric.buildActivity(InputActivity.class, fallback).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        boolean shown = false;
        for (TextView text : Host.views(input.getWindow().getDecorView(), TextView.class)) shown |= text.getText().toString().equals("No TV inputs are exposed to apps. Open TV settings.");
        assertTrue(shown);
    }
}
