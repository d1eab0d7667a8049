/*
 * The states group by step: loading, expanding and saving each have a running state, results and
 * an error state.
 */
package com.mivorio.dev22397.app273762;

/**
 * Where a playlist manager is with its playlist; each manager keeps it in its preferences file.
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
