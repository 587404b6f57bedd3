/*
 * Keeps one MediaPlayer for the current playlist item, together with a PlaybackState that it
 * mirrors into the playlist. Bound screens set the playlist, auto-start and repeat mode directly;
 * started intents carrying the action strings play, pause, stop or skip. play builds a new player
 * for each item and prepares it asynchronously. On completion it asks the playlist for the next
 * index, and on error it releases the player and broadcasts a message. Each state change is
 * broadcast locally, and any state other than Stopped keeps the service in the foreground with a
 * notification.
 */
package com.alnolia.radio;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's items on a MediaPlayer. Screens bind to it for its state and send it the
 * actions its get*Action() methods name; it reports state, now-playing text, position, track and
 * errors by local broadcasts. While it plays, its notification opens the playlist's activity.
 */
public class AudioService extends Service {
	public enum PlaybackState {
		Stopped, Preparing, Playing, Paused
	}

	private static final String ACTION = "com.alnolia.radio.audio.action.";
	private static final String BROADCAST = "com.alnolia.radio.broadcast.";
	private static final String EXTRA = "com.alnolia.radio.extra.";
	private static final String CHANNEL = "audio_playback";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * The kind of screen that drives the player, as the screens set it.
	 */
	public int playerType;

	private boolean autoStart;
	private Playlist playlist;
	private MediaPlayer player;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	private String nowPlayingText = "";

	@Override
	public void onCreate() {
		super.onCreate();
		// Notification channels exist only from Android O onward; on older versions
		// NotificationCompat ignores the channel id given to the builder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL, getString(R.string.audio_playback_notification_channel),
							NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder that wraps this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent gives an empty action, which matches none of the branches below.
		String action = intent != null ? intent.getAction() : "";
		if (getPlayAction().equals(action)) {
			int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
			// Resumes in place only when paused and the request names no track (-1) or the current
			// one. For example, PLAY with index 3 while paused on track 2 starts track 3 from its
			// beginning.
			if (state == PlaybackState.Paused && playlist != null && (index == -1 || playlist.isCurrentIndex(index))) {
				player.start();
				setState(PlaybackState.Playing);
			} else {
				play(index);
			}
		} else if (getPauseAction().equals(action) && state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
			// Reports where playback paused, so screens can show that position.
			send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", getCurrentPosition()));
		} else if (getStopAction().equals(action)) {
			releasePlayer();
			stopSelf();
		} else if (getPreviousAction().equals(action) && playlist != null) {
			play(playlist.previous());
		} else if (getNextAction().equals(action) && playlist != null) {
			play(playlist.next(Playlist.AdvanceTrigger.MANUAL));
		}
		// The system does not restart the service after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		super.onDestroy();
	}

	/**
	 * Plays the playlist's item at index, or its first item when index is not valid. When the
	 * item ends, the playlist's repeat mode and order pick the next one.
	 */
	private void play(int index) {
		// With an empty or missing playlist, the current player is left untouched.
		if (playlist == null || playlist.getCount() == 0) {
			return;
		}
		// Uses freePlayer rather than releasePlayer, so moving between tracks broadcasts no
		// Stopped state and does not drop the notification.
		freePlayer();
		// For example, index -1 from a PLAY without TRACK_INDEX starts at item 0.
		playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : 0);
		currentItem = playlist.getCurrentItem();
		// An item without a title shows its uri instead.
		nowPlayingText = currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
		send(new Intent(BROADCAST + "TRACK_CHANGED"));
		send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
		setState(PlaybackState.Preparing);

		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				mediaPlayer.start();
				setState(PlaybackState.Playing);
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				int next = playlist.next(Playlist.AdvanceTrigger.AUTOMATIC);
				// An index of -1 means the playlist, under its repeat mode, has nothing more to
				// play, so playback stops.
				if (next == -1) {
					releasePlayer();
				} else {
					play(next);
				}
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
				fail();
				// Returning true marks the error as handled, so MediaPlayer does not also call the
				// completion listener.
				return true;
			}
		});
		try {
			if (currentItem.isAsset()) {
				AssetFileDescriptor file = getAssets().openFd(currentItem.getAssetPath(playlist.assetFolder));
				player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				// MediaPlayer allows the descriptor to be closed as soon as setDataSource returns.
				file.close();
			} else {
				player.setDataSource(currentItem.uri);
			}
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// A source that cannot be opened or set is reported the same way as a playback error.
			fail();
		}
	}

	private void fail() {
		releasePlayer();
		send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
				getString(R.string.audio_error_playing, nowPlayingText)));
	}

	/**
	 * Frees the MediaPlayer; playback is stopped.
	 */
	public void releasePlayer() {
		freePlayer();
		// Skips a second Stopped broadcast when the player is already stopped.
		if (state != PlaybackState.Stopped) {
			setState(PlaybackState.Stopped);
		}
	}

	/**
	 * Frees the MediaPlayer without a state change, as when the next track follows.
	 */
	private void freePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// Keeps playlist.state in step, so anything reading the playlist sees the player's
			// state.
			playlist.state = newState;
		}
		send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
				.putExtra(EXTRA + "PLAYER_TYPE", playerType));
		if (newState == PlaybackState.Stopped) {
			// Passing true also removes the notification.
			stopForeground(true);
		} else {
			// The notification opens the playlist's activity with fromNotification set.
			// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from outside an
			// activity.
			Intent open = new Intent().setClassName(this, playlist.activityClassName).putExtra("fromNotification", true)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL)
					.setSmallIcon(android.R.drawable.ic_media_play)
					.setContentTitle(nowPlayingText)
					.setContentIntent(PendingIntent.getActivity(this, 0, open,
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
					.build());
		}
	}

	private void send(Intent broadcast) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast.addCategory(Intent.CATEGORY_DEFAULT));
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * The service plays from this playlist from now on; with autostart set it starts its current
	 * item at once.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			// A newly set playlist takes on the player's current state at once.
			playlist.state = state;
			if (autoStart) {
				// With auto-start on, setting a playlist immediately plays its current index,
				// replacing whatever was playing.
				play(playlist.getCurrentIndex());
			}
		}
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		// Without a playlist, the requested repeat mode is discarded.
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.PlaylistOrder getPlaylistOrder() {
		return playlist != null ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isActive() {
		return state != PlaybackState.Stopped;
	}

	/**
	 * Whether the current item comes over the network rather than from the app's assets.
	 */
	public boolean isStreaming() {
		return currentItem != null && !currentItem.isAsset();
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/**
	 * The position in milliseconds while playing or paused, else -1.
	 */
	public int getCurrentPosition() {
		// Returns -1 while preparing or stopped, when the player has no meaningful position.
		return player != null && (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}
}
