/*
 * Robolectric tests of the audio cache service and the FileDownloader it relies on, driven by
 * started intents against a local Server. setUp records the cache's broadcasts, and taken turns
 * them into a short list such as "[DOWNLOADED, SAVED]". Each test can then check the order of
 * outcomes, the files on disk, the saved cache file and the download notification.
 */
package com.jalmelin.musicreggae;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String ACTION = "com.jalmelin.musicreggae.AudioCache.";
    private static final String EXTRA = "com.jalmelin.musicreggae.extra.";
    private Application app;
    private Server server;
    private AudioCacheService service;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        Start.reset();
        this.app = RuntimeEnvironment.getApplication();
        this.server = new Server();
        // Only these six actions are recorded; FileDownloader's own PROGRESS and ERROR broadcasts
        // carry other action names.
        this.broadcasts = Start.record(ACTION + "broadcast.DOWNLOADED", ACTION + "broadcast.ALREADY_IN_CACHE", ACTION + "broadcast.DELETED", ACTION + "broadcast.ERROR", ACTION + "broadcast.SAVED", ACTION + "broadcast.LOADED");
        this.service = Start.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        this.server.close();
    }

    private void handle(String action, String... extras) {
        Intent intent = new Intent(ACTION + "action." + action, null, this.app, AudioCacheService.class);
        // Extras come as name and value pairs, each name prefixed with EXTRA, so an odd count
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(EXTRA + extras[i], extras[i + 1]);
        }
        this.app.startService(intent);
        Start.run();
    }

    private void start() {
        // Clears the records after START, so a test sees only the broadcasts of its later steps.
        this.handle("START", "FILENAME", "audio_cache");
        this.broadcasts.clear();
    }

    /** The actions of the recorded broadcasts, without their prefix, and forgets them. */
    private String taken() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : this.broadcasts) {
            // Dropping the prefix plus 10 characters for "broadcast." turns
            // "com.jalmelin.musicreggae.AudioCache.broadcast.SAVED" into "SAVED".
            actions.add(intent.getAction().substring(ACTION.length() + 10));
        }
        this.broadcasts.clear();
        return actions.toString();
    }

    private Notification notification() {
        // Null when no download notification is posted, which the tests use to check it is gone
        // after each download.
        return shadowOf((NotificationManager) this.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
    }

    private static byte[] audio(int size) {
        byte[] body = new byte[size];
        for (int i = 0; i < size; ++i) {
            // The cast keeps the low 8 bits, so the bytes run 0 to 127 and then -128 to -1; a
            // shifted or reordered copy fails the comparison.
            body[i] = (byte) i;
        }
        return body;
    }

    private static AudioCacheMap holding(String uri, String path) {
        // One entry at path with its flag set; read back from a saved file, such an entry counts
        // as available.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath(uri, path);
        map.setFlag(uri, true);
        return map;
    }

    @Test
    public void startRestoresTheSavedCache() throws Exception {
        File file = new File(this.app.getFilesDir(), "song.mp3");
        Files.write(file.toPath(), CacheTest.audio(10));
        // Saved before START, so the service reads this file on starting and reports LOADED.
        AudioCacheSaver.write(this.app, "audio_cache", CacheTest.holding("http://h/song.mp3", file.getPath()));
        this.handle("START", "FILENAME", "audio_cache");
        assertEquals("[LOADED]", this.taken());
        assertTrue(this.service.isAvailable("http://h/song.mp3"));
        assertEquals(file.getPath(), this.service.getCachedPath("http://h/song.mp3"));
    }

    @Test
    public void downloadCachesTheFileThenDeleteRemovesIt() throws Exception {
        // 200,000 bytes span several of FileDownloader's 65,536-byte steps, so more than one
        // PROGRESS broadcast is expected.
        byte[] body = CacheTest.audio(200_000);
        String uri = this.server.serve("/music/song.mp3", 200, "audio/mpeg", body);
        List<Integer> progress = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.jalmelin.musicreggae.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records the notification's progress at each PROGRESS broadcast; the last value
                // must be the full 200,000.
                progress.add(CacheTest.this.notification().extras.getInt(Notification.EXTRA_PROGRESS));
            }
        }, filter);
        this.start();
        this.handle("DOWNLOAD", "FROM_URI", uri);
        assertEquals("[DOWNLOADED, SAVED]", this.taken());
        File file = new File(this.service.getCachedPath(uri));
        // The file is named after the last segment of the URL's path, inside the cache directory.
        assertEquals(new File(this.service.cacheMap.getDirectory(), "song.mp3"), file);
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertTrue(progress.size() > 1);
        assertEquals(200_000, (int) progress.get(progress.size() - 1));
        assertTrue(this.service.isAvailable(uri));
        // Reading the saved cache file anew must also find the URL, as the SAVED broadcast
        // announced.
        assertTrue(AudioCacheLoader.read(this.app, "audio_cache").isAvailable(uri));
        assertNull(this.notification());

        // A second request for a cached URL answers ALREADY_IN_CACHE, with no download and no
        // notification.
        this.handle("DOWNLOAD", "FROM_URI", uri);
        assertEquals("[ALREADY_IN_CACHE]", this.taken());
        assertNull(this.notification());

        this.handle("DELETE", "FROM_URI", uri);
        // Deletion finishes asynchronously, so the test waits for its broadcast.
        Start.await(() -> !this.broadcasts.isEmpty());
        assertEquals("[DELETED]", this.taken());
        assertFalse(file.exists());
        assertFalse(this.service.isAvailable(uri));
    }

    @Test
    public void failedDownloadsLeaveNoFileAndNoNotification() throws Exception {
        this.start();
        // page answers 200 with an HTML type and missing answers 404; each must end as ERROR with
        // the cache saved and no file left.
        String page = this.server.serve("/page.mp3", 200, "text/html; charset=utf-8", "<html/>".getBytes());
        String missing = this.server.serve("/missing.mp3", 404, "text/plain", "missing".getBytes());
        for (String uri : new String[]{page, missing}) {
            this.handle("DOWNLOAD", "FROM_URI", uri);
            assertEquals("[ERROR, SAVED]", this.taken());
            assertEquals(CacheItem.CacheStatus.ERROR, this.service.getCacheItem(uri).status);
            assertFalse(new File(this.service.getCachedPath(uri)).exists());
            assertNull(this.notification());
        }
        File existing = new File(this.service.cacheMap.getDirectory(), "existing.mp3");
        Files.write(existing.toPath(), CacheTest.audio(3));
        // A direct FileDownloader request onto an existing file without OVERWRITE broadcasts ERROR
        // and leaves the 3-byte file as it was.
        this.app.startService(new Intent(this.app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", page).putExtra(EXTRA + "TO_PATH", existing.getPath()));
        Start.run();
        assertEquals("[ERROR]", this.taken());
        assertEquals(3, existing.length());

        // A DOWNLOAD without FROM_URI, then one with no active network: neither broadcasts, caches
        // anything or reaches the server.
        this.handle("DOWNLOAD");
        shadowOf((ConnectivityManager) this.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String song = this.server.serve("/song.mp3", 200, "audio/mpeg", CacheTest.audio(10));
        this.handle("DOWNLOAD", "FROM_URI", song);
        assertEquals("[]", this.taken());
        assertFalse(this.service.isCached(song));
        assertNull(this.notification());
        assertEquals(0, this.server.hits.get("/song.mp3").get());
    }

    @Test
    public void aDownloadForAnotherCacheReachesThatCachesFile() throws Exception {
        String uri = this.server.serve("/other.mp3", 200, "audio/mpeg", CacheTest.audio(10));
        this.handle("START", "FILENAME", "audio_cache");
        String path = new File(this.app.getFilesDir(), "other.mp3").getPath();
        // FileDownloader sends the request's extras back with DOWNLOADED, so AUDIO_CACHE_FILENAME
        // lets that broadcast be applied to other_cache instead of the running cache.
        this.app.startService(new Intent(this.app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "TO_PATH", path).putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other_cache"));
        Start.run();
        AudioCacheMap other = AudioCacheLoader.read(this.app, "other_cache");
        assertTrue(other.isAvailable(uri));
        assertEquals(path, other.getPath(uri));
        assertFalse(this.service.isCached(uri));
        assertTrue(this.taken().contains("DOWNLOADED"));
    }

    @Test
    public void aLoadWithMergeAndDeleteMergesAndDeletesTheOldFile() throws Exception {
        File kept = new File(this.app.getFilesDir(), "kept.mp3");
        File twin = new File(this.app.getFilesDir(), "twin.mp3");
        Files.write(kept.toPath(), CacheTest.audio(10));
        Files.write(twin.toPath(), CacheTest.audio(10));
        AudioCacheSaver.write(this.app, "old_cache", CacheTest.holding("http://h/a.mp3", kept.getPath()));
        this.handle("START", "FILENAME", "audio_cache");
        // The running cache holds a.mp3 at twin plus a queued b.mp3, while old_cache holds a.mp3
        // at kept.
        this.service.cacheMap.setPath("http://h/a.mp3", twin.getPath());
        this.service.cacheMap.setFlag("http://h/a.mp3", true);
        this.service.setItemStatus("http://h/b.mp3", CacheItem.CacheStatus.QUEUED);
        this.broadcasts.clear();
        this.app.startService(new Intent(this.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old_cache").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        // The load deletes old_cache once merged, so waiting for the file to vanish waits for the
        // merge.
        Start.await(() -> !this.app.getFileStreamPath("old_cache").exists());
        assertEquals("[DELETED, LOADED]", this.taken());
        // The loaded path wins for a.mp3, the twin it replaced is deleted, and the queued b.mp3
        // survives the merge.
        assertEquals(kept.getPath(), this.service.getCachedPath("http://h/a.mp3"));
        assertFalse(twin.exists());
        assertTrue(this.service.isCached("http://h/b.mp3"));
    }

    @Test
    public void setItemChangesAStatus() {
        this.handle("START", "FILENAME", "audio_cache");
        this.handle("SET_ITEM", "FROM_URI", "http://h/a.mp3", "STATUS", "CANCELLED");
        assertEquals(CacheItem.CacheStatus.CANCELLED, this.service.getCacheItem("http://h/a.mp3").status);
    }

    @Test
    public void aLoadDuringASaveStartsAfterIt() {
        this.start();
        // Calls onStartCommand directly, so the save and the load arrive back to back.
        this.service.onStartCommand(new Intent(ACTION + "action.SAVE_CACHE"), 0, 1);
        this.service.onStartCommand(new Intent(ACTION + "action.LOAD_CACHE"), 0, 2);
        // Only one start is pending while the save runs; the load starts after it, giving SAVED
        // then LOADED.
        assertEquals(1, shadowOf(this.app).getAllStartedServices().size());
        Start.run();
        assertEquals("[SAVED, LOADED]", this.taken());
    }

    @Test
    public void aLoadOfAnotherCacheCanRunAgain() throws Exception {
        AudioCacheSaver.write(this.app, "other_cache", new AudioCacheMap(null));
        this.start();
        for (int i = 0; i < 2; ++i) {
            // The same load runs twice, and each round must start exactly one service, so a
            // finished load of that file does not stop the next one.
            this.service.onStartCommand(new Intent(ACTION + "action.LOAD_CACHE").putExtra(EXTRA + "FILENAME", "other_cache"), 0, 1);
            assertEquals(1, shadowOf(this.app).getAllStartedServices().size());
            Start.run();
        }
    }
}
