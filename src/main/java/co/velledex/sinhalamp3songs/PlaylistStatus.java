/*
 * Each operation has an in-progress, done, error and cancelled constant; UNKNOWN, FRESH, STALE and
 * NOT_FOUND describe load results.
 */
package co.velledex.sinhalamp3songs;

/**
 * Where a PlaylistManager stands with its playlist. The managers store its name() in their shared
 * preferences and broadcast extras, and the screens turn it back with valueOf.
 */
public enum PlaylistStatus {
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
