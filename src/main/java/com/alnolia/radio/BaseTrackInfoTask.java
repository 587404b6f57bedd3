package com.alnolia.radio;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a track's info off the main thread and hands it to its Callback; null when it could not.
 */
public abstract class BaseTrackInfoTask<Params> extends AsyncTask<Params, Void, StreamInfo> {
	public abstract static class Callback {
		protected abstract void onResult(boolean success, StreamInfo info);
	}

	private final Callback callback;

	protected BaseTrackInfoTask(Callback callback) {
		this.callback = callback;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			// Nothing is left to free.
		}
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		callback.onResult(info != null, info);
	}
}
