/*
 * Runs one download per request intent on the IntentService worker thread. It checks the target,
 * opens the URL, and rejects non-2xx answers and listed content types. It then streams the body
 * into a ".part" file and renames that file over the target. Each stage goes out as a local
 * broadcast whose action ends in ERROR, DOWNLOADING, PROGRESS or DOWNLOADED, built by the
 * broadcast helpers from the request plus a few values of their own.
 */
package com.jalmelin.musicreggae;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI into TO_PATH and broadcasts its progress. Every broadcast carries the
 * request's extras back. A failed download leaves no file behind.
 */
public
class FileDownloader extends IntentService
{
    /**
     * Bytes that must arrive between two PROGRESS broadcasts: 65,536.
     */
    private static final int PROGRESS_STEP = 64 * 1024;

    public
    FileDownloader( )
    {
        // The name handed to IntentService labels its worker thread.
        super( "FileDownloader" );
    }

    private
    void broadcast( String action, Intent request, Intent extras )
    {
        Intent intent = new Intent( "com.jalmelin.musicreggae.FileDownloader.broadcast." + action );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        // Request extras go in first, so an extra of the same name added next, such as
        // ERROR_MESSAGE, replaces the request's value.
        intent.putExtras( request );

        if( extras != null ) intent.putExtras( extras );

        LocalBroadcastManager.getInstance( this ).sendBroadcast( intent );
    }

    private
    void broadcastError( Intent request, String message )
    {
        broadcast( "ERROR", request,
                   new Intent( ).putExtra( "com.jalmelin.musicreggae.extra.ERROR_MESSAGE", message ) );
    }

    private
    void broadcastProgress( Intent request, long bytes, long total )
    {
        broadcast( "PROGRESS", request,
                   new Intent( )
                       .putExtra( "com.jalmelin.musicreggae.extra.PROGRESS_BYTES", bytes )
                       .putExtra( "com.jalmelin.musicreggae.extra.TOTAL_BYTES", total ) );
    }

    @Override
    protected
    void onHandleIntent( Intent request )
    {
        // IntentService can deliver a null intent; then there is nothing to download and nothing
        // is broadcast.
        if( request == null ) return;

        String uri = request.getStringExtra( "com.jalmelin.musicreggae.extra.FROM_URI" );
        String path = request.getStringExtra( "com.jalmelin.musicreggae.extra.TO_PATH" );
        String accept = request.getStringExtra( "com.jalmelin.musicreggae.extra.ACCEPT_HEADER" );
        ArrayList<String> unacceptable = request.getStringArrayListExtra(
            "com.jalmelin.musicreggae.extra.UNACCEPTABLE_MIME_TYPES" );

        File file = new File( path );

        // Unless OVERWRITE is true, an existing target is left untouched and the request ends in
        // ERROR before any connection is opened.
        if( file.exists( ) &&
            !request.getBooleanExtra( "com.jalmelin.musicreggae.extra.OVERWRITE", false ) ) {
            broadcastError( request, path + " exists already" );
            return;
        }

        // The body goes to a file beside the target, which replaces the target only once complete.
        File partial = new File( path + ".part" );
        // Stays null until a connection opens, so the finally block disconnects only one that
        // exists.
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL( uri ).openConnection( );
            if( accept != null ) connection.setRequestProperty( "Accept", accept );

            int code = connection.getResponseCode( );
            // Integer division keeps only the hundreds digit, so 200 to 299 pass while 304 or 404
            // end in an ERROR broadcast.
            if( code / 100 != 2 ) {
                broadcastError( request, "HTTP " + code + " " + connection.getResponseMessage( ) );
                return;
            }

            String type = connection.getContentType( );
            // Only the media type before any parameters is compared, trimmed and lowercased, so
            // "text/HTML; charset=utf-8" is checked as "text/html"; the list needs lowercase
            // entries to match.
            if( type != null && unacceptable != null &&
                unacceptable.contains( type.split( ";" )[ 0 ].trim( ).toLowerCase( Locale.ROOT ) ) ) {
                broadcastError( request, "Unacceptable content type " + type );
                return;
            }

            broadcast( "DOWNLOADING", request, null );

            // getContentLength gives -1 when the server states no length, and PROGRESS then
            // carries -1 as the total.
            long total = connection.getContentLength( );
            long bytes = 0;
            long reported = 0;

            InputStream in = connection.getInputStream( );
            OutputStream out = new FileOutputStream( partial );
            try {
                byte[] buffer = new byte[ 8192 ];
                int count;

                while( ( count = in.read( buffer ) ) != -1 ) {
                    out.write( buffer, 0, count );
                    bytes += count;

                    // A report fires once 65,536 bytes have come since the last one, or when the
                    // count reaches the stated length. For a 200,000-byte body read in full
                    // 8,192-byte chunks, that gives reports at 65,536, 131,072, 196,608 and
                    // 200,000. With no stated length, bytes after the last full step go
                    // unreported.
                    if( bytes - reported >= PROGRESS_STEP || bytes == total ) {
                        broadcastProgress( request, bytes, total );
                        reported = bytes;
                    }
                }
            }
            finally {
                // The output is closed before the rename, so the whole body is written when the
                // file moves into place.
                out.close( );
                in.close( );
            }

            // renameTo signals failure by returning false, so this turns it into an IOException
            // that takes the same ERROR path as a network failure.
            if( !partial.renameTo( file ) ) throw new IOException( "Unable to write " + path );

            broadcast( "DOWNLOADED", request, null );
        }
        catch( IOException ex ) {
            // getMessage can return null; String.valueOf turns that into the text "null", so the
            // extra always holds a string.
            broadcastError( request, String.valueOf( ex.getMessage( ) ) );
        }
        finally {
            if( connection != null ) connection.disconnect( );

            // Runs on every path: after a successful rename the .part file is gone and there is
            // nothing to delete, and after any failure this discards the partial body.
            partial.delete( );
        }
    }
}
