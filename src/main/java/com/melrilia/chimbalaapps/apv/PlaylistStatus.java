package com.melrilia.chimbalaapps.apv;

/** What a PlaylistManager is doing or last did; stored by name in its preferences. */
public enum PlaylistStatus {
    /**
     * Stored by name, so renaming or removing a constant breaks reading statuses already stored.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
