package com.jalmelin.musicreggae;

/**
 * One entry of the audio cache: where its file is, whether that file is there to play, and how
 * its download stands.
 */
public
class CacheItem
{
    public
    enum CacheStatus
    {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    /**
     * An empty path means the entry has no file.
     */
    String path = "";
    boolean available;
    CacheStatus status = CacheStatus.READY;
    /**
     * Stored as given by updateProgress; no range is checked here.
     */
    int progress;

    public static
    CacheItem empty( )
    {
        return new CacheItem( );
    }
}
