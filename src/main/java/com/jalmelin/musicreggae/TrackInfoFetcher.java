package com.jalmelin.musicreggae;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the artist, album and year tags of a track, from a file path or an http(s) URL, off the
 * main thread, and hands them to the callback: null when it can read none.
 */
final class TrackInfoFetcher
extends AsyncTask<String, Void, TrackInfo> {
    private final TrackInfoCallback callback;

    TrackInfoFetcher(TrackInfoCallback callback) {
        this.callback = callback;
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    @Override
    protected TrackInfo doInBackground(String... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first source is used.
            String source = sources[0];
            if (source.startsWith("http://") || source.startsWith("https://")) {
                // The form with a header map takes a network URI, while setDataSource(String)
                // takes a file path.
                retriever.setDataSource(source, new HashMap<String, String>());
            } else {
                retriever.setDataSource(source);
            }
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // Null only when all three tags are missing. One tag is enough for a result, and the
            // others become empty strings.
            if (artist == null && album == null && year == null) {
                return null;
            }
            return new TrackInfo(TrackInfoFetcher.text(artist), TrackInfoFetcher.text(album), TrackInfoFetcher.text(year));
        }
        catch (RuntimeException runtimeException) {
            // setDataSource throws IllegalArgumentException or RuntimeException for a source it
            // can't read.
            return null;
        }
        finally {
            try {
                // release is declared to throw IOException. A failure there is ignored so the
                // result still reaches the callback.
                retriever.release();
            }
            catch (IOException iOException) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // Called without a null check, so the callback must not be null.
        this.callback.onTrackInfo(trackInfo);
    }
}
