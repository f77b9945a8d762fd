/*
 * Names the states of the playlist manager's loading, expanding and saving work, each with an
 * in-progress value, its outcomes and an error value.
 */
package com.Belvera.Sounds.Notification.Effects.Music.Ringtones;

/**
 * The last status of the playlist manager, stored by name in its preferences.
 */
public enum PlaylistManagerStatus {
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
