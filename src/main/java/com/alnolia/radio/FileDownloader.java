/*
 * Downloads one URI into a file per start request on the IntentService worker thread, broadcasting
 * locally as it goes. onStartCommand runs on the main thread as each intent arrives: it records
 * the URI in activeUris, or, for a cancel, marks it in cancelledUris. onHandleIntent later takes
 * the requests in order, and download polls cancelledUris between reads. Both sets are
 * synchronized because the main thread and the worker share them.
 */
package com.alnolia.radio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Fetches EXTRA_FROM_URI into EXTRA_TO_PATH, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR. Each broadcast carries the request's extras, the
 * autoplay ones included. ACTION_CANCEL stops a queued or running request for its URI.
 */
public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "com.alnolia.radio.FileDownloader.action.CANCEL";

    private static final String BROADCAST = "com.alnolia.radio.FileDownloader.broadcast.";
    /**
     * Progress goes out once at least 65536 bytes have arrived since the last report, which is
     * every eighth full 8192-byte read, and once more at the end.
     */
    private static final int PROGRESS_STEP_BYTES = 64 * 1024;

    private final Set<String> activeUris = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if(ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel for a URI that is neither queued nor running is dropped, so it cannot stop
            // a later request for that URI.
            if(activeUris.contains(uri)) {
                cancelledUris.add(uri);
            }
        } else {
            activeUris.add(uri);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Cancel intents still reach this queue through super.onStartCommand, but all their work
        // was done in onStartCommand.
        if(request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        String uri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        File file = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        try {
            // A request cancelled while still queued skips the network and goes straight to
            // CANCELLED.
            if(!cancelledUris.contains(uri)) {
                send(event(request, "DOWNLOADING"));
                download(request, uri, file);
            }
            // remove both tests the cancel and consumes it, and the partial file written before
            // the loop stopped is deleted.
            if(cancelledUris.remove(uri)) {
                file.delete();
                send(event(request, "CANCELLED"));
            } else {
                send(event(request, "DOWNLOADED"));
            }
        } catch (IOException e) {
            file.delete();
            // Clears a cancel that arrived during the failed download, so it does not carry over
            // to a later request for the same URI.
            cancelledUris.remove(uri);
            send(event(request, "ERROR").putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage()));
        } finally {
            // Runs on every outcome, so cancels sent after this point are ignored.
            activeUris.remove(uri);
        }
    }

    /**
     * Stops early, leaving a partial file, once the URI is cancelled.
     */
    private void download(Intent request, String uri, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            String accept = request.getStringExtra("com.alnolia.radio.extra.ACCEPT_HEADER");
            if(accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // An error status is raised as an IOException, so onHandleIntent deletes the file and
            // broadcasts ERROR with this message.
            if(code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            String mimeType = connection.getContentType();
            // Only the bare media type is compared: "Audio/MPEG; charset=x" becomes "audio/mpeg".
            mimeType = mimeType == null ? "" : mimeType.split(";")[0].trim().toLowerCase();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(
                    "com.alnolia.radio.extra.UNACCEPTABLE_MIME_TYPES");
            if(unacceptable != null && unacceptable.contains(mimeType)) {
                throw new IOException("Unacceptable MIME type " + mimeType + ": " + uri);
            }
            // getContentLength returns -1 when the server sends no length, and that value is
            // passed on as TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            long reported = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                int count;
                // The cancel check comes before each read, so after a cancel at most the buffer
                // already read is written.
                while(!cancelledUris.contains(uri) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    if(done - reported >= PROGRESS_STEP_BYTES) {
                        reported = done;
                        sendProgress(request, done, total);
                    }
                }
            }
            sendProgress(request, done, total);
        } finally {
            connection.disconnect();
        }
    }

    private void sendProgress(Intent request, long done, long total) {
        send(event(request, "PROGRESS")
                .putExtra("com.alnolia.radio.extra.PROGRESS_BYTES", done)
                .putExtra("com.alnolia.radio.extra.TOTAL_BYTES", total));
    }

    private Intent event(Intent request, String name) {
        // Copying every request extra lets receivers tell which request an event belongs to.
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(Intent event) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(event);
    }
}
