package com.jalmelin.musicreggae;

/**
 * The app's audio service, as far as this code reaches it: the playlist manager hands it each
 * playlist that it loads or expands, and it keeps that playlist. Playback is not part of this code.
 */
final class AudioService {
    /**
     * volatile, so a playlist set on one thread is seen by readers on another.
     */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
