/*
 * Reports whether the active network is connected, using a static application Context set by init.
 * Before init, or when there is no ConnectivityManager, it reports offline.
 */
package com.jalmelin.musicreggae;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online. AudioCacheService hands it its Context in onCreate.
 */
final
class ConnectivityChecker
{
    private static Context appContext;

    private
    ConnectivityChecker( )
    {}

    static
    void init( Context context )
    {
        // The application Context is stored, so the static field does not hold the Service that
        // passed it in.
        appContext = context.getApplicationContext( );
    }

    static
    boolean isOnline( )
    {
        if( appContext == null ) return false;

        ConnectivityManager manager = (ConnectivityManager)
            appContext.getSystemService( Context.CONNECTIVITY_SERVICE );
        if( manager == null ) return false;

        NetworkInfo info = manager.getActiveNetworkInfo( );

        // No active network counts as offline.
        return ( info != null && info.isConnected( ) );
    }
}
