package com.mivorio.dev245803.app671607;

/**
 * What Podcast26253_PlaylistManager is doing or last did; persisted and broadcast by name.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, CANCELLED_LOADING, STALE, FRESH, NOT_FOUND, ERROR_LOADING,
    EXPANDING, CANCELLED_EXPANDING, EXPANDED, ERROR_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
