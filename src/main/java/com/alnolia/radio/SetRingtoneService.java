/*
 * Handles each request on the worker thread in four steps. It picks the public directory for the
 * ringtone type, inserts a row into the media store's audio collection, copies the item's bytes
 * into that row, and then makes the new uri the type's default. On Android Q and later the row is
 * placed through RELATIVE_PATH; before Q it is given an absolute DATA path in the public
 * directory. Any IOException or RuntimeException along the way makes the result ERROR, and either
 * result is broadcast locally with no extras.
 */
package com.alnolia.radio;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies an audio item, from the app's assets or the network, into the media store's folder for a
 * ringtone type (RINGTONE_TYPE: RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or
 * TYPE_ALARM) and makes it that type's default. Reports RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.alnolia.radio.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing type extra counts as TYPE_RINGTONE, and any value other than alarm or
		// notification also gets the ringtones directory.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: Environment.DIRECTORY_RINGTONES;
		String name = new File(Uri.parse(item.uri).getPath()).getName();
		String result = "RINGTONE_SET";
		try {
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// The media store files audio by its type; a name without a known ending counts as MP3.
			String mimeType = URLConnection.guessContentTypeFromName(name);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
			// For the three known types exactly one flag is true; for any other value all three
			// are false.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			} else {
				File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
				// The directory must exist before the media store is given a path inside it.
				file.getParentFile().mkdirs();
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			}
			Uri ringtone = getContentResolver().insert(collection, values);
			// Asset items are read from the AUDIO_FOLDER extra's folder, and other items are
			// fetched from their uri.
			try (InputStream in = item.isAsset()
					? getAssets().open(item.getAssetPath(folder))
					: new URL(item.uri).openStream();
				 OutputStream out = getContentResolver().openOutputStream(ringtone)) {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			}
			// Reached only after the whole copy succeeds, so the default is never set to a row
			// whose copy threw.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtone);
		} catch (IOException | RuntimeException e) {
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
	}
}
