package com.jalmelin.musicreggae;

/**
 * One track of a playlist. The type is its entry in the track types array: "audio" for a file,
 * "shoutcast" for a stream.
 */
final class AudioItem {
    /**
     * May be null or empty. Such a track gets no info and no download menu.
     */
    final String file;
    final String title;
    final String description;
    final String type;

    AudioItem(String file, String title, String description, String type) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
