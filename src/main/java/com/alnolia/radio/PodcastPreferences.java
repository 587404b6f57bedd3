package com.alnolia.radio;

import android.content.Context;

/**
 * How the audio screens play their items.
 */
public final class PodcastPreferences {
	/**
	 * This app streams every item; it offers no other mode.
	 */
	public static PlaybackMode getPlaybackMode(Context context) {
		return PlaybackMode.STREAM;
	}
}
