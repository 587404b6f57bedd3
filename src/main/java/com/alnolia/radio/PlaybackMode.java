package com.alnolia.radio;

/**
 * How an audio screen plays its items: this app streams them.
 */
public enum PlaybackMode {
	STREAM
}
