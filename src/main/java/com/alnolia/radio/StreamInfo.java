package com.alnolia.radio;

/**
 * What a station's server or a file says of a track: the song title and, for a live stream, its
 * listeners, status and bitrate.
 */
public class StreamInfo {
	private static final StreamInfo EMPTY = new StreamInfo("");

	public int currentListeners;
	public int serverStatus;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	private final String songTitle;

	public StreamInfo(String songTitle) {
		this.songTitle = songTitle != null ? songTitle : "";
	}

	public String getSongTitle() {
		return songTitle;
	}

	/**
	 * The one shared instance for no info; callers compare with it by reference.
	 */
	public static StreamInfo empty() {
		return EMPTY;
	}
}
