/*
 * Tests the playlist manager service under Robolectric by starting it with intents, letting Start
 * deliver them and drain the worker and main loopers, then checking the local broadcasts it sent,
 * the stored status and the static current playlist. Each request names the same file, "list", in
 * the app's private storage. The tests compare playlists through the one-line text that describe
 * builds.
 */
package com.jalmelin.musicreggae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;

import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Requests use this prefix plus "action." and results use it plus "broadcast.".
     */
    private static final String ACTION = "com.jalmelin.musicreggae.Audio558712.PlaylistManager.";
    private static final String EXTRA = "com.jalmelin.musicreggae.PlaylistManager.extra.";
    private Application app;
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        // Must precede record, because reset drops the LocalBroadcastManager instance and the
        // receiver has to attach to the new one.
        Start.reset();
        this.app = RuntimeEnvironment.getApplication();
        this.broadcasts = Start.record(ACTION + "broadcast.PLAYLIST_LOADED", ACTION + "broadcast.PLAYLIST_NOT_LOADED", ACTION + "broadcast.PLAYLIST_EXPANDED", ACTION + "broadcast.PLAYLIST_SAVED", ACTION + "broadcast.ERROR");
    }

    private Intent request(String action) {
        return new Intent(ACTION + "action." + action, null, this.app, Audio558712_PlaylistManager.class).putExtra(EXTRA + "FILENAME", "list");
    }

    private void handle(Intent intent) {
        // Under Robolectric, startService only records the intent; Start.run then delivers it and
        // lets the service finish.
        this.app.startService(intent);
        Start.run();
    }

    /** The last broadcast's action and status, such as "PLAYLIST_NOT_LOADED NOT_FOUND". */
    private String last() {
        Intent intent = this.broadcasts.get(this.broadcasts.size() - 1);
        // "broadcast." has 10 characters, so the substring turns ACTION +
        // "broadcast.PLAYLIST_SAVED" into "PLAYLIST_SAVED"; an absent STATUS extra prints as
        // "null".
        return intent.getAction().substring(ACTION.length() + 10) + " " + intent.getStringExtra(EXTRA + "STATUS");
    }

    private static String describe(Playlist playlist) {
        // Fields are joined by "|" and each track adds file, title, description and type, so equal
        // texts mean equal fields in the same order.
        StringBuilder text = new StringBuilder(playlist.id + "|" + playlist.name + "|" + playlist.position + "|" + playlist.shuffle + "|" + playlist.repeat);
        for (AudioItem track : playlist.tracks) {
            text.append("|").append(track.file).append(",").append(track.title).append(",").append(track.description).append(",").append(track.type);
        }
        return text.toString();
    }

    @Test
    public void saveThenLoadGivesBackThePlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("mine", "My list");
        expander.position = 1;
        expander.shuffle = true;
        // The four arrays run in parallel: index 0 is an audio track and index 1 a shoutcast
        // stream.
        Playlist saved = expander.expand(new String[]{"http://h/a.mp3", "http://h/radio"}, new String[]{"A", "Radio"}, new String[]{"first", "a stream"}, new String[]{"audio", "shoutcast"}).toPlaylist();
        Audio558712_PlaylistManager.setCurrentPlaylist(saved);
        this.handle(this.request("SAVE"));
        assertEquals("PLAYLIST_SAVED null", this.last());
        // Clearing the current playlist makes the loaded one come from the file, not from memory.
        Audio558712_PlaylistManager.setCurrentPlaylist(null);
        this.handle(Audio558712_PlaylistManager.createLoadIntent(this.app, "list"));
        assertEquals("PLAYLIST_LOADED null", this.last());
        assertEquals(PlaylistStatus.FRESH, Audio558712_PlaylistManager.readStatus(this.app));
        Playlist loaded = Audio558712_PlaylistManager.getCurrentPlaylist();
        assertEquals(PlaylistTest.describe(saved), PlaylistTest.describe(loaded));
        // A load also hands the very same object to AudioService.
        assertSame(loaded, AudioService.playlist);
    }

    @Test
    public void loadFailuresSayWhy() throws Exception {
        // Before any file is written, a load reports NOT_FOUND.
        this.handle(Audio558712_PlaylistManager.createLoadIntent(this.app, "list"));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", this.last());
        // Mode 0 is Context.MODE_PRIVATE, which replaces any earlier content.
        try (FileOutputStream out = this.app.openFileOutput("list", 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        this.handle(Audio558712_PlaylistManager.createLoadIntent(this.app, "list"));
        assertEquals("PLAYLIST_NOT_LOADED LOADING", this.last());
        try (FileOutputStream out = this.app.openFileOutput("list", 0)) {
            // Unlike plain text, which gives LOADING, these bytes give ERROR_LOADING, so the two
            // statuses tell two kinds of bad file apart.
            out.write(new byte[]{0x4D, 0x52, 0x50, 0x31, 0});
        }
        this.handle(Audio558712_PlaylistManager.createLoadIntent(this.app, "list"));
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", this.last());
    }

    @Test
    public void expandAddsTheBundledTracksOnceAndSaves() {
        Audio558712_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("id", "name").toPlaylist());
        // The four extras carry resource ids of parallel arrays, and SAVE_AFTER_EXPANDING makes
        // the manager save once it has expanded.
        Intent expand = this.request("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.track_files).putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        this.handle(expand);
        assertEquals(ACTION + "broadcast.PLAYLIST_EXPANDED", this.broadcasts.get(0).getAction());
        // EXPANDED comes first and SAVED last, so the save follows the expansion.
        assertEquals("PLAYLIST_SAVED null", this.last());
        // The expected text below lists three tracks after two runs, so a repeated expand does not
        // add them again.
        this.handle(expand);
        Playlist expanded = Audio558712_PlaylistManager.getCurrentPlaylist();
        // Position 0 and both flags false come from the expander's defaults.
        assertEquals("id|name|0|false|false|https://example.com/music/roots-rock.mp3,Roots Rock,A roots reggae track,audio|https://example.com/music/dub-session.mp3,Dub Session,A dub track,audio|https://example.com/radio/reggae-stream,Reggae Radio,A Shoutcast reggae stream,shoutcast", PlaylistTest.describe(expanded));
        assertSame(expanded, AudioService.playlist);
    }

    @Test
    public void aFileOlderThanTheMaxAgeIsStale() throws Exception {
        Audio558712_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("id", "name").toPlaylist());
        this.handle(this.request("SAVE"));
        Thread.sleep(20);
        // The file is at least 20 ms old and the limit is 10 ms, so the load is refused as STALE.
        this.handle(this.request("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("PLAYLIST_NOT_LOADED STALE", this.last());
    }

    @Test
    public void expandWithoutAPlaylistFails() {
        // reset left no current playlist, so the manager sends ERROR with ERROR_EXPANDING.
        this.handle(this.request("EXPAND"));
        assertEquals("ERROR ERROR_EXPANDING", this.last());
    }

    @Test
    public void cancelEndsALoadOrAnExpandCancelled() {
        Audio558712_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("id", "name").toPlaylist());
        for (String action : new String[]{"LOAD", "EXPAND"}) {
            // Start.run destroys an IntentService once it is idle, so each round gets a fresh
            // manager.
            Audio558712_PlaylistManager manager = Start.service(Audio558712_PlaylistManager.class);
            CountDownLatch gate = new CountDownLatch(1);
            // The latch task is queued on the worker looper ahead of the request, holding it back
            // until countDown.
            new Handler(Start.worker(manager)).post(() -> {
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            });
            manager.onStartCommand(this.request(action), 0, 1);
            // CANCEL is given while the request still waits behind the latch task.
            manager.onStartCommand(this.request("CANCEL"), 0, 2);
            gate.countDown();
            Start.run();
            // The status name is built from the action: LOAD gives CANCELLED_LOADING and EXPAND
            // gives CANCELLED_EXPANDING.
            assertEquals("ERROR CANCELLED_" + action + "ING", this.last());
            // The cancel status is also stored, as readStatus shows.
            assertEquals("CANCELLED_" + action + "ING", Audio558712_PlaylistManager.readStatus(this.app).name());
        }
    }
}
