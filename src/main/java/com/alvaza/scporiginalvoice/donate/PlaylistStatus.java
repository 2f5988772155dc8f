/*
 * PlaylistListenerHolder turns received names back into constants with valueOf, so renaming a
 * constant breaks values that still carry the old name.
 */
package com.alvaza.scporiginalvoice.donate;

/**
 * The status of the playlist managers' last job. It is stored by name in shared preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
