/*
 * Keeps an audio download cache for one named cache file at a time. cacheMap holds the entries of
 * the cache named currentFileName, and a static registry lets any map be looked up by its file
 * name. Requests arrive through onStartCommand or the AudioCacheApi methods, which hand the work
 * to the FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services and
 * return without waiting. Their results come back as local broadcasts to four inner receivers,
 * which update the map, release foreground slots and rebroadcast AudioCache.broadcast.* events to
 * clients. Downloads are counted in activeDownloadCount and tracked in downloadingUris, so the
 * service stays in the foreground until the last one ends and then saves the map if it changed.
 */
package com.jalmelin.musicreggae;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public
class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Handles the downloader's reports, one uri per report. A report is acted on when its
     * AUDIO_CACHE_FILENAME names the current cache or the uri already has an entry in the current
     * map. A DOWNLOADED report for another cache is also passed to AudioCacheUpdater so that
     * cache's file can record it.
     */
    public
    class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public
        void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction( );

            String cacheName = intent.getStringExtra(
                "com.jalmelin.musicreggae.extra.AUDIO_CACHE_FILENAME" );
            // True when the download was requested for the cache that is current now. download()
            // stamps each request with currentFileName, so switching cache between the request and
            // the report makes this false.
            boolean forCurrentCache =
                ( cacheName != null && cacheName.equals( currentFileName ) );

            if( "com.jalmelin.musicreggae.FileDownloader.broadcast.DOWNLOADING".equals( action ) ) {
                final String uri = intent.getStringExtra(
                    "com.jalmelin.musicreggae.extra.FROM_URI" );

                if( uri != null && uri.length( ) > 0 &&
                    ( forCurrentCache ||
                      cacheMap.isCached( uri ) ) ) {
                    final String path = intent.getStringExtra(
                        "com.jalmelin.musicreggae.extra.TO_PATH" );

                    cacheMap.setStatus(
                         uri,
                         CacheItem.CacheStatus.DOWNLOADING );

                    // trackDownload adds to a set, so a uri already tracked by download() is held
                    // only once.
                    trackDownload( uri );

                    broadcastDownloading( uri, path );
                }
            }

            if( "com.jalmelin.musicreggae.FileDownloader.broadcast.DOWNLOADED".equals( action ) ) {
                final String uri = intent.getStringExtra(
                    "com.jalmelin.musicreggae.extra.FROM_URI" );

                if( uri != null && uri.length( ) > 0 ) {
                    if( forCurrentCache ||
                        cacheMap.isCached( uri ) ) {
                        final String path = intent.getStringExtra(
                            "com.jalmelin.musicreggae.extra.TO_PATH" );

                        // Flag true and status DOWNLOADED mark the file as present. The status
                        // change also fires mapItemListener, which makes a save due.
                        cacheMap.setFlag( uri, true );
                        cacheMap.setStatus(
                            uri,
                            CacheItem.CacheStatus.DOWNLOADED );

                        // The autoplay PendingIntent is taken from this report's extras. If its
                        // sender has cancelled it, send throws and that exception is dropped.
                        if( intent.getBooleanExtra(
		                "com.jalmelin.musicreggae.extra.AUTOPLAY", DEF_AUTOPLAY ) ) {
				PendingIntent autoplay = intent
					.getParcelableExtra(
						"com.jalmelin.musicreggae.extra.AUTOPLAY_INTENT" );
				if( autoplay != null ) {
					try {
						autoplay.send( );
					}
					catch( PendingIntent.CanceledException ex ) {}
				}
			}

                        // Must be read before the uri is removed from downloadingUris below, or it
                        // would always be false for tracked uris. Reports for the current cache
                        // count as pending even when the uri is not tracked.
                        boolean isPending =
                            ( forCurrentCache || isPending( uri ) );

                        if( downloadingUris != null ) {
                            downloadingUris.remove( uri );

                            // An empty set is replaced by null; trackDownload and isPending both
                            // accept null.
                            if( downloadingUris.isEmpty( ) ) downloadingUris = null;
                        }

                        broadcastDownloaded( uri, path );

                        // Only a download that held a foreground slot gives one back. The count is
                        // clamped at zero so stray reports cannot drive it negative. Reaching zero
                        // saves the map if it changed and removes the notification.
                        if( isPending ) {
                            if( --activeDownloadCount <= 0 ) {
                                activeDownloadCount = 0;

                                saveIfChanged( );

                                stopForeground( true );
                            }
                        }
                    }

                    // Reports for another cache go on to AudioCacheUpdater. Example: a download
                    // asked for while cache A was current finishes after a switch to B, and B has
                    // no entry for the uri. The block above is skipped and the uri stays in
                    // downloadingUris, so the slot is released when the updater reports SAVED for
                    // that key.
                    if( !forCurrentCache ) {
                        String path = intent.getStringExtra(
                            "com.jalmelin.musicreggae.extra.TO_PATH" );
                        forwardToUpdater( cacheName, uri, path, intent );
                    }
                }

            }
            else if( "com.jalmelin.musicreggae.FileDownloader.broadcast.PROGRESS".equals( action ) ) {
                String uri = intent.getStringExtra(
                    "com.jalmelin.musicreggae.extra.FROM_URI" );

                if( uri != null && uri.length( ) > 0 &&
                    ( forCurrentCache ||
                      cacheMap.isCached( uri ) ) ) {
                    long ptotal = intent.getLongExtra(
                        "com.jalmelin.musicreggae.extra.PROGRESS_BYTES", 0 );
                    long total = intent.getLongExtra(
                        "com.jalmelin.musicreggae.extra.TOTAL_BYTES", 0 );
                    String path = intent.getStringExtra(
                        "com.jalmelin.musicreggae.extra.TO_PATH" );

                    String fileName = "";
                    if( path != null ) {
                        fileName = fileNameOf( path );
                    }
                    
                    // The shared builder keeps its title and flags; only the text and the bar
                    // change. Example: path "cache/track.mp3" with 512 of 2048 bytes shows
                    // "track.mp3" and a bar a quarter full. Reposting under the download
                    // notification id replaces the notification shown by startForeground.
                    Notification notify = buildNotification( )
                        .setContentText( fileName )
                        .setProgress( (int) total, (int) ptotal, false )
                        .build( );

                    notificationManager.notify(
                        R.id.audio_download_notification, notify );
                }

            }
            else if( "com.jalmelin.musicreggae.FileDownloader.broadcast.CANCELLED".equals( action ) ) {
                String uri = intent.getStringExtra(
                    "com.jalmelin.musicreggae.extra.FROM_URI" );

                if( uri != null && uri.length( ) > 0 &&
                    ( forCurrentCache ||
                      cacheMap.isCached( uri ) ) ) {
                    // A cancelled download gives back its slot the same way a finished one does,
                    // but sends no DOWNLOADED broadcast.
                    cacheMap.setStatus(
                        uri,
                        CacheItem.CacheStatus.CANCELLED );

                    if( forCurrentCache || isPending( uri ) ) {
                        if( downloadingUris != null ) {
                            downloadingUris.remove( uri );

                            if( downloadingUris.isEmpty( ) ) downloadingUris = null;
                        }

                        if( --activeDownloadCount <= 0 ) {
                            activeDownloadCount = 0;

                            saveIfChanged( );

                            stopForeground( true );
                        }
                    }
                }

            }
            else if( "com.jalmelin.musicreggae.FileDownloader.broadcast.ERROR".equals( action ) ) {
                String uri = intent.getStringExtra(
                    "com.jalmelin.musicreggae.extra.FROM_URI" );

                if( uri != null && uri.length( ) > 0 &&
                    ( forCurrentCache ||
                      cacheMap.isCached( uri ) ) ) {
                    // A failed download is marked ERROR and reported to clients before its slot is
                    // released the same way as a cancelled one.
                    cacheMap.setStatus(
                        uri,
                        CacheItem.CacheStatus.ERROR );

                    String error = intent.getStringExtra(
                        "com.jalmelin.musicreggae.extra.ERROR_MESSAGE" );

                    // A non-empty message is sent in the FILE extra; otherwise FILE is sent empty.
                    if( error != null && error.length( ) > 0 ) {
                        broadcastError( error );
                    }
                    else {
                        broadcastError( );
                    }

                    if( forCurrentCache || isPending( uri ) ) {
                        if( downloadingUris != null ) {
                            downloadingUris.remove( uri );

                            if( downloadingUris.isEmpty( ) ) downloadingUris = null;
                        }

                        if( --activeDownloadCount <= 0 ) {
                            activeDownloadCount = 0;

                            saveIfChanged( );

                            stopForeground( true );
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on the result for savingFileName, the single save tracked at a time. Every outcome
     * clears it and starts any load queued behind it. Only SAVED moves lastSaveTime, so after
     * CANCELLED or ERROR isSaveDue stays true and the next saveIfChanged tries again.
     */
    public
    class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public
        void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction( );

            if( "com.jalmelin.musicreggae.AudioCacheSaver.broadcast.SAVED".equals( action ) ) {
                String cacheName = intent.getStringExtra(
                    "com.jalmelin.musicreggae.extra.FILENAME" );

                if( cacheName != null &&
                    cacheName.equals( savingFileName ) ) {
                    // The save covers the changes made before it started, so later ones stay
                    // due.
                    lastSaveTime = saveStartTime;

                    broadcastSaved( cacheName );

                    savingFileName = "";

                    if( queuedFileName != null && queuedFileName.length( ) > 0 ) {
                        startLoader( queuedFileName );

                        // startLoader already clears queuedFileName when the names match. This
                        // line also clears a queued name that startLoader refused because that
                        // name was already loading.
                        queuedFileName = "";
                    }
                }

            }
            else if( "com.jalmelin.musicreggae.AudioCacheSaver.broadcast.CANCELLED".equals( action ) ) {
                String cacheName = intent.getStringExtra(
                    "com.jalmelin.musicreggae.extra.FILENAME" );

                if( cacheName != null &&
                    cacheName.equals( savingFileName ) ) {
                    broadcastCancelled( cacheName );

                    savingFileName = "";

                    if( queuedFileName != null && queuedFileName.length( ) > 0 ) {
                        startLoader( queuedFileName );

                        queuedFileName = "";
                    }
                }

            }
            else if( "com.jalmelin.musicreggae.AudioCacheSaver.broadcast.ERROR".equals( action ) ) {
                String cacheName = intent.getStringExtra(
                    "com.jalmelin.musicreggae.extra.FILENAME" );

                if( cacheName != null &&
                    cacheName.equals( savingFileName ) ) {
                    broadcastError( );

                    savingFileName = "";

                    if( queuedFileName != null && queuedFileName.length( ) > 0 ) {
                        startLoader( queuedFileName );

                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's results. A MERGE_AND_DELETE result folds the loaded file into the
     * current cache and removes the file. A plain result applies only to the current cache name,
     * and the other results are matched against loadingFileName.
     */
    public
    class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public
        void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction( );

            if( "com.jalmelin.musicreggae.AudioCacheLoader.broadcast.LOADED".equals( action ) ) {
                String cacheName = intent.getStringExtra(
                    "com.jalmelin.musicreggae.extra.FILENAME" );

                if( cacheName != null &&
                    cacheName.length( ) > 0 ) {
                    if( intent.getBooleanExtra(
                            "com.jalmelin.musicreggae.extra.MERGE_AND_DELETE", false ) ) {
                        //
                        // Merge the loaded cache with the current one, and
                        // delete the loaded cache's file.
                        //
                        if( mergeAndDelete( cacheName ) ) {
                            // Moving lastUsedTime makes isSaveDue true, so the merged map is
                            // written by the next saveIfChanged.
                            lastUsedTime = System.currentTimeMillis( );

                            broadcastLoaded( cacheName );
                        }

                    }
                    else {
                        // A plain load is applied only if its file is still the current cache. A
                        // load for a name the user has since moved away from is dropped, and only
                        // frees its load slot.
                        if( cacheName.equals( currentFileName ) ) {
                            // switchCache runs while loadingFileName still equals cacheName. If no
                            // map is registered under the name, its startLoader call is skipped
                            // rather than starting the same load again, and loadingFileName is
                            // cleared only afterwards. The true argument merges the entries of the
                            // map used so far into the loaded one when one is registered.
                            switchCache( cacheName, true );

                            if( cacheName.equals( queuedFileName ) ) queuedFileName = "";

                            lastUsedTime = System.currentTimeMillis( );

                            broadcastLoaded( cacheName );

                            loadingFileName = "";
                        }
                        else if( cacheName.equals( loadingFileName ) ) {
                            loadingFileName = "";
                        }
                    }
                }

            }
            else if( "com.jalmelin.musicreggae.AudioCacheLoader.broadcast.CANCELLED".equals( action ) ) {
                String cacheName = intent.getStringExtra(
                    "com.jalmelin.musicreggae.extra.FILENAME" );

                if( cacheName != null &&
                    cacheName.equals( loadingFileName ) ) {
                    broadcastCancelled( cacheName );

                    loadingFileName = "";
                }

            }
            else if( "com.jalmelin.musicreggae.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action ) ) {
                String cacheName = intent.getStringExtra(
                    "com.jalmelin.musicreggae.extra.FILENAME" );

                if( intent.getBooleanExtra(
                        "com.jalmelin.musicreggae.extra.MERGE_AND_DELETE", false ) ) {
                    // A missing file for a merge is recorded under its name in shared preferences,
                    // under the same key that wasNotFound reads.
                    markNotFound( AudioCacheService.this, cacheName );

                } else if( cacheName != null &&
                           cacheName.equals( loadingFileName ) ) {
                    // Only the tracked load reports an error and frees its slot; results for other
                    // names are ignored.
                    broadcastError( );

                    loadingFileName = "";
                }

            }
            else if( "com.jalmelin.musicreggae.AudioCacheLoader.broadcast.ERROR".equals( action ) ) {
                String cacheName = intent.getStringExtra(
                    "com.jalmelin.musicreggae.extra.FILENAME" );

                if( intent.getBooleanExtra(
                        "com.jalmelin.musicreggae.extra.MERGE_AND_DELETE", false ) ) {

                } else if( cacheName != null &&
                           cacheName.equals( loadingFileName ) ) {
                    broadcastError( );

                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater's results, keyed by uri in the KEY extra. A result releases a
     * foreground slot only while the key is still in downloadingUris, for example when
     * FileDownloaderReceiver forwarded a report it did not handle itself.
     */
    public
    class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public
        void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction( );

            if( "com.jalmelin.musicreggae.AudioCacheUpdater.broadcast.SAVED".equals( action ) ) {
                String key = intent.getStringExtra( "com.jalmelin.musicreggae.extra.KEY" );

                if( key != null && key.length( ) > 0 ) {
                    final String path = intent.getStringExtra(
                        "com.jalmelin.musicreggae.extra.PATH" );

                    if( intent.getBooleanExtra(
                            "com.jalmelin.musicreggae.extra.AUTOPLAY", DEF_AUTOPLAY ) ) {

                        PendingIntent autoplay = intent
                            .getParcelableExtra(
                                "com.jalmelin.musicreggae.extra.AUTOPLAY_INTENT" );
                        if( autoplay != null ) {
                            try {
                                autoplay.send( );
                            }
                            catch( PendingIntent.CanceledException ex ) {}
                        }
                    }

                    if( isPending( key ) ) {
                        if( downloadingUris != null ) {
                            downloadingUris.remove( key );

                            if( downloadingUris.isEmpty( ) ) {
                                downloadingUris = null;
                            }
                        }

                        broadcastDownloaded( key, path );

                        if( --activeDownloadCount <= 0 ) {
                            activeDownloadCount = 0;

                            saveIfChanged( );

                            stopForeground( true );
                        }

                    }
                    else {
                        // An untracked key still announces the download, so clients learn the
                        // file's path.
                        broadcastDownloaded( key, path );
                    }
                }

            }
            else if( "com.jalmelin.musicreggae.AudioCacheUpdater.broadcast.CANCELLED".equals( action ) ) {
                String key = intent.getStringExtra( "com.jalmelin.musicreggae.extra.KEY" );

                if( key != null && key.length( ) > 0 && isPending( key ) ) {
                    if( downloadingUris != null ) {
                        downloadingUris.remove( key );

                        if( downloadingUris.isEmpty( ) ) {
                            downloadingUris = null;
                        }
                    }

                    if( --activeDownloadCount <= 0 ) {
                        activeDownloadCount = 0;

                        saveIfChanged( );

                        stopForeground( true );
                    }
                }

            }
            else if( "com.jalmelin.musicreggae.AudioCacheUpdater.broadcast.ERROR".equals( action ) ) {
                String key = intent.getStringExtra( "com.jalmelin.musicreggae.extra.KEY" );

                if( key != null && key.length( ) > 0 && isPending( key ) ) {
                    if( downloadingUris != null ) {
                        downloadingUris.remove( key );

                        if( downloadingUris.isEmpty( ) ) {
                            downloadingUris = null;
                        }
                    }

                    if( --activeDownloadCount <= 0 ) {
                        activeDownloadCount = 0;

                        saveIfChanged( );

                        stopForeground( true );
                    }
                }
            }
        }
    }

    /**
     * Default used when a report has no AUTOPLAY extra.
     */
    private static final boolean DEF_AUTOPLAY = false;

    /**
     * Name of the private SharedPreferences file that holds the not-found flags.
     */
    private static final String SHARED_PREFERENCES = "AudioCacheService";

    /**
     * Key prefix: the flag for name n is stored under "notfound_" followed by n.
     */
    private static final String SHARED_PREF_NOT_FOUND = "notfound_";


    /**
     * Maps keyed by cache file name, so a map can be reached by name alone; startSaver registers a
     * map and sends only its name. The registry is created on first registration.
     * ConcurrentHashMap rejects null keys and values, which the guards in registerMap keep out.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * A null map removes the entry and an empty name is ignored. Registering again under the same
     * name replaces the earlier map.
     */
    public static
    void registerMap( String fileName, AudioCacheMap map )
    {
        if( fileName == null || fileName.length( ) == 0 ) return;

        if( cacheRegistry == null ) {
            cacheRegistry = new ConcurrentHashMap<>( );
        }
        if( cacheRegistry == null ) return;

        if( map != null ) {
            cacheRegistry.put( fileName, map );
        }
        else {
            cacheRegistry.remove( fileName );
        }
    }

    /**
     * Null for an empty name, before any registration, or when nothing is registered under the
     * name.
     */
    public static
    AudioCacheMap getMap( String fileName )
    {
        if( fileName == null || fileName.length( ) == 0 ) return null;

        if( cacheRegistry == null ) return null;

        return cacheRegistry.get( fileName );
    }


    /**
     * Reads the flag that markNotFound writes. An empty uri answers false without reading
     * preferences; the argument must not be null.
     */
    static
    boolean wasNotFound( Context context, String uri )
    {
        if( uri.length( ) <= 0 ) return false;

        boolean flagNotFound = false;

        SharedPreferences sharedPrefs = context.getSharedPreferences(
            SHARED_PREFERENCES, Context.MODE_PRIVATE );
        if( sharedPrefs != null ) {
            flagNotFound = sharedPrefs.getBoolean(
                SHARED_PREF_NOT_FOUND + uri, false );
        }

        return flagNotFound;
    }

    /**
     * Sets the flag to true. apply updates the in-memory preferences at once and writes them to
     * disk in the background.
     */
    private static
    void markNotFound( Context context, String uri )
    {
        if( uri == null || uri.length( ) <= 0 ) return;

        SharedPreferences sharedPrefs = context.getSharedPreferences(
            SHARED_PREFERENCES, Context.MODE_PRIVATE );
        if( sharedPrefs == null ) return;

        SharedPreferences.Editor edit = sharedPrefs.edit( );
        if( edit == null ) return;

        edit.putBoolean( SHARED_PREF_NOT_FOUND + uri, true );

        edit.apply( );
    }


    /**
     * In-process broadcaster used both to register the receivers and to send every AudioCache
     * event; it is set in onCreate.
     */
    LocalBroadcastManager cacheBroadcaster;

    /**
     * Name of the cache that cacheMap belongs to, "" until START or a load selects one. Download
     * requests carry it, and reports are compared against it.
     */
    String currentFileName = "";
    /**
     * Name of the save in progress, "" when none.
     */
    private String savingFileName;
    /**
     * Name of the load in progress, "" when none; the loader receiver matches results against it.
     */
    private String loadingFileName;

    /**
     * A load asked for while a save runs; the saver receiver starts it once that save ends.
     */
    private String queuedFileName = "";

    /**
     * Time of the last status change, merge or applied load; compared with lastSaveTime by
     * isSaveDue.
     */
    private long lastUsedTime;
    /**
     * Start time of the last save that reported SAVED.
     */
    private long lastSaveTime;
    /**
     * Start time of the save now running; copied to lastSaveTime when that save succeeds.
     */
    private long saveStartTime;

    private NotificationManager notificationManager;
    /**
     * Built once and reused, so every post shares the title, icon and flags.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads currently holding the foreground notification; clamped so it is not left below
     * zero after a report.
     */
    private int activeDownloadCount;

    /**
     * Uris with a download in flight, or null rather than an empty set.
     */
    private Set<String> downloadingUris;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Starts one save of map under fileName. The map is registered first because the intent
     * carries only the name. A second request for the name already being saved is dropped. A
     * request for another name replaces savingFileName, so the earlier save's result is then
     * ignored.
     */
    private
    void startSaver( String fileName, AudioCacheMap map )
    {
        if( fileName != null && fileName.length( ) > 0 &&
            map != null &&
            !fileName.equals( savingFileName ) ) {
            Intent intent = new Intent( this, AudioCacheSaver.class );

            registerMap( fileName, map );

            intent.putExtra(
                "com.jalmelin.musicreggae.extra.FILENAME", fileName );

            savingFileName = fileName;
            // Taken before the saver starts, so changes made while it runs leave lastUsedTime
            // later than this value and keep a save due.
            saveStartTime = System.currentTimeMillis( );

            ContextCompat.startForegroundService( this, intent );
        }
    }

    /**
     * Makes the map registered under fileName the current map, with the previous current map's
     * entries merged into it, and keeps the current name. The file is then deleted in the
     * background, flagged as not found and dropped from the registry. Returns false and changes
     * nothing for an empty name, the current name, or a name with no registered map.
     */
    private
    boolean mergeAndDelete( String fileName )
    {
        if( fileName != null &&
            fileName.length( ) > 0 &&
            !fileName.equals( currentFileName ) ) {
            AudioCacheMap oldCache = getMap( fileName );

            if( oldCache != null ) {
                if( oldCache != null ) {
                    oldCache.entryListener = mapEntryListener;
                    oldCache.itemListener = mapItemListener;

                    if( oldCache != cacheMap && cacheMap != null ) {
                        oldCache.mergeFrom( cacheMap );
                    }

                    cacheMap = oldCache;

                    // The adopted map is registered under the current name, so later lookups by
                    // currentFileName find it.
                    registerMap( currentFileName, cacheMap );
                }

                File cacheFile = getFileStreamPath( fileName );

                String cachePath = cacheFile.getAbsolutePath( );

                // The result of the delete is ignored; the not-found flag below is set either way.
                if( cacheFile.exists( ) ) {
                    final FileDeleteTask deleteCache =
                        new FileDeleteTask( new FileDeleteTask.DeleteCallback( ) {
                            @Override
                            public
                            void onResult( boolean success )
                            {}
                        } );

                    deleteCache.execute(
                        new String[] { cachePath } );
                }

                markNotFound( this, fileName );

                if( fileName != null &&
                    fileName.length( ) > 0 &&
                    cacheRegistry != null ) {
                    cacheRegistry.remove( fileName );
                }

                return true;
            }
        }

        return false;
    }

    /**
     * True when the map has changed since the last completed save started. lastUsedTime moves on
     * every status change, and lastSaveTime only when the saver reports SAVED.
     */
    private
    boolean isSaveDue( )
    {
        // Example: the last successful save started at 1000, so lastSaveTime is 1000, and a status
        // change at 1500 makes this true. A save that starts at 2000 and succeeds sets
        // lastSaveTime to 2000, so this stays false until the next change.
        return lastUsedTime > lastSaveTime;
    }

    /**
     * Makes fileName the current cache. A registered map is adopted with this service's listeners,
     * and with deleteOld set the previous map's entries are merged into it first. If no map is
     * registered, a new empty one is registered and a load is started to fill it. This method does
     * not remove the previous map from the registry.
     */
    final
    void switchCache( String fileName, boolean deleteOld )
    {
        AudioCacheMap map = getMap( fileName );

        if( map == null ) {
            // The constructor takes only the entry listener, so the item listener is attached on
            // the next line.
            cacheMap = new AudioCacheMap( mapEntryListener );
            cacheMap.itemListener = mapItemListener;

            registerMap( fileName, cacheMap );

            startLoader( fileName );
        }
        else {
            map.entryListener = mapEntryListener;
            map.itemListener = mapItemListener;

            if( deleteOld && cacheMap != null && map != cacheMap ) {
                map.mergeFrom( cacheMap );
            }

            cacheMap = map;
        }

        currentFileName = fileName;
    }

    /**
     * Saves under currentFileName only when isSaveDue is true; if there is no current name,
     * startSaver ignores the request.
     */
    private
    void saveIfChanged( )
    {
        if( isSaveDue( ) ) {
            saveCache( currentFileName );
        }
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later. Only-alert-once
     * keeps repeated progress posts silent, and ongoing keeps the notification from being swiped
     * away.
     */
    private
    NotificationCompat.Builder buildNotification( )
    {
        if( notificationBuilder == null ) {
            notificationBuilder = new NotificationCompat.Builder(
                getApplicationContext( ), "audio_cache" )
                .setContentTitle( getString( R.string.status_downloading ) )
                .setCategory( NotificationCompat.CATEGORY_SERVICE )
                .setSmallIcon( android.R.drawable.stat_sys_download )
                .setTicker( "" )
                .setOnlyAlertOnce( true )
                .setOngoing( true )
                .setShowWhen( false );
        }

        return notificationBuilder;
    }

    private
    void trackDownload( String uri )
    {
        if( downloadingUris == null ) {
            downloadingUris = new ArraySet<>( );
        }

        downloadingUris.add( uri );
    }

    /**
     * Keeps the text after the last '/', or after the last '\' only when there is no '/'.
     * Examples: "a/b/c.mp3" gives "c.mp3", "x\y.mp3" gives "y.mp3", "c.mp3" stays as it is, and
     * null gives "".
     */
    private static
    String fileNameOf( String s )
    {
        if( s == null ) return "";

        int index = s.lastIndexOf( '/' );
        if( index < 0 ) index = s.lastIndexOf( '\\' );

        if( index >= 0 ) {
            s = s.substring( index + 1 );
        }

        return s;
    }

    /**
     * When non-null, mapItemListener calls it after each status broadcast.
     */
    private StatusListener eventStatusListener;


    /**
     * AudioCache events go out on the local broadcaster with the default category, so only
     * receivers in this process see them.
     */
    private
    void broadcastDownloading( String fromUri, String toPath )
    {
        Intent intent = new Intent( );
        intent.setAction( "com.jalmelin.musicreggae.AudioCache.broadcast.DOWNLOADING" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.jalmelin.musicreggae.extra.FROM_URI", fromUri );
        intent.putExtra( "com.jalmelin.musicreggae.extra.TO_PATH", toPath );

        cacheBroadcaster.sendBroadcast( intent );
    }

    final
    void broadcastDownloaded( String fromUri, String toPath )
    {
        Intent intent = new Intent( );
        intent.setAction( "com.jalmelin.musicreggae.AudioCache.broadcast.DOWNLOADED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.jalmelin.musicreggae.extra.FROM_URI", fromUri );
        intent.putExtra( "com.jalmelin.musicreggae.extra.TO_PATH", toPath );

        cacheBroadcaster.sendBroadcast( intent );
    }

    final
    void broadcastDeleted( String fromUri, String fromPath )
    {
        Intent intent = new Intent( );
        intent.setAction( "com.jalmelin.musicreggae.AudioCache.broadcast.DELETED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT);
        intent.putExtra( "com.jalmelin.musicreggae.extra.FROM_URI", fromUri );
        intent.putExtra( "com.jalmelin.musicreggae.extra.TO_PATH", fromPath );

        cacheBroadcaster.sendBroadcast( intent );
    }

    /**
     * An error without details; FILE is sent empty.
     */
    final
    void broadcastError( )
    {
        Intent intent = new Intent( );
        intent.setAction( "com.jalmelin.musicreggae.AudioCache.broadcast.ERROR" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.jalmelin.musicreggae.extra.FILE", "" );

        cacheBroadcaster.sendBroadcast( intent );
    }

    /**
     * Sends the message in the FILE extra, where broadcastError() sends an empty string.
     */
    private
    void broadcastError( String error )
    {
        Intent intent = new Intent( );
        intent.setAction( "com.jalmelin.musicreggae.AudioCache.broadcast.ERROR" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.jalmelin.musicreggae.extra.FILE", error );

        cacheBroadcaster.sendBroadcast( intent );
    }

    /**
     * Carries the uri in FILE and the text in ERROR_MESSAGE.
     */
    final
    void broadcastError( String file, String error )
    {
        Intent intent = new Intent( );
        intent.setAction( "com.jalmelin.musicreggae.AudioCache.broadcast.ERROR" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra(
            "com.jalmelin.musicreggae.extra.ERROR_MESSAGE", error );
        intent.putExtra( "com.jalmelin.musicreggae.extra.FILE", file );

        cacheBroadcaster.sendBroadcast( intent );
    }

    final
    void broadcastLoaded( String fromFile )
    {
        Intent intent = new Intent( );
        intent.setAction( "com.jalmelin.musicreggae.AudioCache.broadcast.LOADED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.jalmelin.musicreggae.extra.FILENAME", fromFile );

        cacheBroadcaster.sendBroadcast( intent );
    }

    private
    void broadcastSaved( String toFile )
    {
        Intent intent = new Intent( );
        intent.setAction( "com.jalmelin.musicreggae.AudioCache.broadcast.SAVED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.jalmelin.musicreggae.extra.FILENAME", toFile );

        cacheBroadcaster.sendBroadcast( intent );
    }

    final
    void broadcastCancelled( String fromFile )
    {
        Intent intent = new Intent( );
        intent.setAction( "com.jalmelin.musicreggae.AudioCache.broadcast.CANCELLED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.jalmelin.musicreggae.extra.FILENAME", fromFile );

        cacheBroadcaster.sendBroadcast( intent );
    }

    /**
     * Asks AudioCacheUpdater to record a finished download in the cache file fileName. All extras
     * of the downloader's report are copied first, so its autoplay extras travel along. The cache
     * name, KEY and PATH are then set over them. Nothing is sent unless all three strings are
     * non-empty.
     */
    private
    void forwardToUpdater( String fileName, String uri, String path, Intent origin )
    {
        if( uri == null || uri.isEmpty( ) ) return;
        if( path == null || path.isEmpty( ) ) return;
        if( fileName == null || fileName.isEmpty( ) ) return;

        Intent intent = new Intent(
          "com.jalmelin.musicreggae.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext( ),
          AudioCacheUpdater.class );

        if( origin != null ) {
            intent.putExtras( origin.getExtras( ) );
        }

        intent.putExtra( "com.jalmelin.musicreggae.extra.AUDIO_CACHE_FILENAME", fileName );
        intent.putExtra( "com.jalmelin.musicreggae.extra.KEY", uri );
        intent.putExtra( "com.jalmelin.musicreggae.extra.PATH", path );

        ContextCompat.startForegroundService( this, intent );
    }

    @Override
    public
    IBinder onBind( Intent intent )
    {
        // Each bind gets a new binder that wraps this service.
        return new ServiceBinder<>( this );
    }

    @Override
    public
    boolean onUnbind( Intent intent )
    {
        return true; // will call onRebind
    }

    @Override
    public
    void onCreate( )
    {
        super.onCreate( );

        // Fetched first because every receiver below registers with it.
        cacheBroadcaster = LocalBroadcastManager.getInstance( this );

        ConnectivityChecker.init( this );

        notificationManager = (NotificationManager)
            getSystemService( Context.NOTIFICATION_SERVICE );

        // Channels exist only from Android O. This one is low importance, hidden on the lock
        // screen, and shows no badge, lights or vibration.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            NotificationChannel chan = new NotificationChannel(
                "audio_cache",
                getString( R.string.audio_manager_notification_channel ),
                NotificationManager.IMPORTANCE_LOW );

            chan.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
            chan.setShowBadge( false );

            chan.enableLights( false );
            chan.enableVibration( false );

            notificationManager.createNotificationChannel( chan );
        }

        // cacheMap normally exists already from its field initializer; it is replaced when it is
        // null or the shared EMPTY map.
        if( cacheMap == null || cacheMap == AudioCacheMap.EMPTY ) {
            cacheMap = new AudioCacheMap( mapEntryListener );
        }

        // mapItemListener is declared after cacheMap, so the field initializer cannot pass it; it
        // is attached here instead.
        cacheMap.itemListener = mapItemListener;

        // Each receiver is created and registered only when its field is null, so it is never
        // registered twice.
        if( downloaderReceiver == null ) {
            final IntentFilter filter = new IntentFilter(
                "com.jalmelin.musicreggae.FileDownloader.broadcast.DOWNLOADED" );

            filter.addAction( "com.jalmelin.musicreggae.FileDownloader.broadcast.DOWNLOADING" );
            filter.addAction( "com.jalmelin.musicreggae.FileDownloader.broadcast.PROGRESS" );
            filter.addAction( "com.jalmelin.musicreggae.FileDownloader.broadcast.CANCELLED" );
            filter.addAction( "com.jalmelin.musicreggae.FileDownloader.broadcast.ERROR" );

            filter.addCategory( Intent.CATEGORY_DEFAULT );

            downloaderReceiver = new FileDownloaderReceiver( );

            if( downloaderReceiver != null )
            cacheBroadcaster.registerReceiver(
                downloaderReceiver, filter );
        }

        if( saverReceiver == null ) {
            final IntentFilter filter = new IntentFilter(
                "com.jalmelin.musicreggae.AudioCacheSaver.broadcast.SAVED" );

            filter.addAction( "com.jalmelin.musicreggae.AudioCacheSaver.broadcast.CANCELLED" );
            filter.addAction( "com.jalmelin.musicreggae.AudioCacheSaver.broadcast.ERROR" );

            filter.addCategory( Intent.CATEGORY_DEFAULT );

            saverReceiver = new AudioCacheSaverReceiver( );

            if( saverReceiver != null ) {
                cacheBroadcaster.registerReceiver(
                    saverReceiver, filter );

                // "" marks that no save is tracked; a LOAD_CACHE request then starts at once
                // instead of waiting in the queue.
                savingFileName = "";
            }
        }

        if( loaderReceiver == null ) {
            final IntentFilter filter = new IntentFilter(
                "com.jalmelin.musicreggae.AudioCacheLoader.broadcast.LOADED" );

            filter.addAction( "com.jalmelin.musicreggae.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
            filter.addAction( "com.jalmelin.musicreggae.AudioCacheLoader.broadcast.CANCELLED" );
            filter.addAction( "com.jalmelin.musicreggae.AudioCacheLoader.broadcast.ERROR" );

            filter.addCategory( Intent.CATEGORY_DEFAULT );

            loaderReceiver = new AudioCacheLoaderReceiver( );

            if( loaderReceiver != null ) {
                cacheBroadcaster.registerReceiver(
                    loaderReceiver, filter );

                loadingFileName = "";
            }
        }

        if( updaterReceiver == null ) {
            final IntentFilter filter = new IntentFilter(
                "com.jalmelin.musicreggae.AudioCacheUpdater.broadcast.SAVED" );

            filter.addAction( "com.jalmelin.musicreggae.AudioCacheUpdater.broadcast.CANCELLED" );
            filter.addAction( "com.jalmelin.musicreggae.AudioCacheUpdater.broadcast.ERROR" );

            filter.addCategory( Intent.CATEGORY_DEFAULT );

            updaterReceiver = new AudioCacheUpdaterReceiver( );

            if( updaterReceiver != null )
            cacheBroadcaster.registerReceiver(
                updaterReceiver, filter );
        }
    }

    @Override
    public
    void onDestroy( )
    {
        // Receivers are unregistered first, so results of work still running are no longer handled
        // here.
        if( downloaderReceiver != null ) {
            cacheBroadcaster.unregisterReceiver(
                downloaderReceiver );

            downloaderReceiver = null;
        }

        if( saverReceiver != null ) {
            cacheBroadcaster.unregisterReceiver(
                saverReceiver );

            saverReceiver = null;
            savingFileName = "";
        }

        if( loaderReceiver != null ) {
            cacheBroadcaster.unregisterReceiver(
                loaderReceiver );

            loaderReceiver = null;
            loadingFileName = "";
        }

        if( updaterReceiver != null ) {
            cacheBroadcaster.unregisterReceiver(
                updaterReceiver );

            updaterReceiver = null;
        }

        // Must run before cacheMap is cleared, because startSaver needs the map. The save still
        // runs, but its result no longer reaches this service.
        saveIfChanged( );

        // Detaching the listeners stops the map, which may still be in the registry, from calling
        // back into this destroyed service.
        if( cacheMap != null ) {
            cacheMap.itemListener = null;
            cacheMap.entryListener = null;
        }

        cacheMap = null;

        super.onDestroy( );
    }

    @Override
    public
    void onLowMemory( )
    {
        super.onLowMemory( );
    }

    @Override
    public
    int onStartCommand( final Intent intent, int flags, int startId )
    {
        // Handles one action per intent; both the intent and its action must be non-null.
        final String action = intent.getAction( );

        if( action.equals( "com.jalmelin.musicreggae.AudioCache.action.START" ) ) {
            String fileName = intent.getStringExtra(
                "com.jalmelin.musicreggae.extra.FILENAME" );

            if( fileName != null && fileName.length( ) > 0 ) {
                // START never merges the previous map into the selected one.
                switchCache( fileName, false );
            }
        }
        else
        if( action.equals( "com.jalmelin.musicreggae.AudioCache.action.SAVE_CACHE" ) ) {
            String fileName = intent.getStringExtra(
                "com.jalmelin.musicreggae.extra.FILENAME" );

            // An empty name falls back to the current cache.
            if( ( fileName == null || fileName.length( ) == 0 ) &&
                currentFileName != null && currentFileName.length( ) > 0 ) {
                fileName = currentFileName;
            }

            // Without ONLY_IF_CHANGED the save always starts; with it, the save starts only when
            // isSaveDue is true.
            if( !intent.getBooleanExtra(
                    "com.jalmelin.musicreggae.extra.ONLY_IF_CHANGED", false ) ||
                isSaveDue( ) ) {

                saveCache( fileName );
            }
        }
        else
        if( action.equals( "com.jalmelin.musicreggae.AudioCache.action.LOAD_CACHE" ) ) {
            String fileName = intent.getStringExtra(
                "com.jalmelin.musicreggae.extra.FILENAME" );

            if( ( fileName == null || fileName.length( ) == 0 ) &&
                currentFileName != null && currentFileName.length( ) > 0 ) {
                fileName = currentFileName;
            }

            // A load that arrives while a save runs waits for the saver's result.
            if( savingFileName != null && savingFileName.length( ) > 0 ) {
                queuedFileName = fileName;
            }
            else {
                startLoader( fileName );
            }
        }
        else
        if( action.equals( "com.jalmelin.musicreggae.AudioCache.action.SET_ITEM" ) ) {
            String status = intent.getStringExtra(
                "com.jalmelin.musicreggae.extra.STATUS" );

            // STATUS must be the exact name of a CacheStatus constant; valueOf throws for any
            // other text.
            if( status != null ) {
                setItemStatus( intent.getStringExtra(
                                   "com.jalmelin.musicreggae.extra.FROM_URI" ),
                               CacheItem.CacheStatus.valueOf( status ) );
            }
        }
        else
        if( action.equals( "com.jalmelin.musicreggae.AudioCache.action.DOWNLOAD" ) ) {
            String uri = intent.getStringExtra(
                "com.jalmelin.musicreggae.extra.FROM_URI" );
            boolean isOverwrite = intent.getBooleanExtra(
                "com.jalmelin.musicreggae.extra.OVERWRITE", false );
            boolean isAutoplay = intent.getBooleanExtra(
                "com.jalmelin.musicreggae.extra.AUTOPLAY", false );
            PendingIntent intentAutoplay = intent.getParcelableExtra(
                "com.jalmelin.musicreggae.extra.AUTOPLAY_INTENT" );

            download( uri, isOverwrite, isAutoplay, intentAutoplay );
        }
        else
        if( action.equals( "com.jalmelin.musicreggae.AudioCache.action.DELETE" ) ) {
            String uri = intent.getStringExtra(
                "com.jalmelin.musicreggae.extra.FROM_URI" );

            deleteCachedFile( uri );
        }

        // NOTE: Use 2 -- do not restart if killed.
        return START_NOT_STICKY;
    }

    @Override
    public
    void onTaskRemoved( Intent rootIntent )
    {
        super.onTaskRemoved( rootIntent );
    }

    /**
     * Deletes the cached file for uri and resets its entry to READY with the flag cleared. Returns
     * false with no map, with an empty uri, while offline, or when the entry is not available.
     * Returns true when the entry has no path, when the file is already gone, or when its delete
     * has been started. A started delete reports its outcome later as a DELETED or ERROR
     * broadcast.
     */
    public final
    boolean deleteCachedFile( final String uri )
    {
        if( cacheMap == null ) return false;

        if( uri == null || uri.length( ) <= 0 ) return false;

        if( !ConnectivityChecker.isOnline( ) ) return false;

        if( cacheMap.isAvailable( uri ) ) {
            final String path = cacheMap.getPath( uri );
            if( path == null || path.length( ) <= 0 ) return true;

            final File cacheFile = new File( path );
            // A file that is already gone is treated as deleted, but no DELETED broadcast is sent.
            if( !cacheFile.exists( ) ) {
                cacheMap.setFlag( uri, false );
                cacheMap.setStatus( uri, CacheItem.CacheStatus.READY );
                return true;
            }

            final FileDeleteTask delete = new FileDeleteTask(
                new FileDeleteTask.DeleteCallback( ) {
                    @Override
                    public
                    void onResult( boolean successful )
                    {
                        if( successful ) {
                            cacheMap.setFlag( uri, false );
                            cacheMap.setStatus( uri, CacheItem.CacheStatus.READY );

                            broadcastDeleted( uri, path );
                        }
                        else {
                            broadcastError( uri, getString( R.string.unable_to_delete_file, path ) );
                        }
                    }
                } );

            delete.execute( new String[] { path } );

            return true;
        }

        return false;
    }

    public final
    void setItemStatus( String uri, CacheItem.CacheStatus status )
    {
        if( cacheMap == null ) return;

        cacheMap.setStatus( uri, status );
    }

    public final
    CacheItem getCacheItem( String uri )
    {
        if( cacheMap != null ) {
            return cacheMap.getItem( uri );
        }

        // With no map, callers get an empty item rather than null.
        return CacheItem.empty( );
    }

    public final
    boolean isCached( String uri )
    {
        if( cacheMap != null ) {
            return cacheMap.isCached( uri );
        }

        return false;
    }

    public final
    boolean isAvailable( String uri )
    {
        if( cacheMap != null ) {
            return cacheMap.isAvailable( uri );
        }

        return false;
    }

    public final
    String getCachedPath( String uri )
    {
        if( cacheMap != null ) {
            return cacheMap.getPath( uri );
        }

        return "";
    }

    /**
     * Must stay declared before cacheMap. Field initializers run in source order, so this keeps
     * cacheMap's constructor from receiving null.
     */
    private AudioCacheMap.EntryRemovedListener mapEntryListener =
    new AudioCacheMap.EntryRemovedListener( )
    {
        @Override
        public void onEntryRemoved(
            String uri, String filepath, boolean deleted )
        {
            if( deleted ) {
                broadcastDeleted( uri, filepath );
            }
            else {
                broadcastError( uri, getString(
                    R.string.unable_to_delete_file, filepath ) );
            }
        }
    };

    /**
     * onCreate replaces it only if it is null or EMPTY. onDestroy sets it to null, which is why
     * most methods check it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap( mapEntryListener );

    private AudioCacheApi.StatusListener mapItemListener =
    new AudioCacheApi.StatusListener( )
    {
        // Every status change moves lastUsedTime, which makes isSaveDue true. The change is then
        // announced with the status name and with the uri in the FILE extra.
        @Override public
        void onStatusChanged( String uri, CacheItem.CacheStatus status )
        {
            lastUsedTime = System.currentTimeMillis( );

            Intent intent = new Intent( );
            intent.setAction( "com.jalmelin.musicreggae.AudioCache.broadcast.STATUS_CHANGE" );
            intent.addCategory( Intent.CATEGORY_DEFAULT);
            intent.putExtra( "com.jalmelin.musicreggae.extra.STATUS", status.name( ) );
            intent.putExtra( "com.jalmelin.musicreggae.extra.FILE", uri );

            cacheBroadcaster.sendBroadcast( intent );

            if( eventStatusListener != null ) {
                eventStatusListener.onStatusChanged( uri, status );
            }
        }
    };

    /**
     * Saves the current map under the given name, whichever cache that name belonged to, and
     * registers the map under it.
     */
    final
    void saveCache( String fileName )
    {
        startSaver( fileName, cacheMap );
    }

    /**
     * Starts a load unless that name is already loading. loadingFileName is set before the service
     * starts, and the loader receiver matches its results against it.
     */
    final
    void startLoader( String fileName )
    {
        if( fileName != null && fileName.length( ) > 0 &&
            !fileName.equals( loadingFileName ) ) {
            Intent intent = new Intent( this, AudioCacheLoader.class );

            intent.putExtra(
                "com.jalmelin.musicreggae.extra.FILENAME", fileName );

            loadingFileName = fileName;

            startService( intent );

            // If load was queued because of pending save, remove from
            // queue now that load has been initiated.
            if( fileName.equals( queuedFileName ) ) queuedFileName = "";
        }
    }

    /**
     * True only for a non-null uri found in downloadingUris.
     */
    final
    boolean isPending( String uri )
    {
        return ( downloadingUris != null &&
                 uri != null &&
                 downloadingUris.contains( uri ) );
    }

    /**
     * Returns true when the download is already running, the file is already cached, or a new
     * download has been started. Returns false with no map, with an empty uri, or while offline. A
     * cached entry whose file is missing, or a request with overwrite set, goes on to a new
     * download.
     */
    public final
    boolean download( String uri, boolean overwrite, boolean autoplay, PendingIntent pending )
    {
        if( isPending( uri ) ) return true;

        if( cacheMap == null ) return false;

        if( uri == null || uri.length( ) <= 0 ) return false;

        if( !overwrite && cacheMap.isAvailable( uri ) ) {
            String path = cacheMap.getPath( uri );

            if( new File( path ).exists( ) ) {
                // No download is started in this case: the status goes to READY, ALREADY_IN_CACHE
                // is sent, and no foreground slot is taken.
                cacheMap.setStatus(
                    uri,
                    CacheItem.CacheStatus.READY );

                Intent intent = new Intent( );
                intent.setAction( "com.jalmelin.musicreggae.AudioCache.broadcast.ALREADY_IN_CACHE" );
                intent.addCategory( Intent.CATEGORY_DEFAULT );
                intent.putExtra( "com.jalmelin.musicreggae.extra.FROM_URI", uri );
                intent.putExtra( "com.jalmelin.musicreggae.extra.TO_PATH", path );

                cacheBroadcaster.sendBroadcast( intent );

                return true;
            }
        }

        if( ConnectivityChecker.isOnline( ) ) {
            cacheMap.setStatus( uri, CacheItem.CacheStatus.QUEUED );

            // The cache directory is created if needed before a path inside it is assigned.
            File cacheItemsPath = new File( cacheMap.getDirectory( ) );
            cacheItemsPath.mkdirs( );

            String path = cacheMap.createPath( uri );

            cacheMap.setPath( uri, path );

            final Intent intent = new Intent( this, FileDownloader.class );

            intent.putExtra( "com.jalmelin.musicreggae.extra.FROM_URI", uri );
            intent.putExtra( "com.jalmelin.musicreggae.extra.TO_PATH",
                             cacheMap.getPath( uri ) );
            intent.putExtra( "com.jalmelin.musicreggae.extra.ACCEPT_HEADER",
                             "audio/*" );
            intent.putExtra( "com.jalmelin.musicreggae.extra.AUTOPLAY", autoplay );
            // The current cache name travels with the request and returns in each report, where
            // FileDownloaderReceiver compares it with currentFileName.
            intent.putExtra( "com.jalmelin.musicreggae.extra.AUDIO_CACHE_FILENAME",
                             currentFileName );
            intent.putExtra( "com.jalmelin.musicreggae.extra.TIMESTAMP",
                             System.currentTimeMillis( ) );

            if( pending != null ) {
                intent.putExtra( "com.jalmelin.musicreggae.extra.AUTOPLAY_INTENT", pending );
            }

            intent.putExtra( "com.jalmelin.musicreggae.extra.OVERWRITE", false );

            ArrayList<String> types = new ArrayList<>( );
            types.add( "text/html" );

            intent.putStringArrayListExtra(
                "com.jalmelin.musicreggae.extra.UNACCEPTABLE_MIME_TYPES", types );

            // The content text is reset because the shared builder may still hold the last
            // progress file name.
            final Notification notify = buildNotification( )
                .setContentText( "" )
                .build( );

            // Only a request that starts a FileDownloader adds a foreground user. It drops again
            // when a terminal broadcast arrives for a uri held in downloadingUris.
            activeDownloadCount++;

            // Uses the same id as the PROGRESS updates, so those updates replace this notification
            // instead of adding another.
            startForeground( R.id.audio_download_notification, notify );

            startService( intent );

            // Tracked after the request is sent. The DOWNLOADING report tracks the uri too, and
            // the set holds it once.
            trackDownload( uri );

            return true;
        }

        return false;
    }

    public final
    boolean downloadFile( String uri )
    {
        // A plain download with no overwrite, no autoplay and no pending intent.
        return download( uri, false, false, null );
    }

    public final
    void updateProgress( String uri, int progress )
    {
        // Updates to progress and flags are dropped when there is no map.
        if( cacheMap == null ) return;

        cacheMap.updateProgress( uri, progress );
    }

    public final
    void setFlag( String uri, boolean flag )
    {
        if( cacheMap == null ) return;

        cacheMap.setFlag( uri, flag );
    }
}
