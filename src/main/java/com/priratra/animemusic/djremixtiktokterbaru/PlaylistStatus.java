package com.priratra.animemusic.djremixtiktokterbaru;

/**
 * Where a playlist manager stands; its name is kept in shared preferences and sent with the
 * manager's broadcasts.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
