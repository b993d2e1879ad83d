package com.jalmelin.musicreggae;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's entries, by uri. The saver writes it from its own thread, so the entries are
 * kept in a ConcurrentHashMap.
 */
public
class AudioCacheMap
{
    public
    interface EntryRemovedListener
    {
        void onEntryRemoved( String uri, String filepath, boolean deleted );
    }

    /**
     * Shared and has no listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap( null );

    /**
     * The leading int of every cache file. read rejects a file that lacks it.
     */
    private static final int FORMAT = 0x4D524331;

    EntryRemovedListener entryListener;
    /**
     * Told only of status changes made through setStatus.
     */
    AudioCacheApi.StatusListener itemListener;

    /**
     * ConcurrentHashMap refuses null keys, hence the null checks before each lookup.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>( );

    public
    AudioCacheMap( EntryRemovedListener entryListener )
    {
        this.entryListener = entryListener;
    }

    /**
     * Returns the entry for the uri, adding a new one when there is none. A null or empty uri
     * has no entry.
     */
    private
    CacheItem obtain( String uri )
    {
        if( uri == null || uri.length( ) == 0 ) return null;

        CacheItem item = items.get( uri );
        if( item == null ) {
            // A new entry is READY with an empty path, not available and at progress 0.
            item = CacheItem.empty( );
            items.put( uri, item );
        }

        return item;
    }

    private static
    boolean hasFile( CacheItem item )
    {
        // Counts as having a file only when flagged available, given a path, and the file exists
        // on disk.
        return ( item.available &&
                 item.path.length( ) > 0 &&
                 new File( item.path ).exists( ) );
    }

    public
    boolean isCached( String uri )
    {
        // The null check comes first because ConcurrentHashMap throws on a null key.
        return ( uri != null && items.containsKey( uri ) );
    }

    public
    boolean isAvailable( String uri )
    {
        return getItem( uri ).available;
    }

    public
    CacheItem getItem( String uri )
    {
        CacheItem item = ( uri != null ? items.get( uri ) : null );

        // An unknown uri gets a fresh item that is not stored, so changes made to it are lost.
        return ( item != null ? item : CacheItem.empty( ) );
    }

    public
    String getPath( String uri )
    {
        return getItem( uri ).path;
    }

    public
    void setPath( String uri, String path )
    {
        CacheItem item = obtain( uri );
        // A null path is stored as "", so write and hasFile never meet null.
        if( item != null ) item.path = ( path != null ? path : "" );
    }

    public
    void setFlag( String uri, boolean flag )
    {
        CacheItem item = obtain( uri );
        if( item != null ) item.available = flag;
    }

    /**
     * Sets the status, adding a missing entry, and tells itemListener when the status changes.
     */
    public
    void setStatus( String uri, CacheItem.CacheStatus status )
    {
        CacheItem item = obtain( uri );
        // An unchanged status does not notify the listener.
        if( item == null || item.status == status ) return;

        item.status = status;

        if( itemListener != null ) {
            itemListener.onStatusChanged( uri, status );
        }
    }

    public
    void updateProgress( String uri, int progress )
    {
        CacheItem item = obtain( uri );
        if( item != null ) item.progress = progress;
    }

    public
    String getDirectory( )
    {
        return new File( Environment.getExternalStorageDirectory( ),
                         "Android/data/com.jalmelin.musicreggae/files/audio" ).getAbsolutePath( );
    }

    /**
     * A new file in getDirectory( ) named after the uri's last segment. A name that an existing
     * file has is numbered: song.mp3, song-1.mp3, song-2.mp3 ...
     */
    public
    String createPath( String uri )
    {
        String name = Uri.parse( uri ).getLastPathSegment( );
        // A uri with no last segment is saved as "audio".
        if( name == null || name.length( ) == 0 ) name = "audio";

        int dot = name.lastIndexOf( '.' );
        // dot > 0 keeps a leading-dot name whole. "song.mp3" gives "song" and ".mp3", while ".mp3"
        // gives base ".mp3" and no extension.
        String base = ( dot > 0 ? name.substring( 0, dot ) : name );
        String extension = ( dot > 0 ? name.substring( dot ) : "" );

        File file = new File( getDirectory( ), name );
        for( int number = 1; file.exists( ); number++ ) {
            file = new File( getDirectory( ), base + "-" + number + extension );
        }

        return file.getAbsolutePath( );
    }

    /**
     * Takes each of the other map's entries that this one lacks or holds without a file. Where
     * both hold a file for a uri at different paths, this one's is kept and the other's deleted.
     */
    public
    void mergeFrom( AudioCacheMap other )
    {
        for( Map.Entry<String, CacheItem> entry : other.items.entrySet( ) ) {
            String uri = entry.getKey( );
            CacheItem theirs = entry.getValue( );
            CacheItem mine = items.get( uri );

            // Their entry replaces mine only when mine is missing or has no file. Otherwise mine
            // stays.
            if( mine == null || !hasFile( mine ) ) {
                items.put( uri, theirs );
            }
            else if( hasFile( theirs ) && !mine.path.equals( theirs.path ) ) {
                // The listener is told whether the file was actually deleted.
                boolean deleted = new File( theirs.path ).delete( );

                if( entryListener != null ) {
                    entryListener.onEntryRemoved( uri, theirs.path, deleted );
                }
            }
        }
    }

    public
    void read( DataInputStream in ) throws IOException
    {
        if( in.readInt( ) != FORMAT ) throw new IOException( "Not an audio cache file" );

        int count = in.readInt( );

        for( int i = 0; i < count; i++ ) {
            String uri = in.readUTF( );
            CacheItem item = CacheItem.empty( );

            item.path = in.readUTF( );
            item.available = in.readBoolean( );
            try {
                // An unknown status name becomes an IOException, so a bad file reads as an error.
                item.status = CacheItem.CacheStatus.valueOf( in.readUTF( ) );
            }
            catch( IllegalArgumentException ex ) {
                throw new IOException( ex );
            }
            item.progress = in.readInt( );

            // When a uri appears twice, the later entry wins.
            items.put( uri, item );
        }
    }

    public
    void write( DataOutputStream out ) throws IOException
    {
        // Copied first, so the count written matches the entries written even while another thread
        // changes items.
        Map<String, CacheItem> snapshot = new HashMap<>( items );

        out.writeInt( FORMAT );
        out.writeInt( snapshot.size( ) );

        for( Map.Entry<String, CacheItem> entry : snapshot.entrySet( ) ) {
            CacheItem item = entry.getValue( );

            out.writeUTF( entry.getKey( ) );
            out.writeUTF( item.path );
            out.writeBoolean( item.available );
            out.writeUTF( item.status.name( ) );
            out.writeInt( item.progress );
        }
    }
}
