package com.jalmelin.musicreggae;

/**
 * The state of the playlist that Audio558712_PlaylistManager writes to shared preferences.
 */
enum PlaylistStatus {
    /**
     * After a first launch the status reads SAVED, and on the next launch FRESH, as AppTest
     * checks.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
