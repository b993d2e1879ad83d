/*
 * Handles only the set-downloaded action, on a worker thread and in the foreground. It uses the
 * map registered for the named cache file, or reads that file, or starts an empty map when there
 * is no file. It marks the key's entry with the given path, as available and as DOWNLOADED, then
 * writes the whole map back to the file. Success is broadcast with all the request's extras,
 * failure with only the key.
 */
package com.jalmelin.musicreggae;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache other than the current one: in the map registered under
 * its name, or else the one in its file, which it then writes.
 */
public
class AudioCacheUpdater extends IntentService
{
    public
    AudioCacheUpdater( )
    {
        super( "AudioCacheUpdater" );
    }

    @Override
    public
    int onStartCommand( Intent intent, int flags, int startId )
    {
        startForeground( R.id.audio_save_notification,
                         AudioCacheSaver.buildNotification( this ) );

        return super.onStartCommand( intent, flags, startId );
    }

    @Override
    protected
    void onHandleIntent( Intent intent )
    {
        if( intent == null ||
            !"com.jalmelin.musicreggae.AudioCacheUpdater.action.SET_DOWNLOADED".equals(
                intent.getAction( ) ) ) return;

        String fileName = intent.getStringExtra(
            "com.jalmelin.musicreggae.extra.AUDIO_CACHE_FILENAME" );
        String key = intent.getStringExtra( "com.jalmelin.musicreggae.extra.KEY" );

        Intent result;
        try {
            AudioCacheMap map = AudioCacheService.getMap( fileName );

            if( map == null ) {
                try {
                    map = AudioCacheLoader.read( this, fileName );
                }
                catch( FileNotFoundException ex ) {
                    // A cache with no file yet starts empty, and the write below creates the file.
                    map = new AudioCacheMap( null );
                }
            }

            // setPath, setFlag and setStatus each add the entry when it is missing. A null or
            // empty key makes all three do nothing, but the map is still written.
            map.setPath( key, intent.getStringExtra( "com.jalmelin.musicreggae.extra.PATH" ) );
            map.setFlag( key, true );
            map.setStatus( key, CacheItem.CacheStatus.DOWNLOADED );

            // The map is written even when it is the registered one, so the file matches what is
            // in memory.
            AudioCacheSaver.write( this, fileName, map );

            result = new Intent( "com.jalmelin.musicreggae.AudioCacheUpdater.broadcast.SAVED" );
            // All the request's extras are passed along, so the receiver gets back the file name,
            // key and path.
            result.putExtras( intent );
        }
        catch( IOException ex ) {
            result = new Intent( "com.jalmelin.musicreggae.AudioCacheUpdater.broadcast.ERROR" );
            // A failed read or write reports only the key.
            result.putExtra( "com.jalmelin.musicreggae.extra.KEY", key );
        }

        result.addCategory( Intent.CATEGORY_DEFAULT );

        LocalBroadcastManager.getInstance( this ).sendBroadcast( result );
    }
}
