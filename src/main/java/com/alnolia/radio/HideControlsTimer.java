package com.alnolia.radio;

import android.os.Handler;

/**
 * Runs its task every intervalMillis once tickRunnable is posted, until running is cleared and the
 * post removed. The owner posts and removes it on handler.
 */
public class HideControlsTimer {
	final Handler handler = new Handler();
	final long intervalMillis = 600;
	boolean running;

	final Runnable tickRunnable;

	public HideControlsTimer(final Runnable task) {
		tickRunnable = new Runnable() {
			@Override
			public final void run() {
				task.run();
				if (running) {
					handler.postDelayed(this, intervalMillis);
				}
			}
		};
	}
}
