/*
 * Drives the playlist screen. On creation it registers for the playlist manager's local
 * broadcasts, asks that service to load the saved playlist, and starts and binds the audio cache
 * service. Each playlist broadcast either rebuilds the list or, when nothing was loaded, asks for
 * the bundled tracks to be added. A tap shows progress dialog 3 while a background fetcher reads
 * tags or stream metadata; a listener or posted Runnable then fills the trackInfo fields, builds
 * the message and swaps dialog 3 for dialog 2. trackInfoItem lets only one fetch run at a time,
 * and a long press sends download or delete requests to the cache service.
 */
package com.jalmelin.musicreggae;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's screen: the playlist, the info of a tapped track, and a long press on an audio track
 * to download it into the audio cache or delete its download.
 */
public class Audio558712
extends ListActivity {
    /**
     * Private file the playlist is loaded from and saved to. Both the load intent and the expand
     * intent get it, so they work on the same file.
     */
    static final String PLAYLIST_FILE = "playlist";
    /**
     * Name sent with the cache service's start action, under which that service keeps its entries.
     */
    static final String AUDIO_CACHE_FILE = "audio_cache";
    /**
     * Url of the Shoutcast stream whose metadata fetch last reported status -1 or -3. A later tap
     * on that same url skips the fetch and shows the plain info.
     */
    String lastCheckedUrl;
    /**
     * Whichever path finishes a tap fills these fields, and buildTrackInfoMessage joins them,
     * skipping empty ones.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment dialog 2 is shown until it is dismissed.
     */
    boolean showingTrackInfo;
    /**
     * onCreateDialog reads this only when it builds dialog 2, so it must be set before
     * showDialog(2).
     */
    private String trackInfoMessage = "";
    /**
     * The track whose info is being fetched. While it is non-null, further taps are ignored until
     * a result path clears it.
     */
    private AudioItem trackInfoItem;
    /**
     * The running fetch, which onDestroy cancels. It is cleared once its result is shown.
     */
    private AsyncTask<String, Void, ?> trackInfoTask;
    /**
     * Null until the cache service connects and again after it disconnects, so every use checks
     * for null first.
     */
    private AudioCacheApi audioCache;
    /**
     * Copy of the current playlist's tracks in list order, so a list position indexes the tapped
     * or long-pressed track.
     */
    private List<AudioItem> tracks = new ArrayList<>();
    /**
     * Posts the result Runnables to the main thread, where they run after the current click
     * handler has returned.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.jalmelin.musicreggae.Audio558712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intent.getAction())) {
                // With no playlist loaded, the bundled tracks are requested instead of drawing an
                // empty list.
                Audio558712.this.expandPlaylist();
            } else {
                // The loaded and expanded broadcasts both redraw from the current playlist.
                Audio558712.this.showPlaylist();
            }
        }
    };
    private final ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder must be a ServiceBinder whose service implements AudioCacheApi, otherwise
            // these casts throw.
            Audio558712.this.audioCache = (AudioCacheApi) ((ServiceBinder<?>) iBinder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Audio558712.this.audioCache = null;
        }
    };

    /**
     * Fills the track info fields for a Shoutcast track from its stream's metadata, then shows
     * dialog 2.
     */
    static void showShoutcastInfo(Audio558712 activity, AudioItem item, Metadata metadata) {
        // removeDialog dismisses the progress dialog and also drops it, so the next tap builds a
        // fresh one.
        activity.removeDialog(3);
        // Clearing the item lets taps through again.
        Audio558712.clearTrackInfoItem(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        // Only the stream fields that are present become lines. For example, a station and a genre
        // with no bitrate give two lines.
        StringBuilder shoutcast = new StringBuilder();
        activity.appendLine(shoutcast, R.string.shoutcast_station, metadata.stationName);
        activity.appendLine(shoutcast, R.string.shoutcast_genre, metadata.genre);
        activity.appendLine(shoutcast, R.string.shoutcast_bitrate, metadata.bitrate);
        activity.appendLine(shoutcast, R.string.shoutcast_now_playing, metadata.streamTitle);
        activity.trackInfoShoutcast = shoutcast.toString();
        activity.trackInfoDescription = item.description;
        Audio558712.buildTrackInfoMessage(activity);
        activity.showingTrackInfo = true;
        // The fetch has finished, so onDestroy has nothing to cancel.
        Audio558712.clearTrackInfoTask(activity);
        // Dialog 2 was removed when it was last dismissed, so onCreateDialog builds it again with
        // the new message.
        activity.showDialog(2);
    }

    /**
     * Format id 0 adds the value as it is. Title, stream text and description go in that way,
     * while artist, album and year go through their labelled formats.
     */
    static void buildTrackInfoMessage(Audio558712 activity) {
        StringBuilder message = new StringBuilder();
        activity.appendLine(message, 0, activity.trackInfoTitle);
        activity.appendLine(message, R.string.track_info_artist, activity.trackInfoArtist);
        activity.appendLine(message, R.string.track_info_album, activity.trackInfoAlbum);
        activity.appendLine(message, R.string.track_info_year, activity.trackInfoYear);
        activity.appendLine(message, 0, activity.trackInfoShoutcast);
        activity.appendLine(message, 0, activity.trackInfoDescription);
        activity.trackInfoMessage = message.toString();
    }

    static void clearTrackInfoItem(Audio558712 activity) {
        activity.trackInfoItem = null;
    }

    static void clearTrackInfoTask(Audio558712 activity) {
        activity.trackInfoTask = null;
    }

    /**
     * Appends a non-empty value on a line of its own, through the format string when one is given.
     */
    private void appendLine(StringBuilder text, int formatId, String value) {
        // A null or empty value adds nothing, not even a line break.
        if (value == null || value.length() == 0) {
            return;
        }
        // A newline is added only between lines, so the text never starts or ends with one.
        // Appending "A" and then "B" to an empty builder gives "A\nB".
        if (text.length() > 0) {
            text.append('\n');
        }
        // getString puts the value into the format's placeholder.
        text.append(formatId == 0 ? value : this.getString(formatId, value));
    }

    private void showPlaylist() {
        Playlist playlist = Audio558712_PlaylistManager.getCurrentPlaylist();
        // Nothing to show yet, so the list keeps its previous adapter.
        if (playlist == null) {
            return;
        }
        // Taps and long presses index this copy, which stays as it is until the next redraw.
        this.tracks = new ArrayList<>(playlist.tracks);
        ArrayList<String> titles = new ArrayList<>();
        for (AudioItem track : this.tracks) {
            titles.add(track.title);
        }
        // Titles are added in track order, so list position i shows tracks.get(i).
        this.setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    /**
     * Adds the bundled tracks to the playlist, or to a new empty one when there is none, and saves
     * it.
     */
    private void expandPlaylist() {
        // The expander needs a playlist to add to, so one built from the playlist file name and
        // the app name is set first.
        if (Audio558712_PlaylistManager.getCurrentPlaylist() == null) {
            Audio558712_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(PLAYLIST_FILE, this.getString(R.string.app_name)).toPlaylist());
        }
        // The extras name the resource arrays for files, titles, descriptions and types, the file
        // to save to, and a request to save once the tracks are added.
        Intent intent = new Intent("com.jalmelin.musicreggae.Audio558712.PlaylistManager.action.EXPAND", null, this, Audio558712_PlaylistManager.class);
        intent.putExtra("com.jalmelin.musicreggae.PlaylistManager.extra.FILES_RES_ID", R.array.track_files);
        intent.putExtra("com.jalmelin.musicreggae.PlaylistManager.extra.TITLES_RES_ID", R.array.track_titles);
        intent.putExtra("com.jalmelin.musicreggae.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.track_descriptions);
        intent.putExtra("com.jalmelin.musicreggae.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.track_types);
        intent.putExtra("com.jalmelin.musicreggae.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.jalmelin.musicreggae.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.main);
        // After this, a long press on the list opens the menu built in onCreateContextMenu.
        this.registerForContextMenu(this.getListView());
        IntentFilter intentFilter = new IntentFilter("com.jalmelin.musicreggae.Audio558712.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intentFilter.addAction("com.jalmelin.musicreggae.Audio558712.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intentFilter.addAction("com.jalmelin.musicreggae.Audio558712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        // A filter matches a broadcast only if it lists every category the broadcast carries. The
        // cache services add the default category to theirs.
        intentFilter.addCategory("android.intent.category.DEFAULT");
        // The receiver is registered before the load is started, so a quick result broadcast is
        // not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.playlistReceiver, intentFilter);
        this.startService(Audio558712_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        // The cache service is started as well as bound, so the unbind in onDestroy does not by
        // itself end a started service.
        Intent intent = new Intent("com.jalmelin.musicreggae.AudioCache.action.START", null, this, AudioCacheService.class);
        intent.putExtra("com.jalmelin.musicreggae.extra.FILENAME", AUDIO_CACHE_FILE);
        this.startService(intent);
        // audioCache stays null until onServiceConnected runs, so a tap made before then reads the
        // track's own file.
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Unregistered first, so no playlist broadcast reaches the activity while it is being torn
        // down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.playlistReceiver);
        this.unbindService(this.cacheConnection);
        if (this.trackInfoTask != null) {
            // cancel(true) also interrupts a fetch that is still running.
            this.trackInfoTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows the track info, and dialog 3 is the indeterminate progress shown while
        // that info is fetched.
        switch (id) {
            case 2: {
                // The message is fixed when the dialog is created, which is why the dismiss
                // listener removes the dialog.
                AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(this.trackInfoMessage).setPositiveButton(android.R.string.ok, null).create();
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        Audio558712.this.showingTrackInfo = false;
                        // The next track's message needs a new dialog.
                        Audio558712.this.removeDialog(2);
                    }
                });
                return alertDialog;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Shows the tapped track's info. One track's info is fetched at a time.
     */
    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        // A fetch is still running, so this tap is ignored.
        if (this.trackInfoItem != null) {
            return;
        }
        AudioItem item = this.tracks.get(position);
        // The progress dialog shows at once, before the path for this track is chosen.
        this.showDialog(3);
        if (item.file == null || item.file.length() == 0) {
            // A track with no file cannot be read. The toast is posted to run after this handler
            // returns, and trackInfoItem stays null so taps keep working.
            this.handler.post(new ShowUnableToGetTrackInfo(this));
            return;
        }
        // Set only on the paths that will show dialog 2, so taps stay blocked until that happens.
        this.trackInfoItem = item;
        if ("shoutcast".equals(item.type)) {
            // A stream whose last fetch reported -1 or -3 is not fetched again; its plain info is
            // shown instead.
            if (item.file.equals(this.lastCheckedUrl)) {
                this.handler.post(new ShowPlainTrackInfo(this, item));
            } else {
                this.trackInfoTask = new MetadataFetcher(new MetadataListener(this, item)).execute(item.file);
            }
            return;
        }
        // When the cache reports the file available, tags are read from its cached path; otherwise
        // they are read from item.file.
        String source = item.file;
        if (this.audioCache != null && this.audioCache.isAvailable(item.file)) {
            source = this.audioCache.getCachedPath(item.file);
        }
        this.trackInfoTask = new TrackInfoFetcher(new TrackInfoListener(this, item)).execute(source);
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        // The menu info's position indexes tracks, matching the list order set in showPlaylist.
        AudioItem item = this.tracks.get(((AdapterView.AdapterContextMenuInfo) contextMenuInfo).position);
        // Only audio tracks with a file get the two items. Ids 1 and 2 are what
        // onContextItemSelected tells apart.
        if ("audio".equals(item.type) && item.file != null && item.file.length() > 0) {
            contextMenu.add(0, 1, 0, R.string.download);
            contextMenu.add(0, 2, 0, R.string.delete_download);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem item = this.tracks.get(((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position);
        // Item id 1 asks for a download, and any other id (here only 2) asks for a delete. The
        // track's file is sent as the uri.
        Intent intent = new Intent(menuItem.getItemId() == 1 ? "com.jalmelin.musicreggae.AudioCache.action.DOWNLOAD" : "com.jalmelin.musicreggae.AudioCache.action.DELETE", null, this, AudioCacheService.class);
        intent.putExtra("com.jalmelin.musicreggae.extra.FROM_URI", item.file);
        this.startService(intent);
        // Returning true marks the selection as handled.
        return true;
    }

    /**
     * Shows a Shoutcast track's info from its stream's metadata, and records its url when the
     * request failed or the stream has no metadata block.
     */
    static final class MetadataListener
    implements MetadataFetcher.Listener {
        final Audio558712 activity;
        final AudioItem item;

        MetadataListener(Audio558712 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onMetadata(Metadata metadata) {
            // The stream's metadata arrived, so the dialog is built from it.
            Audio558712.showShoutcastInfo(this.activity, this.item, metadata);
        }

        @Override
        public final void onStatus(String url, int status) {
            // Only statuses -1 and -3 record the url; any other status leaves lastCheckedUrl
            // unchanged.
            switch (status) {
                case -1:
                case -3: {
                    this.activity.lastCheckedUrl = url;
                }
            }
        }
    }

    /**
     * Shows an audio track's info with the tags read from it, if any.
     */
    static final class TrackInfoListener
    implements TrackInfoCallback {
        final Audio558712 activity;
        final AudioItem item;

        TrackInfoListener(Audio558712 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Same order as showShoutcastInfo: drop the progress dialog and clear the item, then
            // fill the fields and show dialog 2.
            this.activity.removeDialog(3);
            Audio558712.clearTrackInfoItem(this.activity);
            this.activity.trackInfoTitle = this.item.title;
            // With null info, the dialog still shows the title and description, and the empty tag
            // lines are left out.
            if (trackInfo != null) {
                this.activity.trackInfoArtist = trackInfo.artist;
                this.activity.trackInfoAlbum = trackInfo.album;
                this.activity.trackInfoYear = trackInfo.year;
            } else {
                this.activity.trackInfoArtist = "";
                this.activity.trackInfoAlbum = "";
                this.activity.trackInfoYear = "";
            }
            // Cleared so stream lines from an earlier Shoutcast tap do not carry over.
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            Audio558712.buildTrackInfoMessage(this.activity);
            this.activity.showingTrackInfo = true;
            Audio558712.clearTrackInfoTask(this.activity);
            this.activity.showDialog(2);
        }
    }

    /**
     * Shows a track's info without tags or stream metadata.
     */
    static final class ShowPlainTrackInfo
    implements Runnable {
        final Audio558712 activity;
        final AudioItem item;

        ShowPlainTrackInfo(Audio558712 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // Runs for a stream whose url is in lastCheckedUrl, so only the title and description
            // remain.
            this.activity.removeDialog(3);
            Audio558712.clearTrackInfoItem(this.activity);
            Audio558712.clearTrackInfoTask(this.activity);
            this.activity.trackInfoTitle = this.item.title;
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            Audio558712.buildTrackInfoMessage(this.activity);
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * Tells the user that a track without a file has no info.
     */
    static final class ShowUnableToGetTrackInfo
    implements Runnable {
        final Audio558712 activity;

        ShowUnableToGetTrackInfo(Audio558712 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Dialog 3 is removed before the toast.
            this.activity.removeDialog(3);
            // trackInfoItem was never set on this path, so there is nothing to clear.
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
