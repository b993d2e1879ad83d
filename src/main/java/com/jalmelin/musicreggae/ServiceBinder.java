package com.jalmelin.musicreggae;

import android.os.Binder;

/**
 * The binder that a local service returns from onBind: it hands the service itself to the client.
 */
public
class ServiceBinder<T> extends Binder
{
    /**
     * Handed to the client as is, so a client in the same process calls the service object
     * directly.
     */
    private final T service;

    public
    ServiceBinder( T service )
    {
        this.service = service;
    }

    public
    T getService( )
    {
        return service;
    }
}
