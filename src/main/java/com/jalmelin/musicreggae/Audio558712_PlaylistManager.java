/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread.
 * Each request writes a status to private SharedPreferences, so other components can query
 * progress through the static readers without binding to the service. A loaded or expanded
 * playlist is kept in a static field, which later EXPAND and SAVE requests read. Outcomes go out
 * as local broadcasts that carry the file name, the playlist id or the status. A CANCEL intent is
 * caught in onStartCommand on the main thread, where it flags the running loader and expander.
 */
package com.jalmelin.musicreggae;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio558712_PlaylistManager
extends IntentService {
    /**
     * Set in onCreate, which runs before any intent is handled, so every broadcast path can rely
     * on it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist outlives this service instance between requests. Load and expand set
     * it, and expand and save read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread. Nothing resets it, so later intents handled by the same instance also
     * take the cancelled paths.
     */
    private volatile boolean cancelled;
    /**
     * Volatile for the same cross-thread reason: onStartCommand and onDestroy cancel these objects
     * while the worker uses them.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio558712_PlaylistManager() {
        super("Audio558712_PlaylistManager");
    }

    /**
     * Builds a LOAD request for an explicit component, so only this service receives it.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.jalmelin.musicreggae.Audio558712.PlaylistManager.action.LOAD", null, context, Audio558712_PlaylistManager.class);
        intent.putExtra("com.jalmelin.musicreggae.PlaylistManager.extra.FILENAME", fileName);
        // A max age of 0 turns off the staleness check. When the extra is absent, onHandleIntent
        // uses one day.
        intent.putExtra("com.jalmelin.musicreggae.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the read finished, was not cancelled and passed the age
     * check. In every other case it returns null. Stale, missing and unreadable files set a
     * matching status, while a cancelled or failed read leaves the status the caller set. Only a
     * successful load notifies AudioService.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            PlaylistStatus errorStatus;
            try {
                // The time is taken before reading, so time spent reading does not count toward
                // the age.
                long now = System.currentTimeMillis();
                this.loader.read(this, fileName);
                if (!this.loader.isCancelled() && this.loader.state != Playlist.PlaylistLoader.LoadState.FAILED) {
                    // For example, a timestamp of 1000 and a now of 5000 give an age of 4000,
                    // which is stale when maxAgeMillis is 3000. A future timestamp gives a
                    // negative age.
                    long age = now - this.loader.timestamp;
                    // A positive maximum age rejects playlists that are too old or dated in the future
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = new Playlist(this.loader, this, (byte) 0);
                    this.setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                return playlist;
            }
            catch (FileNotFoundException fileNotFoundException) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException iOException) {
                iOException.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            this.setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Reads the same preferences file and key that setStatus writes. The stored enum name is
     * turned back into a constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.jalmelin.musicreggae.Audio558712.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return PlaylistStatus.UNKNOWN;
    }

    public static String getActionPrefix() {
        return "com.jalmelin.musicreggae.Audio558712.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null name or an empty name skips the write and ends at ERROR_SAVING with
     * an error broadcast. Writing goes through a loader built around the playlist.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                Playlist.PlaylistLoader saver = this.loader;
                saver.state = Playlist.PlaylistLoader.LoadState.SAVING;
                DataOutputStream dataOutputStream = null;
                try {
                    // MODE_PRIVATE replaces any existing file of that name.
                    dataOutputStream = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(fileName, Context.MODE_PRIVATE)));
                    saver.write(dataOutputStream);
                    saver.state = Playlist.PlaylistLoader.LoadState.DONE;
                }
                catch (IOException iOException) {
                    // The exception is rethrown so the outer catch prints it and the code falls
                    // through to the error status and broadcast.
                    saver.state = Playlist.PlaylistLoader.LoadState.FAILED;
                    throw iOException;
                }
                finally {
                    if (dataOutputStream != null) {
                        try {
                            dataOutputStream.flush();
                        }
                        finally {
                            dataOutputStream.close();
                        }
                    }
                }
                // SAVED is set and broadcast only after the stream has been flushed and closed
                // without an exception.
                this.setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.jalmelin.musicreggae.Audio558712.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.jalmelin.musicreggae.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException iOException) {
                iOException.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }

    /**
     * The in-memory field and the persisted copy are updated together. commit writes
     * synchronously, so the static readers see the new value at once.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.jalmelin.musicreggae.Audio558712.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * EXPANDING counts here and in isLoading, because an expand can end in a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio558712_PlaylistManager.readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio558712_PlaylistManager.readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio558712_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * The broadcast includes the current status name, so receivers can tell which step failed.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.jalmelin.musicreggae.Audio558712.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.jalmelin.musicreggae.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.jalmelin.musicreggae.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.jalmelin.musicreggae.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is marked cancelled, but a loader in use while the status is SAVING is
        // left alone.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.state == Playlist.PlaylistLoader.LoadState.LOADING || this.loader.state == Playlist.PlaylistLoader.LoadState.SAVING)) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.state == Playlist.PlaylistExpander.ExpandState.PENDING || this.expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can deliver a null intent when the service is restarted, and it is
        // ignored.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.jalmelin.musicreggae.Audio558712.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.jalmelin.musicreggae.PlaylistManager.extra.FILENAME");
            // When the extra is absent, the maximum age is one day.
            long maxAgeMillis = intent.getLongExtra("com.jalmelin.musicreggae.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (fileName == null || "".equals(fileName)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(fileName, null);
                return;
            }
            Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
            // Catches cancellations flagged by onStartCommand during the load. These take priority
            // over any loaded result.
            if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(fileName, null);
                return;
            }
            if (playlist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.jalmelin.musicreggae.Audio558712.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                // The static field is set before the broadcast, so receivers that call
                // getCurrentPlaylist see the new playlist.
                Audio558712_PlaylistManager.currentPlaylist = playlist;
                loadedIntent.putExtra("com.jalmelin.musicreggae.PlaylistManager.extra.FILENAME", fileName);
                loadedIntent.putExtra("com.jalmelin.musicreggae.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcastManager.sendBroadcast(loadedIntent);
                return;
            }
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.jalmelin.musicreggae.Audio558712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            // The status tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or
            // LOADING when the read was cut short without a cancel being detected.
            notLoadedIntent.putExtra("com.jalmelin.musicreggae.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.jalmelin.musicreggae.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
            return;
        }
        if ("com.jalmelin.musicreggae.Audio558712.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist current = Audio558712_PlaylistManager.currentPlaylist;
            if (current == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            String playlistId = current.id;
            boolean saveAfterExpanding = false;
            // The four extras are ids of string-array resources that supply the data for the
            // expansion.
            int filesResId = intent.getIntExtra("com.jalmelin.musicreggae.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.jalmelin.musicreggae.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.jalmelin.musicreggae.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.jalmelin.musicreggae.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String fileName = intent.getStringExtra("com.jalmelin.musicreggae.PlaylistManager.extra.FILENAME");
            // The request asks for a save only when the flag is set and the name is not empty. A
            // null name still passes this check, and savePlaylist then rejects it.
            if (!"".equals(fileName) && intent.getBooleanExtra("com.jalmelin.musicreggae.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                saveAfterExpanding = true;
            }
            Playlist expanded;
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, current.id);
                return;
            } else if (current != null) {
                Resources resources = this.getResources();
                if (resources != null) {
                    this.expander = new Playlist.PlaylistExpander(current.id, current.name);
                    if (this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The expander starts from the current playlist's tracks, position,
                        // shuffle and repeat settings, so the expanded playlist keeps them.
                        this.expander.tracks = current.tracks;
                        this.expander.position = current.position;
                        this.expander.shuffle = current.shuffle;
                        this.expander.repeat = current.repeat;
                        expanded = this.expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                    } else {
                        expanded = null;
                    }
                } else {
                    expanded = null;
                }
            } else {
                expanded = null;
            }
            // Cancellation is checked after the expansion returns, and a cancelled result is
            // thrown away rather than published.
            if (this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
            if (expanded != null) {
                this.setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told first. The static playlist is then replaced before the
                // broadcast goes out.
                AudioService.onPlaylistExpanded(expanded);
                if (expanded != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.jalmelin.musicreggae.Audio558712.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                    Audio558712_PlaylistManager.currentPlaylist = expanded;
                    expandedIntent.putExtra("com.jalmelin.musicreggae.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    this.broadcastManager.sendBroadcast(expandedIntent);
                }
                // The save runs within the same request, so the status moves from EXPANDED to
                // SAVING and then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    this.savePlaylist(expanded, fileName);
                    return;
                }
            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
            }
            return;
        }
        if ("com.jalmelin.musicreggae.Audio558712.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(Audio558712_PlaylistManager.currentPlaylist, intent.getStringExtra("com.jalmelin.musicreggae.PlaylistManager.extra.FILENAME"));
            return;
        }
        // Cancellation is handled in onStartCommand
        if ("com.jalmelin.musicreggae.Audio558712.PlaylistManager.action.CANCEL".equals(action)) return;
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches work already
     * running on the worker thread. super still queues the CANCEL intent, and onHandleIntent does
     * nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.jalmelin.musicreggae.Audio558712.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
