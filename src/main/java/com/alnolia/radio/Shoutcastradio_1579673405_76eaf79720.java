/*
 * Drives the radio playlist screen: it builds or loads a playlist, binds to AudioService to play
 * it, and shows playback state in a play/pause/stop bar, a time label and a RecyclerView list.
 * Playback commands go to the service as started-service intents. The UI is updated from the bound
 * service object and from local broadcasts, which are received only between onStart and onStop.
 * When the playlist is expandable, it comes from the playlist manager service, whose LOADED and
 * EXPANDED broadcasts replace the playlist field, reconcile it with the service's copy and rebind
 * the adapter. Long-press menu actions cover track info dialogs, download and cache control, and
 * setting a track as ringtone, notification or alarm sound once storage and system-settings
 * permissions are held.
 */
package com.alnolia.radio;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 *
 * Activity that supplies a simple UI for controlling the AudioService, which
 * actually does the work playing the audio.  It builds the playlist, passes it
 * to the audio service, and listens to broadcasts from it to update the UI.
 *
 */
public class Shoutcastradio_1579673405_76eaf79720 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistAdapterListener {
	/**
	 * Player state and current track go to the activity's own preferences. The two mode keys are
	 * stored in the com.alnolia.radio.AudioActivity preferences instead.
	 */
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	/**
	 * Read back by nothing in this class; setShuffleMode and setRepeatMode write these two keys as
	 * the enum constant names, for example "SHUFFLE" or "ALL_TRACKS".
	 */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

	// Dialogs
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for the managed dialogs. The progress dialog is shown first and its onPrepareDialog
	 * starts the lookup. When the lookup finishes, showTrackInfo removes the progress dialog and
	 * shows the info dialog.
	 */
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	// Requests
	private static final int REQUEST_RINGTONE_PERMISSIONS = 1;
	/**
	 * These request codes also act as the pending ringtone kind: setRingtoneWithPermission stores
	 * the code in pendingRingtoneType, and onRequestPermissionsResult maps 1, 2 and 3 back to the
	 * RingtoneManager ringtone, notification and alarm types.
	 */
	private static final int REQUEST_NOTIFICATION_PERMISSIONS = 2;
	private static final int REQUEST_ALARM_PERMISSIONS = 3;
	/**
	 * Passed to startActivityForResult when the user is sent to the system write-settings screen;
	 * onActivityResult matches it to retry the pending ringtone request.
	 */
	private static final int REQUEST_SETTINGS_PERMISSIONS = 50;

	// Context menu groups
	private static final int CM_GROUP_RINGTONE = 1;
	/**
	 * The group id tells which action a context menu entry carries, and the item id holds the
	 * playlist position of the row, which onContextItemSelected reads back with getItemId.
	 */
	private static final int CM_GROUP_NOTIFICATION = 2;
	private static final int CM_GROUP_ALARM = 3;
	private static final int CM_GROUP_SHARE = 4;
	private static final int CM_GROUP_TRACK_INFO = 6;
	private static final int CM_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CM_GROUP_DOWNLOAD = 12;
	private static final int CM_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CM_GROUP_PLAY = 14;
	private static final int CM_GROUP_PLAY_FROM_START = 15;
	private static final int CM_GROUP_PAUSE = 16;
	private static final int CM_GROUP_STOP = 17;
	private static final int CM_GROUP_CLEAR = 18;
	private static final int CM_GROUP_ERASE_FILE = 19;

	private static boolean showHints = true;
	/**
	 * Static, so every instance of this activity shares one policy; isAdEnabled queries it with
	 * the key "none".
	 */
	private static AndromoActivity.AdPolicy adPolicy = new AndromoActivity.AdPolicy();

	private int controlsColor;
	private String statusText;
	/**
	 * Set in onServiceConnected and cleared in onDestroy; most methods test it for null before
	 * use, because commands may arrive before the bind completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * Bound service used for direct cache calls; when it is null, the download, delete and cancel
	 * paths fall back to started-service intents.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop so a background pass does not outlive the visible activity.
	 */
	private SyncCacheTask syncTask;

	/**
	 * Inflated once in onCreateDialog and kept so onPrepareDialog and onSaveInstanceState can
	 * reach the dialog's text and scroll views.
	 */
	private View trackInfoView;

