/*
 * Saves a registered cache map on a worker thread. For each start, onStartCommand puts the service
 * in the foreground before the intent is queued. onHandleIntent then looks up the map by file name
 * in AudioCacheService, writes it with write, and broadcasts saved or error along with the file
 * name. AudioCacheUpdater also uses write and buildNotification.
 */
package com.jalmelin.musicreggae;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a file name to that private file of the
 * app's, and broadcasts how it went. It is started as a foreground service.
 */
public
class AudioCacheSaver extends IntentService
{
    public
    AudioCacheSaver( )
    {
        super( "AudioCacheSaver" );
    }

    /**
     * The plain notification that the foreground cache services show on the audio_cache channel.
     */
    static
    Notification buildNotification( Context context )
    {
        // Only the channel id and small icon are set, and setOnlyAlertOnce stops later updates
        // from alerting again.
        return new NotificationCompat.Builder( context, "audio_cache" )
            .setSmallIcon( android.R.drawable.stat_notify_sync )
            .setOnlyAlertOnce( true )
            .build( );
    }

    static
    void write( Context context, String fileName, AudioCacheMap map ) throws IOException
    {
        // MODE_PRIVATE replaces the whole file each time, so the map is always written in full.
        DataOutputStream out = new DataOutputStream(
            new BufferedOutputStream( context.openFileOutput( fileName, Context.MODE_PRIVATE ) ) );
        try {
            map.write( out );
        }
        finally {
            // Closing flushes the buffered bytes, and it runs even when the write throws.
            out.close( );
        }
    }

    @Override
    public
    int onStartCommand( Intent intent, int flags, int startId )
    {
        // Called on every start, before the intent is queued, so the service is in the foreground
        // while the save runs.
        startForeground( R.id.audio_save_notification, buildNotification( this ) );

        return super.onStartCommand( intent, flags, startId );
    }

    @Override
    protected
    void onHandleIntent( Intent intent )
    {
        if( intent == null ) return;

        String fileName = intent.getStringExtra(
            "com.jalmelin.musicreggae.extra.FILENAME" );
        AudioCacheMap map = AudioCacheService.getMap( fileName );

        // ERROR is the default, so an unregistered map and a failed write both report it.
        String action = "com.jalmelin.musicreggae.AudioCacheSaver.broadcast.ERROR";
        if( map != null ) {
            try {
                write( this, fileName, map );

                action = "com.jalmelin.musicreggae.AudioCacheSaver.broadcast.SAVED";
            }
            catch( IOException ex ) {}
        }

        Intent result = new Intent( action );
        result.addCategory( Intent.CATEGORY_DEFAULT );
        result.putExtra( "com.jalmelin.musicreggae.extra.FILENAME", fileName );

        LocalBroadcastManager.getInstance( this ).sendBroadcast( result );
    }
}
