/*
 * Holds one playlist entry's address, texts and track type. It moves between components as a
 * Parcel and to storage as JSON. equals compares every field exactly, while areSame compares only
 * the normalized addresses and ignores case.
 */
package com.alnolia.radio;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of a playlist: a live stream, a remote file or an asset.
 */
public class AudioItem implements Parcelable {
	public enum TrackType {
		LIVE_STREAM, REMOTE_FILE, ASSET;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	public String uri = "";
	public String title = "";
	public String description = "";
	public String artist = "";
	public String album = "";
	public String year = "";
	public TrackType trackType = TrackType.REMOTE_FILE;

	public AudioItem(String uri, String title, String description, TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	public static AudioItem empty() {
		return new AudioItem("", "", "", TrackType.REMOTE_FILE);
	}

	/**
	 * Only a remote file can be downloaded into the cache.
	 */
	public boolean isDownloadable() {
		return trackType == TrackType.REMOTE_FILE;
	}

	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	/**
	 * The asset's path among the app's assets: the uri, under folder when one is given.
	 */
	public String getAssetPath(String folder) {
		// For example, folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty folder
		// gives "a.mp3".
		return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
	}

	/**
	 * Whether the uri is a web address that can be shared.
	 */
	public boolean hasLink() {
		return uri.startsWith("http://") || uri.startsWith("https://");
	}

	/**
	 * The uri without surrounding blanks or a trailing slash, so that two spellings of one address
	 * compare equal.
	 */
	public static String normalizeName(String name) {
		return name.trim().replaceAll("/+$", "");
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && b != null && normalizeName(a.uri).equalsIgnoreCase(normalizeName(b.uri)));
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof AudioItem)) {
			return false;
		}
		AudioItem item = (AudioItem) other;
		return uri.equals(item.uri) && title.equals(item.title) && description.equals(item.description)
				&& artist.equals(item.artist) && album.equals(item.album) && year.equals(item.year)
				&& trackType == item.trackType;
	}

	@Override
	public int hashCode() {
		// Built only from uri and title, which equals also compares, so items that are equal get
		// the same hash.
		return uri.hashCode() * 31 + title.hashCode();
	}

	JSONObject toJson() throws JSONException {
		return new JSONObject().put("uri", uri).put("title", title).put("description", description)
				.put("artist", artist).put("album", album).put("year", year).put("trackType", trackType.name());
	}

	/**
	 * uri and trackType must be present, or a JSONException is thrown. The other texts default to
	 * "". An unknown trackType name throws IllegalArgumentException instead.
	 */
	static AudioItem fromJson(JSONObject json) throws JSONException {
		AudioItem item = new AudioItem(json.getString("uri"), json.optString("title"), json.optString("description"),
				TrackType.valueOf(json.getString("trackType")));
		item.artist = json.optString("artist");
		item.album = json.optString("album");
		item.year = json.optString("year");
		return item;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order of these writes must match the order of the reads in createFromParcel.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(trackType.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The type is passed as null here and set below from its name, which is read after the
			// three extra texts, as it was written.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.trackType = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