    // These enable it to display track info even when rotating the screen
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is non-null while the progress dialog is up, and it
	 * is saved as a Parcelable so a recreated activity reopens the progress dialog and restarts
	 * the lookup.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running lookup task, kept so cancelling the progress dialog or destroying the activity
	 * can cancel it.
	 */
	BaseTrackInfoTask trackInfoTask;
	/**
	 * isNewMetadata compares a stream URL with this value; when they match, the live-stream
	 * metadata lookup is skipped and empty info is shown instead.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the playlist comes from the playlist manager instead of a fixed builder. It
	 * decides whether onStop saves the playlist and whether onRestart reloads ads.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onCreate only on a fresh launch that did not come from the notification. It is
	 * consumed by whichever of onServiceConnected and refreshPlaylistView first sees both a
	 * playlist and a service.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show refresh progress that arrived before refreshMenuItem existed;
	 * onCreateOptionsMenu honours it by calling showRefreshAction.
	 */
	private boolean refreshProgressVisible;
	/**
	 * Keeps the refresh entry in the options menu; when it is false, onCreateOptionsMenu removes
	 * that entry.
	 */
	private boolean needsRefresh;
	/**
	 * True while the track info dialog is meant to be visible; onPrepareDialog fills the dialog
	 * only when this is set, and it is saved across recreation.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	private AudioCacheApi audioCacheApi;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo, and the share paths pass it to
	 * AppInfo.getName for the fallback text.
	 */
	int defaultArtResId = -1;
	/**
	 * Together with pendingTrackIndex, this holds the request code and the row position across the
	 * permission prompt or the settings screen; -1 in both means nothing is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;

	private Toast toast = null;
	private int toolbarColor = -536870913;
	private int toolbarAccentColor = -536870913;

	/**
	 * Together with bindRequested, this stops onStart from binding twice: bindRequested covers the
	 * gap between bindService and onServiceConnected.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	private boolean timeVisible = false;
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Row index from the launch intent extra "AutoPlayTrack"; -1 means none. It takes priority
	 * over the generic play-from-track-0 auto-play.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Adopts the service's playlist when the service already holds the same one; otherwise it
	 * hands over this activity's playlist. It then performs any auto-play that is still pending.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// Unwraps the local binder to reach the AudioService instance directly, so later calls
			// skip intents for reads such as state and position.
			ServiceBinder b = (ServiceBinder) binder;
			audioService = (AudioService) b.serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();

            // A service that is paused on this playlist starts the hide timer, whose ticks toggle
            // the time label's visibility.
            if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startHideTimer();
            }

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist is adopted only when isSamePlaylist matches. If it
				// is a different playlist, nothing is pushed, so another playlist's playback is
				// left running.
				if (servicePlaylist != null && servicePlaylist.getCount() != 0) {
					// If the service already holds our playlist, use the service's copy
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Replacing the field with the service's own object means index and state
						// changes made by either side are seen by both.
						playlist = servicePlaylist;

                        audioService.playerType = 3;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// An empty or missing service playlist is simply replaced by ours;
					// setAutoStart(false) keeps this hand-over from starting playback by itself.
					audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// The early return keeps the explicit launch track and the generic track-0
				// auto-play from both firing on the same connection.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
					return;
				}

				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Points the bound cache service at the shared cache file, then asks the loader to merge the
	 * per-activity cache file into it.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder b = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) b.serviceReference.get();
			cacheServiceBound = true;

			// Switch the cache service over to the shared cache file
			AudioCacheService cacheService = audioCacheService;
			// The boolean passed to switchCache differs by path: true when there was no current
			// cache name, false after the old cache has been saved and closed, and false when no
			// cache map is loaded.
			String cacheName = "audio_cache.dat";
			if (cacheName.length() > 0) {
				if (cacheService.cacheMap != null) {
					if (!cacheName.equals(cacheService.currentCacheName)) {
						if (cacheService.currentCacheName == null || cacheService.currentCacheName.length() <= 0) {
							cacheService.switchCache(cacheName, true);
						} else {
							cacheService.saveCache(cacheService.currentCacheName);
							cacheService.closeCache(cacheService.currentCacheName);
							cacheService.switchCache(cacheName, false);
						}
					}
				} else {
					cacheService.switchCache(cacheName, false);
				}
			}

			// A preference named "notfound_" plus the temp file name records that the file is
			// missing; when it is set, no merge is requested.
			boolean notFound = false;
			String tempName = "Shoutcastradio_1579673405_76eaf79720_cache.dat";
			if (tempName.length() > 0) {
				SharedPreferences settings = audioCacheService.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (settings != null) {
					String key = "notfound_".concat(tempName);
					notFound = settings.getBoolean(key, false);
				}

				if (!notFound) {
					if (!tempName.equals(audioCacheService.currentCacheName)) {
						Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
						intent.putExtra("com.alnolia.radio.extra.FILENAME", tempName);
						intent.putExtra("com.alnolia.radio.extra.MERGE_AND_DELETE", true);
						audioCacheService.startService(intent); // Start service makes sure this persists even after unbind
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// audioCacheApi is cleared together with the bound flag when the cache service goes
			// away.
			audioCacheApi = null;
		}
	};

	/**
	 * Each tick sets the time label to the visibility held in timeVisible and then flips the flag,
	 * so successive ticks alternate between shown and hidden.
	 */
	private HideControlsTimer hideControlsTimer = new HideControlsTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView == null) {
				return;
			}

			currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
			timeVisible = !timeVisible;
		}
	});

	/**
	 * Updates the seek bar and the time label from the service position. It reposts itself every
	 * 1000 ms while the service is playing, on the seek bar when one exists and otherwise on the
	 * time label.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int currentPosition = audioService.getCurrentPosition();
				// -1 means the service has no position; the label then shows 0:00 instead of a
				// formatted time.
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setTimeText(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(currentPosition);
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
				return;
			}

			int currentPosition = audioService.getCurrentPosition();
			if (currentPosition != -1) {
				setTimeText(TimeFormatter.format(currentPosition));
			} else {
				setTimeText("0:00");
			}

			if (audioService.isPlaying()) {
				currentTimeView.postDelayed(this, 1000);
			}
		}
	};

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				// A row with an item gets its title as the header and a track info entry; a row
				// without one only gets the generic header.
				menu.setHeaderTitle(item.title);

				menu.add(CM_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony; hasPhoneService is false only when a
			// TelephonyManager exists and reports PHONE_TYPE_NONE.
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(CM_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(CM_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(CM_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(CM_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		// An id of -1 carries no row position, so the base class handles it.
		if (id == -1) {
			return super.onContextItemSelected(item);
		}

		Intent shareIntent = null;

		switch (item.getGroupId()) {
			// Only stores the item and opens the progress dialog; the lookup itself starts in
			// onPrepareDialog.
			case CM_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						pendingTrackItem = audioItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;

			// On Android M and later without WRITE_SETTINGS, the user first goes through the
			// system settings screen; onActivityResult then resumes with the saved code and
			// position.
			case CM_GROUP_RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_RINGTONE_PERMISSIONS, id);
					} else {
						requestWriteSettings(REQUEST_RINGTONE_PERMISSIONS, id);
					}
				}
				break;

			case CM_GROUP_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_NOTIFICATION_PERMISSIONS, id);
					} else {
						requestWriteSettings(REQUEST_NOTIFICATION_PERMISSIONS, id);
					}
				}
				break;

			case CM_GROUP_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_ALARM_PERMISSIONS, id);
					} else {
						requestWriteSettings(REQUEST_ALARM_PERMISSIONS, id);
					}
				}
				break;

			case CM_GROUP_SHARE:
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							String listeningTo = describeItem(audioItem);
							// If no description text comes back, the app name is used in the
							// listening_to format instead.
							if (listeningTo.length() == 0) {
								listeningTo = getString(R.string.listening_to, AppInfo.getName(this, defaultArtResId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}

				}
				break;

			// Chains two PendingIntents. When the download finishes, the cache service fires a
			// play intent for this row, and that play intent carries a further PendingIntent that
			// makes the playlist manager reload the saved playlist JSON.
			case CM_GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {

						// A fresh request code for each PendingIntent stops Android from returning
						// an earlier play PendingIntent for another row, because PendingIntent
						// matching ignores extras.
						int requestId = RequestCodes.next();

						Playlist p = playlist;
						String listenerTitle = audioItem.title;

						Intent playIntent = new Intent("com.alnolia.radio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.alnolia.radio.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.alnolia.radio.extra.PLAYER_TYPE", 3);
						if (p != null) {
							playIntent.putExtra("com.alnolia.radio.extra.PLAYLIST_ID", p.id);
						}

						String prefix = Shoutcastradio_1579673405_76eaf79720_PlaylistManager.getActionPrefix();
						playIntent.putExtra("com.alnolia.radio.extra.PLAYLIST_MANAGER_PREFIX", prefix);

						if (listenerTitle != null && !listenerTitle.isEmpty()) {
							playIntent.putExtra("com.alnolia.radio.extra.TITLE", listenerTitle);
						}

						// Insert a listener to reload the playlist using PlaylistManager after downloading
						String playlistFilename = "Shoutcastradio_1579673405_76eaf79720_playlist.json";
						Intent loadPlaylistIntent = Shoutcastradio_1579673405_76eaf79720_PlaylistManager.createLoadIntent(this, playlistFilename);
						int loadPlaylistRequestId = RequestCodes.next();
						PendingIntent loadPlaylistListener = PendingIntent.getService(this, loadPlaylistRequestId, loadPlaylistIntent, 0);
						playIntent.putExtra("com.alnolia.radio.extra.PLAYLIST_LOAD_INTENT", loadPlaylistListener);

						PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
						if (pendingIntent != null) {
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent with AUTOPLAY set carries the same PendingIntent through
							// startService.
							if (audioCacheService != null) {
								audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
							} else {
								// Use startService for AudioCacheService to ensure it stays alive while downloading
								Intent downloadIntent = new Intent("com.alnolia.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.alnolia.radio.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.alnolia.radio.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.alnolia.radio.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}

							buildEventName();

							getString(R.string.Shoutcastradio_1579673405_76eaf79720_activity_title);
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Queues the file without playing it: directly on a bound cache service, or with
			// AUTOPLAY false through a started DOWNLOAD intent.
			case CM_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
						if (audioCacheService == null) {
							Intent intent = new Intent("com.alnolia.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.alnolia.radio.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.alnolia.radio.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							audioCacheService.queueDownload(audioItem.uri);
						}
					}
				}
				break;

			// Cancels only items that are QUEUED or DOWNLOADING. It sends FileDownloader the URI,
			// a timestamp and the current cache file name, and needs the bound cache service to
			// read the state.
			case CM_GROUP_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						AudioCacheService cacheService = audioCacheService;
						String uri = audioItem.uri;
						if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
							CacheItem.CacheState state = cacheService.cacheMap.getState(uri);
							if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
								Intent cancelIntent = new Intent("com.alnolia.radio.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
								cancelIntent.putExtra("com.alnolia.radio.extra.FROM_URI", uri);
								cancelIntent.putExtra("com.alnolia.radio.extra.TIMESTAMP", System.currentTimeMillis());
								cancelIntent.putExtra("com.alnolia.radio.extra.AUDIO_CACHE_FILENAME", cacheService.currentCacheName);
								cacheService.startService(cancelIntent);
							}
						}
					}
				}
				break;

			// Both entries go through playTrack, which sets the index and sends the service a PLAY
			// intent for that position.
			case CM_GROUP_PLAY:
			case CM_GROUP_PLAY_FROM_START:
				playTrack(id);

				buildEventName();

				getString(R.string.Shoutcastradio_1579673405_76eaf79720_activity_title);
				break;

			// Acts only when this row is the service's current track on the same playlist; pausing
			// any other row does nothing.
			case CM_GROUP_PAUSE:
				if (audioService != null && playlist != null) {
					boolean isServiceTrack = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean sameTrack = isServiceTrack && playlist.isCurrentIndex(id);

					if (sameTrack) {
                        audioService.playerType = 3;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;

			case CM_GROUP_STOP:
				if (audioService != null && playlist != null) {
					boolean isServiceTrack = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean sameTrack = isServiceTrack && playlist.isCurrentIndex(id);

					if (sameTrack) {
                        audioService.playerType = 3;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;

			// With a bound cache service, resets the row's cache entry to NONE with zero progress.
			// If the row is the service's current track, the player is also released. The list is
			// redrawn whenever either happened.
			case CM_GROUP_CLEAR:
				if (audioService != null && playlist != null) {
					boolean isServiceTrack = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean sameTrack = isServiceTrack && playlist.isCurrentIndex(id);
					boolean changed = false;

					if (sameTrack) {
                        audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.releasePlayer();

						if (audioCacheService != null) {
							audioCacheService.setItemProgressStatus(playlist.getFileName(id), 0, CacheItem.CacheState.NONE);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgressStatus(playlist.getFileName(id), 0, CacheItem.CacheState.NONE);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Deletes the cached copy of the row's file, directly on a bound cache service or
			// through a started DELETE intent.
			case CM_GROUP_ERASE_FILE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						if (audioCacheService == null) {
							Intent intent = new Intent("com.alnolia.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.alnolia.radio.extra.FROM_URI", audioItem.uri);
							startService(intent);
						} else {
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
					}
				}
				break;

            default:
                return super.onContextItemSelected(item);
		}

		return true;
	}

	// ================================================================================
	// region Lifecycle operations
	// ================================================================================

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void initAds() {
		super.initAds();
		findViewById(R.id.contentAdLayout);
		AdHelper.init();
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Shoutcastradio_1579673405_76eaf79720_activity_title);
	}

	@Override
	protected final String getScreenName() {
		return "Radio";
	}

	@Override
	protected final boolean isAdEnabled() {
		return adPolicy.allowsAds(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_RINGTONE_PERMISSIONS:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Uses the stored pendingTrackIndex, because the permission callback does not
					// carry the row position.
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case REQUEST_NOTIFICATION_PERMISSIONS:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case REQUEST_ALARM_PERMISSIONS:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Shoutcastradio_1579673405_76eaf79720_activity_title);

		boolean restoreTrackInfoDialog = false;
		boolean fromNotification = false;

		// The stub is inflated with the radio controls layout; an inflated id of -1 keeps the id
		// declared inside that layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only when not already set; the same lazy lookup is repeated in
		// updatePlayPauseButtons.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// From here on, playlistView is used without null checks in playTrack, the context menu
		// handlers and the receivers.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (defaultArtResId == -1) {
			defaultArtResId = AppInfo.getDefaultResId(this);
		}

		if (savedInstanceState != null) {
			restoreTrackInfoDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoreTrackInfoDialog;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A saved pending item means the lookup was still running at save time, so the
			// progress dialog is treated as a dialog to restore.
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				restoreTrackInfoDialog = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restoring the status text fills the track title at once, before the service
			// reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshProgressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent launchIntent = getIntent();
		if (launchIntent != null) {
			autoPlayTrackIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play happens only on a fresh start that did not come from the notification, so
		// rotating the screen or reopening from the notification does not restart playback.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// If the playlist manager is already loading, no second load is started; the activity
		// waits for its broadcast and restores only the menu flags.
		if (!Shoutcastradio_1579673405_76eaf79720_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				needsRefresh = true;

				// The maximum age sent with the load request is 24 × 60 × 60 × 1000 = 86,400,000
				// ms, or 0 when a track info dialog is being restored.
				long maxAge = 24 * 60 * 60 * 1000; // Default 24 hours
				if (restoreTrackInfoDialog || showingTrackInfo) {
					maxAge = 0;
				}

				Intent intent = new Intent("com.alnolia.radio.Shoutcastradio_1579673405_76eaf79720.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1579673405_76eaf79720_PlaylistManager.class);
				intent.putExtra("com.alnolia.radio.PlaylistManager.extra.FILENAME", "Shoutcastradio_1579673405_76eaf79720_playlist.json");
				intent.putExtra("com.alnolia.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(intent);
			} else {
				// A non-expandable playlist is built here from the fixed asset path with
				// sequential or current ordering and repeat off, then shown right away.
				Playlist.Builder playlistBuilder = new Playlist.Builder(this);
				playlistBuilder.path = "Shoutcastradio_1579673405_76eaf79720/radio_playlist_0";
				Playlist.Builder builder = playlistBuilder.withContext(this);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.order = getPlaylistOrder();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.activityClassName = getClass().getName();
				playlist = builder.build();

				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				// After recreation these flags already came from the bundle; on a fresh start they
				// are recomputed from Playlist.isExpandable.
				needsRefresh = playlistExpandable = Playlist.isExpandable(this);
			}

			if (Shoutcastradio_1579673405_76eaf79720_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdHelper.init();

		// The rotation at creation is stored in a field; nothing else in this class reads it.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Passing -1 makes applyColorTheme resolve the foreground colour from the toolbar theme.
		applyColorTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

				break;

			case DIALOG_TRACK_INFO_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling clears the task and the pending item and removes the dialog, so the
				// next showDialog builds it again and restarts the lookup.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;

							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					boolean titleHasText = trackInfoTitle != null && trackInfoTitle.length() > 0;
					String title = titleHasText ? trackInfoTitle : getString(R.string.track_has_no_title);
					titleText.setText(title);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after layout; this is how a recreated
						// dialog returns to the saved offset.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				// Live streams get a metadata task unless the URL matches lastBadHtml; for a
				// matching URL, empty info is shown straight away.
				if (item.trackType.isLiveStream()) {
					if (isNewMetadata(item.uri)) {
						pendingTrackItem = item;
						MetadataTask metadataTask = new MetadataTask(new BaseTrackInfoTask.Callback() {
							@Override
							protected void onResult(boolean success, StreamInfo info) {
								if (info == null) {
									info = StreamInfo.empty();
								}

								showTrackInfo(item, info);
							}
						});
						trackInfoTask = metadataTask;
						metadataTask.execute(item.uri);
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					pendingTrackItem = item;

					BaseTrackInfoTask.Callback callback = new BaseTrackInfoTask.Callback() {
						@Override
						protected void onResult(boolean success, StreamInfo info) {
							showTrackInfo(item, info == null ? StreamInfo.empty() : info);
						}
					};

					// Asset tracks are opened from the app's assets, under the playlist's asset
					// folder when one is set; for example, uri "a.mp3" with folder "music" opens
					// "music/a.mp3".
					if (item.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							String filename = item.uri;
							String assetFolder = playlist.assetFolder;
							if (assetFolder != null && !"".equals(assetFolder)) {
								filename = assetFolder + "/" + filename;
							}

							AssetFileDescriptor afd = getAssets().openFd(filename);
							assetTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();

							trackInfoTask = null;
							pendingTrackItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_TRACK_INFO_PROGRESS);
										showToast(item.uri);
									}
								});
							}
						}

					} else {
						StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(item.uri);
					}
				}
			} else {
				// Without a pending item there is nothing to look up, so the dialog is closed on
				// the next handler pass.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					});
				}
			}
		}
	}

	// ================================================================================
	// endregion
	// ================================================================================

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshProgressVisible) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.finishCreateOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent shareIntent;
		boolean result = false;

		switch (item.getItemId()) {
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;

			case R.id.refresh:
				result = true;
				// Saves the scroll position and playlist state before expanding, so they survive
				// the playlist being replaced.
				savePlaybackState();

				expandPlaylist();
				buildEventName();

				getString(R.string.Shoutcastradio_1579673405_76eaf79720_activity_title);
				break;

			case R.id.share:
				// Builds the share text from the service's now-playing text and a linked item's
				// uri. For example, now playing "Song" with a linked item gives the listening_to
				// text for "Song", then a space, then the uri. Without an active service, it
				// describes the playlist's current item.
				String listeningTo = "";

				if (audioService != null && audioService.isActive()) {
					String track = audioService.getNowPlayingText();
					if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
						listeningTo = getString(R.string.listening_to, track);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasLink()) {
						if (listeningTo.length() > 0) { listeningTo += " "; }
						listeningTo += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					listeningTo = describeItem(playlist.getCurrentItem());
				}

				if (listeningTo.length() == 0) {
					listeningTo = getString(R.string.listening_to, AppInfo.getName(this, defaultArtResId));
				}

				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);

				startActivity(shareIntent);
				result = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				result = true;
				break;
		}

        if (result) {
            return result;
        } else {
            return super.onOptionsItemSelected(item);
        }
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.reload();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getPlaybackMode(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent i = new Intent("com.alnolia.radio.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.alnolia.radio.extra.PLAYER_TYPE", 3);
			bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.alnolia.radio.broadcast.STATE_CHANGED");
			filter.addAction("com.alnolia.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.alnolia.radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.alnolia.radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.alnolia.radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.alnolia.radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.alnolia.radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.alnolia.radio.Shoutcastradio_1579673405_76eaf79720.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.alnolia.radio.Shoutcastradio_1579673405_76eaf79720.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.alnolia.radio.Shoutcastradio_1579673405_76eaf79720.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.alnolia.radio.Shoutcastradio_1579673405_76eaf79720.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.alnolia.radio.Shoutcastradio_1579673405_76eaf79720.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		updatePlaybackUi();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saves the list scroll position, the playlist state and the current index to the activity
		// preferences.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	public void onStop() {
		super.onStop();

		// Skipped while the manager is already saving, so two saves of the same file are not
		// started together.
		if (playlistExpandable && !Shoutcastradio_1579673405_76eaf79720_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		// Both flags are reset so the next onStart binds again, also when the connection has not
		// arrived yet.
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

		// Dropping the cached views makes the setters look them up again; a null trackTitleView
		// also lets updatePlaybackUi refill the title.
		trackTitleView = null;
        seekBar = null;

		hideRefreshAction();
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;

        audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressVisible);
		savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
                audioService.playerType = 3;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.alnolia.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.alnolia.radio.extra.PLAYER_TYPE", 3);

				startService(intent);

				buildEventName();

				getString(R.string.Shoutcastradio_1579673405_76eaf79720_activity_title);
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (isServicePlayingPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isServicePlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceTrigger.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getPlaylistOrder() == Playlist.PlaylistOrder.SEQUENTIAL) {
				setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; with no playlist the cycle starts
			// from OFF.
			switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Expands the refresh action view to show progress. If the menu is not built yet, the request
	 * is stored in refreshProgressVisible so onCreateOptionsMenu can call back here.
	 */
	private void showRefreshAction() {
		boolean deferStart = false;

		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			// The menu isn't ready yet, so remember to show it once it is
			deferStart = true;
		}

		refreshProgressVisible = deferStart;
	}

	/**
	 * Collapses the progress view if the menu exists, and drops any deferred request either way.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshProgressVisible = false;
	}

	/**
	 * Creates the adapter the first time and otherwise swaps in the current playlist. It then
	 * restores the scroll position and performs any pending auto-play.
	 */
	private void refreshPlaylistView() {
		if (playlistView == null) {
			return;
		}

		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		// Auto-play starts only when the service is stopped, or paused on a different playlist, so
		// a track already playing or paused on this playlist is not restarted. Without a playlist
		// or service, the flags stay set for onServiceConnected.
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;

			} else if (autoPlayPending) {
				boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}

			autoPlayPending = false;
		}
	}

	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Reads the index that savePlaybackState stored under "listIndex"; 0 scrolls to the
			// top.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Does nothing until the layout manager exists. When no row is fully visible, the index -1 is
	 * stored as 0.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			// Save the scroll position as the first completely visible list item
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString(PREF_PLAYER_STATE, playlist.state.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Returns "radio_event": the lower-cased screen name plus a suffix.
	 */
	private static String buildEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Acts only while the service plays this playlist. The title is refreshed only when
	 * trackTitleView is null, which happens after onStop or playTrack. When the service is
	 * playing, the progress updater is started one second later.
	 */
	private void updatePlaybackUi() {
		if (audioService == null) {
			return;
		}

		if (isServicePlayingPlaylist()) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				String currentTime = "0:00";
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					currentTime = TimeFormatter.format(position);
				}

				setTimeText(currentTime);

				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}

			boolean isPlaying = audioService.isPlaying();
			updatePlayPauseButtons(isPlaying);
		}
	}

	/**
	 * Shows exactly one of play and pause. Pause is shown only when the service is playing this
	 * playlist; for example, isPlaying true on another playlist still shows play.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isServicePlaying = isPlaying && isServicePlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isServicePlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isServicePlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTimeText(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Also stores the text in statusText so it can be saved and restored across recreation.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * The running flag keeps repeated pause events from posting the tick more than once.
	 */
	private void startHideTimer() {
		if (hideControlsTimer != null) {
			HideControlsTimer timer = hideControlsTimer;
			if (!timer.running) {
				timer.handler.postDelayed(timer.tickRunnable, timer.intervalMillis);
				timer.running = true;
			}
		}
	}

	/**
	 * Needs the time label, and it leaves the label visible after the timer stops.
	 */
	private void cancelHideTimer() {
		if (hideControlsTimer != null && currentTimeView != null) {
			HideControlsTimer timer = hideControlsTimer;
			timer.handler.removeCallbacks(timer.tickRunnable);
			timer.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Uses the local playlist's order first, then the service's order, and otherwise SEQUENTIAL.
	 */
	private Playlist.PlaylistOrder getPlaylistOrder() {
		Playlist.PlaylistOrder order;
		if (playlist != null) {
			order = playlist.order;
		} else if (audioService != null) {
			order = audioService.getPlaylistOrder();
		} else {
			order = Playlist.PlaylistOrder.SEQUENTIAL;
		}
		return order;
	}

	private Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

	/**
	 * Reuses one Toast, so a new message replaces the one on screen instead of queueing behind it.
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Applies the order to both the local and the service playlist objects, which can be different
	 * objects, and stores it in the shared AudioActivity preferences.
	 */
	private void setShuffleMode(Playlist.PlaylistOrder order, String message) {
		if (playlist != null) {
			playlist.order = order;
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.order = order;
		}

		SharedPreferences preferences = getSharedPreferences("com.alnolia.radio.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, order.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Repeat mode goes to the service through its setter, to the local playlist through its field,
	 * and to the shared AudioActivity preferences.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences preferences = getSharedPreferences("com.alnolia.radio.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the current index, reads the item at the same position from the adapter, and sends the
	 * service a PLAY intent for that position. If the service is not yet bound, it binds with the
	 * same intent; otherwise it refreshes the UI right away.
	 */
	private void playTrack(int position) {
		AudioItem audioItem = null;

		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(position);
		}

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
            audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.alnolia.radio.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing the cached title view lets updatePlaybackUi fetch the new now-playing text.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	private boolean isServicePlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// Builds the "listening to" text for an item: title, its details in brackets and its link
	private String describeItem(AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				boolean hasArtist = item.artist != null && item.artist.length() > 0;
				boolean hasAlbum = item.album != null && item.album.length() > 0;
				boolean hasYear = item.year != null && item.year.length() > 0;

				// For example, title "Song" with artist "A", no album and year "1999" gives "Song
				// (A, 1999)"; the separator appears only between parts that are present.
				if (hasArtist || hasAlbum || hasYear) {
					StringBuilder builder = new StringBuilder(title).append(" (");
					String separator = "";
					if (hasArtist) {
						builder.append(item.artist);
						separator = ", ";
					}
					if (hasAlbum) {
						builder.append(separator).append(item.album);
						separator = ", ";
					}
					if (hasYear) {
						builder.append(separator).append(item.year);
					}
					title = builder.append(")").toString();
				}

				// The title is non-empty here, so a linked item becomes the title, a space and the
				// uri. An item with no title falls back to its uri alone.
				description = item.hasLink() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else if (item.uri != null && item.uri.length() > 0) {
				description = item.uri;
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Clears the pending lookup state at once and does the dialog work in a task posted to the
	 * handler. The handler was created with the activity, so the dialog work runs there whichever
	 * thread calls this.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewMetadata(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the fields that onPrepareDialog reads. For example, item "Radio X" with song "Y" gives
	 * the title "Radio X", two line separators, then "Y". Artist, album and year are cleared so
	 * those sections stay hidden.
	 */
	private void setTrackInfo(AudioItem item, StreamInfo info) {
		String shoutcastInfo;
		// Info is compared with StreamInfo.empty() by reference; any other info object builds the
		// server block, which shows online when serverStatus is non-zero.
		if (info != null && info != StreamInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
			shoutcastInfo = getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ lineSeparator
					+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
					+ lineSeparator
					+ getString(R.string.metadata_peak_listeners, info.peakListeners)
					+ lineSeparator
					+ getString(R.string.metadata_max_listeners, info.maxListeners)
					+ lineSeparator
					+ getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * A null URL counts as already seen.
	 */
	private boolean isNewMetadata(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * True only with a bound cache service, a non-empty name and a file that exists at the
	 * service's path.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	// Hands the new playlist to the service, keeping the track the service is on
	private void syncPlaylistWithService(Playlist newPlaylist) {
		// Hands over nothing when the activity playlist differs field by field from the service's
		// and the new playlist is not the service's playlist either. When a hand-over happens, it
		// copies the service's state and then installs the new playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				Playlist current = playlist;
				boolean samePlaylist = true;
				if (current != servicePlaylist) {
					if (current != null) {
						if (!EqualsUtils.equal(servicePlaylist.name, current.name)
								|| !EqualsUtils.equal(servicePlaylist.id, current.id)
								|| !EqualsUtils.equal(servicePlaylist.path, current.path)
								|| !EqualsUtils.equal(servicePlaylist.assetFolder, current.assetFolder)
								|| !EqualsUtils.equal(servicePlaylist.order, current.order)
								|| !EqualsUtils.equal(servicePlaylist.loadMode, current.loadMode)
								|| !EqualsUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
								|| !EqualsUtils.equal(servicePlaylist.type, current.type)
								|| !EqualsUtils.equal(servicePlaylist.items, current.items)
								|| !EqualsUtils.equal(servicePlaylist.activityClassName, current.activityClassName)) {
							samePlaylist = false;
						}
					} else {
						samePlaylist = false;
					}
				}

				// When the activity's playlist already matches the service's, the index search is
				// skipped and only the state is copied.
				if (!samePlaylist) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						index = -1;
						if (serviceItem != null && newPlaylist.items != null) {
							int size = newPlaylist.items.size();
							for (int n = 0; n < size; n++) {
								if (serviceItem.equals(newPlaylist.items.get(n))) {
									index = n;
									break;
								}
							}

							if (index == -1) {
								String uri = serviceItem.uri;
								if (uri != null) {
									for (int n = 0; n < size; n++) {
										if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
											index = n;
											break;
										}
									}
								}
							}
						}
					}

					// An index that was not found stays -1 and leaves the new playlist's current
					// index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				newPlaylist.state = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	// ================================================================================
	// startregion Playlist item operations
	// ================================================================================

	// Implement PlaylistItemListener
	@Override
	public final void onPlaylistItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		buildEventName();

		getString(R.string.Shoutcastradio_1579673405_76eaf79720_activity_title);
	}

	// ================================================================================
	// endregion
	// ================================================================================

	@Override
	protected final void tintIcons(int color, int foregroundColor) {
		if (color != -1) {
			controlsColor = color;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(controlsColor);
			}
		}

		applyColorTheme(foregroundColor);
	}

	/**
	 * With -1, the colour is read from the toolbar theme attribute; if that attribute is missing,
	 * toolbarColor keeps its current value. The result tints play, pause, stop, the title and the
	 * time label.
	 */
	private void applyColorTheme(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getForegroundColor(ThemeUtils.wrapContext(this, toolbarTheme));
				toolbarColor = color;
			}
		} else {
			toolbarColor = color;
		}

		toolbarAccentColor = toolbarColor;

		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			toolbarAccentColor = ThemeUtils.getForegroundColor(ThemeUtils.wrapContext(this, toolbarTheme), toolbarColor);
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(toolbarColor);
		}

		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(toolbarColor);
		}

		ImageView stopImage = (ImageView) findViewById(R.id.stop);
		if (stopImage != null) {
			stopImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Turns a RingtoneManager type into its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId =  R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Records the request, then handles storage permission. If a rationale is due, it shows a
	 * confirm dialog whose OK requests the permission under the stored code. Without a rationale,
	 * it requests the permission directly. If the permission is already granted, it sets the tone
	 * at once and clears the pending fields.
	 */
	private void setRingtoneWithPermission(int requestCode, int pos) {
		pendingRingtoneType = requestCode;
		pendingTrackIndex = pos;

		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation to the user; after the user sees it,
				// try again to request the permission.

				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Shoutcastradio_1579673405_76eaf79720.this,
									new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRingtoneType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};

				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, clickListener, onCancelListener);
				return;
			}

			// No explanation needed; request the permission
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			return;
		}

		// Permission has already been granted
		switch (requestCode) {
			case REQUEST_RINGTONE_PERMISSIONS:
				setAsRingtone(pos, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_NOTIFICATION_PERMISSIONS:
				setAsRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_ALARM_PERMISSIONS:
				setAsRingtone(pos, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the position
	 * is valid, that the track is not a live stream, and that a ringtone has a phone to ring on.
	 * Any failure shows a toast; otherwise SetRingtoneService gets the item, the asset folder and
	 * the type.
	 */
	private void setAsRingtone(int position, int type) {
		if (!isStorageMounted()) {
			Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG);
			toast.show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist.isValidIndex(position)) {
			item = playlist.getItem(position);
		}

		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

		} else {
			if (item.trackType.isLiveStream()) {
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			} else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			} else {
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.alnolia.radio.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.alnolia.radio.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
				intent.putExtra("com.alnolia.radio.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
		}
	}

	/**
	 * Before Android M there is no runtime WRITE_SETTINGS check, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as
	 * none.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Stores the request and asks the user to confirm; OK opens the system write-settings screen
	 * for this package, while cancel or the negative button clears the pending fields.
	 */
	private void requestWriteSettings(int requestCode, int pos) {
		pendingRingtoneType = requestCode;
		pendingTrackIndex = pos;

		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.alnolia.radio"));
						startActivityForResult(intent, REQUEST_SETTINGS_PERMISSIONS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(message, clickListener, onCancelListener);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_SETTINGS_PERMISSIONS:
				if (canWriteSettings()) {
					if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
						setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
					}
				} else {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(message).
			setPositiveButton(android.R.string.ok, clickListener).
			setNegativeButton(android.R.string.cancel, clickListener).
			setOnCancelListener(onCancelListener).
			create().show();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Reconciles cache entries with the files on storage and with the service's playback state. It
	 * runs in the background, and the activity field must be set before execute.
	 */
	final class SyncCacheTask extends AsyncTask<Void, Void, Boolean> {
		Shoutcastradio_1579673405_76eaf79720 activity;

		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean changed = false;

			// Sync up the cache with the playlist
			if (activity.playlist != null && activity.audioCacheService != null) {
                boolean storageMounted = false;
                String state = Environment.getExternalStorageState();
                // Read-only storage still counts as mounted, because only existence checks follow.
                if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    storageMounted = true;
                }

                boolean networkConnected = ConnectivityHelper.isConnected();

				if (activity.audioService != null) {
					boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					AudioItem serviceItem;
					if (isServicePlaylist) {
						serviceItem = activity.audioService.getCurrentItem();
					} else {
						// When the service is on another playlist, rows are compared against an
						// empty item instead of the service's current item.
						serviceItem = AudioItem.empty();
					}

					int count = activity.playlist.getCount();

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String filename = playlistItem.uri;

							boolean isServiceItem = false;
							if (serviceItem != null && playlistItem.uri != null && serviceItem.uri != null) {
								isServiceItem = AudioItem.normalizeName(playlistItem.uri).equalsIgnoreCase(AudioItem.normalizeName(serviceItem.uri));
							}

							if (activity.audioCacheService.hasCacheEntry(filename)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);
								// A cached entry whose file is gone loses its cached flag. A
								// DOWNLOADED entry without the flag gets the flag when its file
								// exists and is reset to NONE when it does not.
								if (cacheItem.cached) {
									boolean fileExists = storageMounted && activity.cachedFileExists(cacheItem.fileName);

									if (!fileExists) {
										activity.audioCacheService.setItemFlag(filename, false);
										changed = true;
									}

								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = storageMounted && activity.cachedFileExists(cacheItem.fileName);

									if (fileExists) {
										activity.audioCacheService.setItemFlag(filename, true);
									} else {
										activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// Queued downloadable non-stream items are queued again when the
								// network is up. A PLAYING or STREAMING entry that is not the
								// service's current item is marked STOPPED.
								if (networkConnected && cacheState == CacheItem.CacheState.QUEUED) {
									if (playlistItem.isDownloadable() && !playlistItem.trackType.isLiveStream()) {
										activity.audioCacheService.queueDownload(playlistItem.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !isServiceItem)) {
									activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The service's current item on this playlist gets STREAMING, PLAYING
							// or PAUSED to match the service.
							if (isServicePlaylist && isServiceItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
									}

									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the file checks run; entries without a cache record
					// are skipped.
					int count = activity.playlist.getCount();

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String filename = playlistItem.uri;

							if (!activity.audioCacheService.hasCacheEntry(filename)) {
								continue;
							}

							CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);
							if (cacheItem.cached) {
								boolean fileExists = storageMounted && activity.cachedFileExists(cacheItem.fileName);

								if (fileExists) {
									continue;
								}

								activity.audioCacheService.setItemFlag(filename, false);

							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}

								boolean fileExists = storageMounted && activity.cachedFileExists(cacheItem.fileName);

								if (fileExists) {
									activity.audioCacheService.setItemFlag(filename, true);
								} else {
									activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
								}
							}

							changed = true;
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// Redraws the list only when something changed and the task was not cancelled.
			if (!isCancelled() && result && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores every broadcast unless the service is playing this playlist. It maps state changes
	 * to the title, buttons, time label and hide timer, and position broadcasts to the seek bar
	 * and time.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent i) {
			String action = i.getAction();

			if (!isServicePlayingPlaylist()) {
				return;
			}

			if ("com.alnolia.radio.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = i.getStringExtra("com.alnolia.radio.extra.STATE");
                i.getIntExtra("com.alnolia.radio.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState constant, since valueOf throws for any
				// other name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

                        updatePlayPauseButtons(true);
						cancelHideTimer();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
						break;

					case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        cancelHideTimer();

                        // Clear the title unless it already shows that there's no track
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
						break;

					case Playing:
						updatePlaybackUi();
                        updatePlayPauseButtons(true);
						cancelHideTimer();
						break;

					case Paused:
                        updatePlayPauseButtons(false);
                        startHideTimer();
						break;

					default:
						break;
				}

				// After any state change the list is redrawn, so row indicators follow the
				// service.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.alnolia.radio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = i.getIntExtra("com.alnolia.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
                    int position = i.getIntExtra("com.alnolia.radio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
                }

			} else if ("com.alnolia.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = i.getStringExtra("com.alnolia.radio.extra.NOW_PLAYING_TEXT");
                // An empty or missing now-playing text is shown as the no_track string.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        // When stopped, show blank unless the title is already blank or set to no_track
                        if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                            trackTitle = "";
                        }
                    }
                }

                setTrackTitle(trackTitle);

			} else if ("com.alnolia.radio.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.alnolia.radio.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a missing message leaves the title
                // unchanged.
                String errorMessage = i.getStringExtra("com.alnolia.radio.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.alnolia.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.alnolia.radio.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Replaces the playlist after a load or an expansion, keeping the current order and resetting
	 * repeat to the default. It reconciles the new playlist with the service and redraws the list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.alnolia.radio.Shoutcastradio_1579673405_76eaf79720.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service
                // against the previous playlist; a service with no playlist also counts as a
                // match.
                boolean playlistIsServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.PlaylistOrder order = getPlaylistOrder();
                Playlist p = Shoutcastradio_1579673405_76eaf79720_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();
                    // A freshly loaded playlist is saved again through the manager.
                    savePlaylist();

                    if (playlistIsServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startHideTimer();
                    }
                }

			} else if ("com.alnolia.radio.Shoutcastradio_1579673405_76eaf79720.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// There's no saved playlist, so expand it
				expandPlaylist();

			} else if ("com.alnolia.radio.Shoutcastradio_1579673405_76eaf79720.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The expanded playlist is not saved here, because expandPlaylist asks the manager
                // to save after expanding.
                boolean playlistIsServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.PlaylistOrder order = getPlaylistOrder();
				Playlist p = Shoutcastradio_1579673405_76eaf79720_PlaylistManager.getCurrentPlaylist();

				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.order = order;

					syncPlaylistWithService(playlist);

					refreshPlaylistView();

					if (playlistIsServicePlaylist) {
						audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
					}
				}

				hideRefreshAction();

			} else if ("com.alnolia.radio.Shoutcastradio_1579673405_76eaf79720.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.alnolia.radio.Shoutcastradio_1579673405_76eaf79720.PlaylistManager.broadcast.ERROR".equals(action)) {
				String s = intent.getStringExtra("com.alnolia.radio.PlaylistManager.extra.STATUS");
				if (s != null) {
					// Only ERROR_EXPANDING has an effect: it hides the refresh progress. The
					// status string must name a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(s);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Seeds the manager with a fresh playlist built with the same settings as in onCreate. It
	 * passes four string-array resource ids, for files, titles, descriptions and track types, for
	 * the manager to fill it from, and asks for a save afterwards. Refresh progress is shown until
	 * the EXPANDED or error broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.alnolia.radio.Shoutcastradio_1579673405_76eaf79720.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1579673405_76eaf79720_PlaylistManager.class);

		Playlist.Builder playlistBuilder = new Playlist.Builder(this);
		playlistBuilder.path = "Shoutcastradio_1579673405_76eaf79720/radio_playlist_0";
		playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
		playlistBuilder.order = getPlaylistOrder();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.activityClassName = getClass().getName();

		Shoutcastradio_1579673405_76eaf79720_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		intent.putExtra("com.alnolia.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1579673405_76eaf79720_track_files);
		intent.putExtra("com.alnolia.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1579673405_76eaf79720_track_titles);
		intent.putExtra("com.alnolia.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1579673405_76eaf79720_track_descriptions);
		intent.putExtra("com.alnolia.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1579673405_76eaf79720_track_types);

		intent.putExtra("com.alnolia.radio.PlaylistManager.extra.FILENAME", "Shoutcastradio_1579673405_76eaf79720_playlist.json");
		intent.putExtra("com.alnolia.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * The playlist is handed to the manager through its static setter before the service starts,
	 * so the SAVE action finds it there.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.alnolia.radio.Shoutcastradio_1579673405_76eaf79720.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1579673405_76eaf79720_PlaylistManager.class);
		intent.putExtra("com.alnolia.radio.PlaylistManager.extra.FILENAME", "Shoutcastradio_1579673405_76eaf79720_playlist.json");
		Shoutcastradio_1579673405_76eaf79720_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
}
