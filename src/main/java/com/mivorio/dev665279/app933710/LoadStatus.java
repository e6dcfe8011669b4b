/*
 * Flat status set: each job has an in-progress value, success values and an error value, and only
 * LOAD and EXPAND have a cancelled value.
 */
package com.mivorio.dev665279.app933710;

/**
 * Where a playlist manager stands with its LOAD, EXPAND and SAVE jobs. The names are stored in
 * SharedPreferences and sent in broadcasts, so they must not change.
 */
public enum LoadStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING,
    SAVING, SAVED, ERROR_SAVING,
    EXPANDING, EXPANDED, ERROR_EXPANDING,
    CANCELLED_LOADING, CANCELLED_EXPANDING
}
