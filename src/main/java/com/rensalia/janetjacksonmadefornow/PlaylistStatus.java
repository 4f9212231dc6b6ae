/*
 * Lists the states a playlist manager can be in while it loads, expands and saves, along with the
 * outcome of each step.
 */
package com.rensalia.janetjacksonmadefornow;

/**
 * The state of a playlist manager. The names are persisted, so their spelling is fixed.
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
