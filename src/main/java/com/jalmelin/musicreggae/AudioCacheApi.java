package com.jalmelin.musicreggae;

/**
 * What AudioCacheService offers to the clients that bind it.
 */
public
interface AudioCacheApi
{
    interface StatusListener
    {
        void onStatusChanged( String uri, CacheItem.CacheStatus status );
    }

    /**
     * Audio558712 calls getCachedPath only after this returns true.
     */
    boolean isAvailable( String uri );

    String getCachedPath( String uri );
}
