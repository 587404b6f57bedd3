/*
 * Holds the screen's current playlist in a static field and changes it on the IntentService worker
 * thread. onStartCommand runs on the main thread as each request arrives. It raises the loading,
 * expanding or saving flag and, for any action other than LOAD, queues the playlist current at
 * that moment. onHandleIntent polls those playlists in the same order, so EXPAND and SAVE act on
 * the playlist as it was when they were requested. A handled LOAD, EXPAND or SAVE clears its own
 * flag on success and on failure, then broadcasts the outcome.
 */
package com.alnolia.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Builds, loads and saves the radio screen's playlist off the main thread, one request at a time.
 * EXPAND fills the current playlist with one item per entry of the four station arrays; LOAD
 * reads the playlist file when it is younger than MAX_AGE_MILLISECS; SAVE writes the current
 * playlist. Each reports by a broadcast whose action starts with getActionPrefix().
 */
public class Shoutcastradio_1579673405_76eaf79720_PlaylistManager extends IntentService {
	private static final String PREFIX = "com.alnolia.radio.Shoutcastradio_1579673405_76eaf79720.PlaylistManager";
	private static final String EXTRA = "com.alnolia.radio.PlaylistManager.extra.";

	/**
	 * volatile because the worker thread writes these fields while the main thread reads them.
	 */
	private static volatile Playlist currentPlaylist;
	private static volatile boolean loading;
	private static volatile boolean expanding;
	private static volatile boolean saving;

	/**
	 * The playlist each EXPAND or SAVE request was made for, in the order of the requests.
	 */
	private final Queue<Playlist> requestedPlaylists = new ConcurrentLinkedQueue<>();

	public Shoutcastradio_1579673405_76eaf79720_PlaylistManager() {
		super("PlaylistManager");
	}

	public static String getActionPrefix() {
		return PREFIX;
	}

	public static Intent createLoadIntent(Context context, String filename) {
		return new Intent(PREFIX + ".action.LOAD", null, context, Shoutcastradio_1579673405_76eaf79720_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", filename);
	}

	public static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public static boolean isLoading(Context context) {
		return loading;
	}

	public static boolean isExpanding(Context context) {
		return expanding;
	}

	public static boolean isSaving(Context context) {
		return saving;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if ((PREFIX + ".action.LOAD").equals(action)) {
			loading = true;
		} else {
			// |= keeps a flag that an earlier request raised, so a SAVE arriving during an EXPAND
			// leaves expanding set.
			expanding |= (PREFIX + ".action.EXPAND").equals(action);
			saving |= (PREFIX + ".action.SAVE").equals(action);
			// Captured here, on the main thread, so the request works on the playlist current when
			// it was made, even if currentPlaylist changes before the worker reaches it.
			requestedPlaylists.add(currentPlaylist);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		// getFileStreamPath resolves the FILENAME extra inside the app's private files directory.
		File file = getFileStreamPath(intent.getStringExtra(EXTRA + "FILENAME"));
		if ((PREFIX + ".action.LOAD").equals(action)) {
			String result = "PLAYLIST_NOT_LOADED";
			// Without the extra any age passes. With 3600000, a file modified ten minutes ago
			// (600000 ms) loads and one modified two hours ago does not.
			long maxAge = intent.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", Long.MAX_VALUE);
			if (file.exists() && System.currentTimeMillis() - file.lastModified() <= maxAge) {
				try {
					currentPlaylist = Playlist.fromJson(new JSONObject(TextFiles.read(file)));
					result = "PLAYLIST_LOADED";
				} catch (IOException | JSONException | IllegalArgumentException e) {
					result = "PLAYLIST_NOT_LOADED";
				}
			}
			loading = false;
			send(new Intent(PREFIX + ".broadcast." + result));
		} else if ((PREFIX + ".action.EXPAND").equals(action)) {
			// Queue order matches request order because the worker handles intents in the order
			// they arrived.
			Playlist playlist = requestedPlaylists.poll();
			try {
				playlist.items = readStations(intent);
				if (intent.getBooleanExtra(EXTRA + "SAVE_AFTER_EXPANDING", false)) {
					// When this write fails, ERROR is sent and currentPlaylist is not reassigned,
					// though the queued playlist's items were already replaced.
					TextFiles.write(file, playlist.toJson().toString());
				}
				currentPlaylist = playlist;
				expanding = false;
				send(new Intent(PREFIX + ".broadcast.PLAYLIST_EXPANDED"));
			} catch (IOException | JSONException | RuntimeException e) {
				expanding = false;
				send(new Intent(PREFIX + ".broadcast.ERROR").putExtra(EXTRA + "STATUS", PlaylistStatus.ERROR_EXPANDING.name()));
			}
		} else if ((PREFIX + ".action.SAVE").equals(action)) {
			try {
				// Writes the playlist queued with this SAVE, not whatever is current now.
				TextFiles.write(file, requestedPlaylists.poll().toJson().toString());
				saving = false;
				send(new Intent(PREFIX + ".broadcast.PLAYLIST_SAVED"));
			} catch (IOException | JSONException | RuntimeException e) {
				saving = false;
				send(new Intent(PREFIX + ".broadcast.ERROR").putExtra(EXTRA + "STATUS", PlaylistStatus.ERROR_SAVING.name()));
			}
		}
	}

	/**
	 * One item per entry of the files, titles, descriptions and track types arrays.
	 */
	private List<AudioItem> readStations(Intent intent) {
		Resources resources = getResources();
		// A missing id extra falls back to 0, which getStringArray rejects with
		// Resources.NotFoundException, ending in ERROR_EXPANDING.
		String[] files = resources.getStringArray(intent.getIntExtra(EXTRA + "FILES_RES_ID", 0));
		String[] titles = resources.getStringArray(intent.getIntExtra(EXTRA + "TITLES_RES_ID", 0));
		String[] descriptions = resources.getStringArray(intent.getIntExtra(EXTRA + "DESCRIPTIONS_RES_ID", 0));
		String[] types = resources.getStringArray(intent.getIntExtra(EXTRA + "TRACK_TYPES_RES_ID", 0));
		List<AudioItem> items = new ArrayList<>();
		// files sets the count, and each of the other three arrays needs at least that many
		// entries.
		for (int i = 0; i < files.length; i++) {
			items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(types[i])));
		}
		return items;
	}

	private void send(Intent broadcast) {
		// Adds CATEGORY_DEFAULT to every broadcast, so receivers whose filters name that category
		// match.
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast.addCategory(Intent.CATEGORY_DEFAULT));
	}
}
