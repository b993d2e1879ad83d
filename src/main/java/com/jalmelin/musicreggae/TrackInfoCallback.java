package com.jalmelin.musicreggae;

/**
 * TrackInfoFetcher calls this on the main thread, from onPostExecute.
 */
interface TrackInfoCallback {
    /**
     * The track info is null when no tag could be read.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
