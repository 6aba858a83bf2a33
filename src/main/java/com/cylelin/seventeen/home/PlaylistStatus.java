/*
 * Lists the states of loading, expanding and saving a playlist, with a success, error or cancel
 * outcome for each step.
 */
package com.cylelin.seventeen.home;

/**
 * The steps and outcomes of PlaylistManager, stored by name in its preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    ERROR_SAVING,
    SAVED,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING,
    EXPANDED,
    ERROR_EXPANDING
}
