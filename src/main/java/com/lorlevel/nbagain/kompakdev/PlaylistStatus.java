/*
 * Lists the stages of loading, expanding and saving a playlist, with a cancelled or failed end for
 * each.
 */
package com.lorlevel.nbagain.kompakdev;

/** What the playlist manager last did with a playlist; kept by name in its preferences. */
public enum PlaylistStatus {
	UNKNOWN, FRESH, STALE, NOT_FOUND, LOADING, EXPANDING, SAVING, EXPANDED, SAVED,
	CANCELLED_LOADING, CANCELLED_EXPANDING, ERROR_LOADING, ERROR_EXPANDING, ERROR_SAVING
}
