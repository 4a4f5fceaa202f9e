/*
 * Plain status values with no behaviour; nothing in this code depends on the order of the
 * constants.
 */
package com.elrizo.SonuNigamSongs;

/**
 * What PlaylistManager is doing, or how its last request ended.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
