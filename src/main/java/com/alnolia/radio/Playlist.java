package com.alnolia.radio;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The items an audio screen plays, the current one, and the rules that pick the next: the order
 * (sequential or shuffled) and the repeat mode.
 */
public class Playlist {
	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum PlaylistOrder {
		SEQUENTIAL, SHUFFLE
	}

	public enum LoadMode {
		AUTOMATIC
	}

	/**
	 * MANUAL: the user asked for the next track. AUTOMATIC: the current one ended.
	 */
	public enum AdvanceTrigger {
		MANUAL, AUTOMATIC
	}

	public String id = "";
	public String name = "";
	public String path = "";
	public String assetFolder = "";
	public String type = "audio";
	public String activityClassName = "";
	public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
	public LoadMode loadMode = LoadMode.AUTOMATIC;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public List<AudioItem> items = new ArrayList<>();
	public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

	private int currentIndex = -1;
	private List<Integer> shuffleOrder = new ArrayList<>();

	public static class Builder {
		public String path = "";
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String activityClassName;

		public Builder(Context context) {
			withContext(context);
		}

		/**
		 * The playlist's notification opens the activity of this context, unless
		 * activityClassName is set afterwards.
		 */
		public Builder withContext(Context context) {
			activityClassName = context.getClass().getName();
			return this;
		}

		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = path;
			playlist.name = path;
			playlist.path = path;
			playlist.loadMode = loadMode;
			playlist.order = order;
			playlist.repeatMode = repeatMode;
			playlist.activityClassName = activityClassName;
			return playlist;
		}
	}

	/**
	 * The app's playlists are all built from resource arrays by a PlaylistManager, so each can be
	 * expanded.
	 */
	public static boolean isExpandable(Context context) {
		return true;
	}

	/**
	 * Playlists are shared with the service without locks, so they are read and changed on the
	 * main thread only.
	 */
	public static void checkState() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("Playlists are used on the main thread only");
		}
	}

	public boolean isSamePlaylist(Playlist other) {
		return other != null && id.equals(other.id);
	}

	public int getCount() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/**
	 * The key of the item's cache entry: its uri.
	 */
	public String getFileName(int index) {
		return isValidIndex(index) ? items.get(index).uri : "";
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * The item indices in play order. A shuffle is drawn again when the items change.
	 */
	private List<Integer> playOrder() {
		List<Integer> indices = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			indices.add(i);
		}
		if (order == PlaylistOrder.SEQUENTIAL) {
			return indices;
		}
		if (shuffleOrder.size() != items.size()) {
			Collections.shuffle(indices);
			shuffleOrder = indices;
		}
		return shuffleOrder;
	}

	/**
	 * Moves to the next item in play order and returns its index. A track that ends is played
	 * again under ONE_TRACK; at the end of the list ALL_TRACKS starts over, and OFF returns -1
	 * without moving. A manual next starts over under every mode.
	 */
	public int next(AdvanceTrigger trigger) {
		if (items.isEmpty()) {
			return -1;
		}
		if (trigger == AdvanceTrigger.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return currentIndex;
		}
		List<Integer> playOrder = playOrder();
		int position = playOrder.indexOf(currentIndex) + 1;
		if (position == playOrder.size()) {
			if (trigger == AdvanceTrigger.AUTOMATIC && repeatMode == RepeatMode.OFF) {
				return -1;
			}
			position = 0;
		}
		currentIndex = playOrder.get(position);
		return currentIndex;
	}

	/**
	 * Moves to the previous item in play order, from the first to the last, and returns its index.
	 */
	public int previous() {
		if (items.isEmpty()) {
			return -1;
		}
		List<Integer> playOrder = playOrder();
		int position = playOrder.indexOf(currentIndex) - 1;
		currentIndex = playOrder.get(position < 0 ? playOrder.size() - 1 : position);
		return currentIndex;
	}

	JSONObject toJson() throws JSONException {
		JSONArray array = new JSONArray();
		for (AudioItem item : items) {
			array.put(item.toJson());
		}
		return new JSONObject().put("id", id).put("name", name).put("path", path).put("assetFolder", assetFolder)
				.put("type", type).put("activityClassName", activityClassName).put("order", order.name())
				.put("loadMode", loadMode.name()).put("repeatMode", repeatMode.name())
				.put("currentIndex", currentIndex).put("items", array);
	}

	static Playlist fromJson(JSONObject json) throws JSONException {
		Playlist playlist = new Playlist();
		playlist.id = json.getString("id");
		playlist.name = json.optString("name");
		playlist.path = json.optString("path");
		playlist.assetFolder = json.optString("assetFolder");
		playlist.type = json.optString("type");
		playlist.activityClassName = json.optString("activityClassName");
		playlist.order = PlaylistOrder.valueOf(json.getString("order"));
		playlist.loadMode = LoadMode.valueOf(json.getString("loadMode"));
		playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		JSONArray array = json.getJSONArray("items");
		for (int i = 0; i < array.length(); i++) {
			playlist.items.add(AudioItem.fromJson(array.getJSONObject(i)));
		}
		playlist.setCurrentIndex(json.optInt("currentIndex", -1));
		return playlist;
	}
}
