/*
 * Names the load, expand and save phases of a playlist, each with in-progress, done, error and
 * cancelled outcomes, plus UNKNOWN and NOT_FOUND.
 */
package com.mivorio.dev430593.app453820;

/**
 * State of a set's PlaylistManager, kept by name in its shared preferences so that the screens
 * can read it without the service.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	/** loaded, and no older than the maximum age asked for */
	FRESH,
	/** the file exists but is older than the maximum age asked for */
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
