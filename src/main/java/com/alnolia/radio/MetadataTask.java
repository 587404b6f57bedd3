package com.alnolia.radio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's /7.html page, whose body is
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 */
public class MetadataTask extends BaseTrackInfoTask<String> {
	public MetadataTask(Callback callback) {
		super(callback);
	}

	@Override
	protected StreamInfo doInBackground(String... urls) {
		try {
			URL stream = new URL(urls[0]);
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
					stream.getPort(), "/7.html").openConnection();
			// The server answers a player with the stream itself, and a browser with the page.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int count;
				while ((count = in.read(buffer)) != -1) {
					page.write(buffer, 0, count);
				}
				return parse(page.toString("UTF-8"));
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Null when the page does not hold the seven fields.
	 */
	static StreamInfo parse(String page) {
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		try {
			StreamInfo info = new StreamInfo(android.text.Html.fromHtml(fields[6]).toString());
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.serverStatus = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
			return info;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
