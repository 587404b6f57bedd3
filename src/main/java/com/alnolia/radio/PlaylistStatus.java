package com.alnolia.radio;

/**
 * What went wrong, in a PlaylistManager's ERROR broadcast.
 */
public enum PlaylistStatus {
	ERROR_EXPANDING,
	ERROR_SAVING
}
