/*
 * Robolectric tests that launch the activity through the Start helper, with a local test Server,
 * and drive it as a user would. They cover the list on a first and a later launch, the context
 * menu and track info dialog for downloaded, streamed and failing tracks, and the cover's measured
 * size. Helpers build a playlist from "type:file" strings, tap rows and pick context menu items.
 */
package com.jalmelin.musicreggae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private Server server;
    private Audio558712 activity;

    @Before
    public void setUp() throws Exception {
        Start.reset();
        this.server = new Server();
    }

    @After
    public void tearDown() {
        this.server.close();
    }

    private static List<String> titles(Audio558712 activity) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = activity.getListAdapter();
        // A null adapter yields an empty list instead of failing.
        for (int i = 0; adapter != null && i < adapter.getCount(); ++i) {
            titles.add((String) adapter.getItem(i));
        }
        return titles;
    }

    /** Launches the app, then has it list a playlist of the files, of the type each "type:file" names. */
    private void launchWith(String... tracks) {
        this.activity = Start.launch();
        Start.await(() -> this.activity.getListAdapter() != null);
        String[] files = new String[tracks.length];
        String[] types = new String[tracks.length];
        for (int i = 0; i < tracks.length; ++i) {
            types[i] = tracks[i].substring(0, tracks[i].indexOf(':'));
            files[i] = tracks[i].substring(types[i].length() + 1);
        }
        // The file strings also serve as titles and descriptions, which is why the expected dialog
        // messages open and close with the URL. expand skips a file it already holds, so a
        // repeated file would give one row.
        Audio558712_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("test", "Test").expand(files, files, files, types).toPlaylist());
        // Tells the activity a playlist is ready, so it lists the one just set.
        LocalBroadcastManager.getInstance(this.activity).sendBroadcast(new Intent("com.jalmelin.musicreggae.Audio558712.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        Start.run();
    }

    /** Taps the track and returns the message of the track info dialog that it shows. */
    private String tap(int position) {
        this.activity.onListItemClick(this.activity.getListView(), null, position, position);
        // The dialog shows only once the activity sets showingTrackInfo, so the test waits for
        // that flag instead of idling once.
        Start.await(() -> this.activity.showingTrackInfo);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.dismiss();
        // Idling the main looper runs the dismissal's callbacks, after which the flag must be
        // false again.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(this.activity.showingTrackInfo);
        return message;
    }

    private void longPress(int position, int item) {
        // The menu item reports the row through this info, with position and id both set to the
        // row; in the audio test, item 1 downloads and item 2 deletes.
        AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, position);
        this.activity.onContextItemSelected(new RoboMenuItem(item) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        Start.run();
    }

    @Test
    public void listsTheBundledPlaylistThenTheSavedOne() {
        Audio558712 first = Start.launch();
        Start.await(() -> first.getListAdapter() != null);
        assertEquals(List.of("Roots Rock", "Dub Session", "Reggae Radio"), AppTest.titles(first));
        // The first launch saves the bundled playlist, so the status reads SAVED; the second
        // launch reports FRESH and lists the same three titles.
        assertEquals(PlaylistStatus.SAVED, Audio558712_PlaylistManager.readStatus(first));
        Start.reset();
        Audio558712 second = Start.launch();
        Start.await(() -> second.getListAdapter() != null);
        assertEquals(PlaylistStatus.FRESH, Audio558712_PlaylistManager.readStatus(second));
        assertEquals(List.of("Roots Rock", "Dub Session", "Reggae Radio"), AppTest.titles(second));
    }

    @Test
    public void anAudioTrackShowsItsTagsFromTheCachedCopyOnceDownloaded() {
        String uri = this.server.serve("/music/song.mp3", 200, "audio/mpeg", new byte[]{1, 2, 3});
        this.launchWith("audio:" + uri, "shoutcast:http://127.0.0.1:1/radio");
        ContextMenuBuilder menu = new ContextMenuBuilder(this.activity);
        this.activity.onCreateContextMenu(menu, null, new AdapterView.AdapterContextMenuInfo(null, 0, 0));
        // Only the audio row gets the download and delete entries; the shoutcast row gets an empty
        // menu.
        assertEquals("Download, Delete download", menu.getItem(0).getTitle() + ", " + menu.getItem(1).getTitle());
        menu.clear();
        this.activity.onCreateContextMenu(menu, null, new AdapterView.AdapterContextMenuInfo(null, 1, 1));
        assertEquals(0, menu.size());

        // Tags are registered for the server URL, so before any download the dialog shows the
        // served artist and year.
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Served Artist");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "1977");
        String served = uri + "\nArtist: Served Artist\nYear: 1977\n" + uri;
        assertEquals(served, this.tap(0));

        this.longPress(0, 1);
        AudioCacheService cache = Start.service(AudioCacheService.class);
        Start.await(() -> cache.isAvailable(uri));
        String path = cache.getCachedPath(uri);
        assertTrue(new File(path).exists());
        // Once downloaded, tags registered for the cached path take over, and only the album
        // shows.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Cached Album");
        assertEquals(uri + "\nAlbum: Cached Album\n" + uri, this.tap(0));

        // Item 2 removes the cached file, and the dialog falls back to the served tags.
        this.longPress(0, 2);
        Start.await(() -> !new File(path).exists());
        assertFalse(cache.isAvailable(uri));
        assertEquals(served, this.tap(0));
    }

    @Test
    public void aShoutcastTrackShowsItsStationAndAFailedUrlGoesStraightToTheFallback() throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Builds a worked ICY stream: 8 audio bytes to match icy-metaint 8, a length byte of 2 for
        // a 32-byte block, then the text. The loop pads only up to 41 bytes, so the 36-byte text
        // goes in whole, and the fetcher's first 32 bytes still hold "StreamTitle='Dub Song';".
        stream.write(new byte[8]);
        stream.write(2);
        stream.write("StreamTitle='Dub Song';StreamUrl='';".getBytes("UTF-8"));
        while (stream.size() < 8 + 1 + 32) {
            stream.write(0);
        }
        String radio = this.server.serve("/radio", 200, "audio/mpeg", stream.toByteArray(), "icy-name", "Reggae FM", "icy-genre", "Reggae", "icy-br", "128", "icy-metaint", "8");
        // plain sends no icy-metaint, so only its station shows; down answers 500, and its dialog
        // shows just the URL.
        String plain = this.server.serve("/plain", 200, "audio/mpeg", new byte[8], "icy-name", "Plain FM");
        String down = this.server.serve("/down", 500, "text/plain", "down".getBytes());
        this.launchWith("shoutcast:" + radio, "shoutcast:" + plain, "shoutcast:" + down);
        assertEquals(radio + "\nStation: Reggae FM\nGenre: Reggae\nBitrate: 128 kbit/s\nNow playing: Dub Song\n" + radio, this.tap(0));
        assertEquals(plain + "\nStation: Plain FM\n" + plain, this.tap(1));
        assertEquals(plain, this.activity.lastCheckedUrl);
        assertEquals(down + "\n" + down, this.tap(2));
        assertEquals(down, this.activity.lastCheckedUrl);
        // A second tap on the failed URL gives the same message while the server counts one hit,
        // so the failure is remembered and not requested again.
        assertEquals(down + "\n" + down, this.tap(2));
        assertEquals(1, this.server.hits.get("/down").get());
    }

    @Test
    public void aTrackWithNoFileShowsTheToast() {
        // "audio:" yields a track with an empty file, which gets the toast instead of a dialog.
        this.launchWith("audio:");
        this.activity.onListItemClick(this.activity.getListView(), null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(this.activity).getDialogById(3));
    }

    @Test
    public void theCoverMeasuresToItsDrawablesRatioWithinItsBound() {
        Audio558712 activity = Start.launch();
        View root = activity.findViewById(R.id.root);
        View cover = ((ViewGroup) root).getChildAt(0);
        // Measures twice, with a layout request before each pass; only the second pass is checked.
        for (int pass = 0; pass < 2; ++pass) {
            cover.requestLayout();
            root.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        }
        // Within a 600 by 1000 exact bound, the cover keeps its ratio at 533 wide and 300 tall;
        // with the height unspecified, it stays 300 tall.
        assertEquals(533, cover.getMeasuredWidth());
        assertEquals(300, cover.getMeasuredHeight());
        root.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, cover.getMeasuredHeight());
    }
}
