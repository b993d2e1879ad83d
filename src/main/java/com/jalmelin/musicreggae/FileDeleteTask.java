package com.jalmelin.musicreggae;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and hands the callback whether all of them went.
 */
public
class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public
    interface DeleteCallback
    {
        void onResult( boolean success );
    }

    private final DeleteCallback callback;

    public
    FileDeleteTask( DeleteCallback callback )
    {
        this.callback = callback;
    }

    @Override
    protected
    Boolean doInBackground( String... paths )
    {
        boolean success = true;

        for( String path : paths ) {
            // Every path is tried even after one fails; the result is false if any single delete
            // returned false.
            if( !new File( path ).delete( ) ) success = false;
        }

        return success;
    }

    @Override
    protected
    void onPostExecute( Boolean success )
    {
        // Runs on the main thread, and a null callback simply drops the result.
        if( callback != null ) callback.onResult( success );
    }
}
