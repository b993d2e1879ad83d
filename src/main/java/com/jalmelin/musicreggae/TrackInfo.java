package com.jalmelin.musicreggae;

/**
 * The tags of an audio track that the track info dialog shows.
 */
final class TrackInfo {
    /**
     * TrackInfoFetcher turns missing tags into empty strings, so none of these is null when it
     * builds them.
     */
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
