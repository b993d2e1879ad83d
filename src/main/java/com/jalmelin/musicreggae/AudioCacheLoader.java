/*
 * Loads a saved audio cache on a worker thread. The intent names a private file, read parses it
 * into a new map, and the map is handed to AudioCacheService.registerMap under that same name. The
 * outcome is broadcast locally as loaded, file not found or error. The broadcast echoes the file
 * name and the merge-and-delete flag so the receiver can act on them.
 */
package com.jalmelin.musicreggae;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache file of the app's into a map, registers the map with AudioCacheService
 * under the file's name, and broadcasts how it went.
 */
public
class AudioCacheLoader extends IntentService
{
    public
    AudioCacheLoader( )
    {
        super( "AudioCacheLoader" );
    }

    /**
     * A missing file throws FileNotFoundException.
     */
    static
    AudioCacheMap read( Context context, String fileName ) throws IOException
    {
        // The loaded map has no entry-removed listener.
        AudioCacheMap map = new AudioCacheMap( null );

        DataInputStream in = new DataInputStream(
            new BufferedInputStream( context.openFileInput( fileName ) ) );
        // The finally block closes the stream even when the read throws.
        try {
            map.read( in );
        }
        finally {
            in.close( );
        }

        return map;
    }

    @Override
    protected
    void onHandleIntent( Intent intent )
    {
        // A null intent is ignored.
        if( intent == null ) return;

        String fileName = intent.getStringExtra(
            "com.jalmelin.musicreggae.extra.FILENAME" );

        String action;
        try {
            // The map is registered only after a full read succeeds, so a bad file leaves the
            // registered maps as they were.
            AudioCacheService.registerMap( fileName, read( this, fileName ) );

            action = "com.jalmelin.musicreggae.AudioCacheLoader.broadcast.LOADED";
        }
        catch( FileNotFoundException ex ) {
            action = "com.jalmelin.musicreggae.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        catch( IOException ex ) {
            action = "com.jalmelin.musicreggae.AudioCacheLoader.broadcast.ERROR";
        }

        Intent result = new Intent( action );
        result.addCategory( Intent.CATEGORY_DEFAULT );
        result.putExtra( "com.jalmelin.musicreggae.extra.FILENAME", fileName );
        result.putExtra( "com.jalmelin.musicreggae.extra.MERGE_AND_DELETE",
                         intent.getBooleanExtra(
                             "com.jalmelin.musicreggae.extra.MERGE_AND_DELETE", false ) );

        LocalBroadcastManager.getInstance( this ).sendBroadcast( result );
    }
}
