package com.jalmelin.musicreggae;

/**
 * What a Shoutcast stream tells of itself: its station, genre, bitrate and what is playing.
 */
final class Metadata {
    /**
     * Means no metadata at all. Every field is an empty string, never null.
     */
    static final Metadata EMPTY = new Metadata("", "", "", "");

    final String stationName;
    final String genre;
    final String bitrate;
    final String streamTitle;

    Metadata(String stationName, String genre, String bitrate, String streamTitle) {
        this.stationName = stationName;
        this.genre = genre;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }
}
