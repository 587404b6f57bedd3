/*
 * Reads the title tag of the first asset descriptor passed in, on the task's background thread,
 * and gives a StreamInfo to the base task, or null when the source cannot be read.
 */
package com.alnolia.radio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the title tag of an audio file among the app's assets.
 */
public class AssetTrackInfoTask extends BaseTrackInfoTask<AssetFileDescriptor> {
	public AssetTrackInfoTask(Callback callback) {
		super(callback);
	}

	@Override
	protected StreamInfo doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
			return new StreamInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
		} catch (RuntimeException e) {
			// A source that MediaMetadataRetriever cannot read throws a runtime exception, and
			// null then stands for no info.
			return null;
		} finally {
			release(retriever);
		}
	}
}
