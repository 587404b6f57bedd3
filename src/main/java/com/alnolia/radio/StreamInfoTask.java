/*
 * Builds a StreamInfo from the title tag of the first URI, read in the background through
 * BaseTrackInfoTask. A read that fails gives null.
 */
package com.alnolia.radio;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title tag of a remote audio file.
 */
public class StreamInfoTask extends BaseTrackInfoTask<String> {
	public StreamInfoTask(Callback callback) {
		super(callback);
	}

	@Override
	protected StreamInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The empty header map means the request sends no extra headers.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return new StreamInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
		} catch (RuntimeException e) {
			// Null, not StreamInfo.empty(), is what a failed read returns.
			return null;
		} finally {
			release(retriever);
		}
	}
}
