/*
 * Runs AudioCacheService end to end under Robolectric against a local HTTP server. The tests cover
 * downloads, errors, cancelling, deleting, switching between cache files, saving, loading and
 * merging. Each test starts services through a ServiceHost and waits for the service's broadcasts
 * before it checks the cache entries, the files on disk and the foreground notification. The
 * server's replies depend on the path prefix, and the /slow path blocks until releaseSlow counts
 * down, so a test can act while a download is still in flight.
 */
package com.alnolia.radio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.alnolia.radio.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * 100 KiB body. setUp fills it with i cast to byte, so the bytes run 0 to 255 and then repeat,
     * and a downloaded copy can be compared byte for byte.
     */
    private static final byte[] AUDIO = new byte[100 * 1024];

    private final Application app = RuntimeEnvironment.getApplication();
    private final CountDownLatch releaseSlow = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private ServiceHost host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
        // Port 0 lets the system choose a free port, and base is built from the port it got.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // /slow waits at most 10 seconds, so a test that never counts down still finishes.
            if (path.startsWith("/slow")) {
                try {
                    releaseSlow.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // /page sends HTML with a text/html type. /missing sends the audio body with a 404
            // status. Every other path sends AUDIO as audio/mpeg.
            byte[] body = path.startsWith("/page") ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().add("Content-Type",
                    path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // These are the actions the tests wait for and read back, including FileDownloader's
        // CANCELLED and PROGRESS and the action of the autoplay PendingIntent.
        host = new ServiceHost(AudioCacheService.BROADCAST_DOWNLOADING,
                AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_DELETED,
                AudioCacheService.BROADCAST_ALREADY_AVAILABLE, AudioCacheService.BROADCAST_ERROR,
                AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED,
                "com.alnolia.radio.FileDownloader.broadcast.CANCELLED",
                "com.alnolia.radio.FileDownloader.broadcast.PROGRESS", "autoplay");
        service = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // This frees any handler still blocked on the latch before the server stops.
        releaseSlow.countDown();
        server.stop(0);
    }

    private void start(Intent intent) throws Exception {
        // setClass aims each test intent at AudioCacheService, so callers only build the action
        // and the extras.
        app.startService(intent.setClass(app, AudioCacheService.class));
        host.runStartedServices();
    }

    private Intent download(String uri) {
        return new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
    }

    @Test
    public void downloadFetchesIntoTheCacheThenReportsItAlreadyCached() throws Exception {
        String uri = base + "/songs/track.mp3";
        // The service is expected to send this PendingIntent once the download ends; the anyMatch
        // over the broadcasts below checks that it did.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"),
                PendingIntent.FLAG_IMMUTABLE);
        start(download(uri).putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay));
        // A foreground notification is shown while the download runs and is gone by the time
        // DOWNLOADED arrives.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        host.awaitBroadcast(AudioCacheService.BROADCAST_DOWNLOADED);
        assertNull(shadowOf(service).getLastForegroundNotification());

        assertTrue(host.actions().contains(AudioCacheService.BROADCAST_DOWNLOADING));
        assertTrue(host.actions().contains("com.alnolia.radio.FileDownloader.broadcast.PROGRESS"));
        CacheItem item = service.getCacheItem(uri);
        assertTrue(item.cached);
        assertEquals(CacheState.DOWNLOADED, item.state);
        // The file has to lie under the service's cache directory and hold exactly the bytes
        // served.
        assertTrue(item.fileName.startsWith(service.getCacheDirectory()));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(item.fileName).toPath()));
        assertEquals(item.fileName, host.last(AudioCacheService.BROADCAST_DOWNLOADED)
                .getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> "autoplay".equals(intent.getAction())));

        // A second request for a cached URI gives only ALREADY_AVAILABLE. Across both requests
        // FileDownloader is started once, and the entry ends READY.
        start(download(uri));
        host.awaitBroadcast(AudioCacheService.BROADCAST_ALREADY_AVAILABLE);
        assertEquals(1, host.started.stream()
                .filter(intent -> intent.getComponent().getClassName().equals(FileDownloader.class.getName()))
                .count());
        assertEquals(CacheState.READY, service.getCacheItem(uri).state);
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void withoutANetworkNothingIsQueued() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null active network info means there is no network, so queueDownload returns false,
        // starts no service and adds no entry.
        shadowOf(manager).setActiveNetworkInfo(null);

        assertFalse(service.queueDownload(base + "/a.mp3"));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(service.hasCacheEntry(base + "/a.mp3"));
    }

    @Test
    public void httpErrorsAndHtmlEndInError() throws Exception {
        for (String path : new String[] {"/missing.mp3", "/page.mp3"}) {
            // The broadcasts are cleared so that the ERROR awaited and read belongs to this path
            // and not to the one before it.
            host.broadcasts.clear();
            start(download(base + path));
            host.awaitBroadcast(AudioCacheService.BROADCAST_ERROR);
            assertEquals(CacheState.ERROR, service.getCacheItem(base + path).state);
            assertFalse(service.isCached(base + path));
            assertTrue(host.last(AudioCacheService.BROADCAST_ERROR)
                    .getStringExtra(AudioCacheService.EXTRA_FILE).contains(path));
        }
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String uri = base + "/slow.mp3";
        start(download(uri));
        // Waiting for DOWNLOADING ensures the /slow request is in flight before the cancel is
        // sent.
        host.awaitBroadcast(AudioCacheService.BROADCAST_DOWNLOADING);

        // The cancel goes straight to FileDownloader with the same URI extra. Releasing the latch
        // afterwards lets the blocked request return, so the download sees the cancel. The entry
        // ends CANCELLED, and its file is gone.
        app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
        host.runStartedServices();
        releaseSlow.countDown();
        host.awaitBroadcast("com.alnolia.radio.FileDownloader.broadcast.CANCELLED");

        assertEquals(CacheState.CANCELLED, service.getCacheItem(uri).state);
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void aDownloadCancelledAfterASwitchToACacheWithoutItIsLetGo() throws Exception {
        String uri = base + "/slow.mp3";
        // The download starts under first.json and is cancelled after a switch to second.json,
        // which has no entry for it. Once the cancel has run, no notification remains and the URI
        // can be queued afresh in the new cache.
        service.switchCache("first.json", false);
        start(download(uri));
        host.awaitBroadcast(AudioCacheService.BROADCAST_DOWNLOADING);
        service.switchCache("second.json", false);

        app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
        host.runStartedServices();
        releaseSlow.countDown();
        host.awaitBroadcast("com.alnolia.radio.FileDownloader.broadcast.CANCELLED");

        assertNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(service.queueDownload(uri));
        assertEquals(CacheState.QUEUED, service.getCacheItem(uri).state);
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = base + "/delete.mp3";
        start(download(uri));
        host.awaitBroadcast(AudioCacheService.BROADCAST_DOWNLOADED);
        File file = new File(service.getFilePath(uri));
        assertTrue(file.exists());

        // Deleting removes the file and the cached flag, and the entry itself stays, set to READY.
        start(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
        host.awaitBroadcast(AudioCacheService.BROADCAST_DELETED);

        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        assertEquals(CacheState.READY, service.getCacheItem(uri).state);
    }

    @Test
    public void saveThenLoadGivesTheSameEntries() throws Exception {
        service.switchCache("saved.json", false);
        // The test waits for ERROR first, because no saved.json exists yet when the switch tries
        // to load it.
        host.awaitBroadcast(AudioCacheService.BROADCAST_ERROR);
        service.setItemProgressStatus("http://x/one.mp3", 40, CacheState.PAUSED);
        service.setItemFlag("http://x/two.mp3", true);

        // A change made after the saver has written, before its SAVED arrives, is still unsaved.
        service.saveCache("saved.json");
        // The saver's handler is run by hand on the intent that saveCache started. three is then
        // set before SAVED arrives, so it is missing from the file just written.
        host.service(AudioCacheSaver.class).onHandleIntent(shadowOf(app).getNextStartedService());
        service.setItemStatus("http://x/three.mp3", CacheState.QUEUED);
        host.awaitBroadcast(AudioCacheService.BROADCAST_SAVED);
        host.broadcasts.clear();
        // With EXTRA_ONLY_IF_CHANGED, this save still has to write, because three is unsaved; the
        // second SAVED is proof of that.
        start(new Intent(AudioCacheService.ACTION_SAVE_CACHE)
                .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
        host.awaitBroadcast(AudioCacheService.BROADCAST_SAVED);
        assertTrue(app.getFileStreamPath("saved.json").exists());

        // null is registered for the name, so the map that getCacheMap returns afterwards has to
        // come from the load, not from memory.
        AudioCacheService.registerCacheMap("saved.json", null);
        // A separate service instance reads the file back, and all three entries have to match
        // what was set.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.switchCache("saved.json", false);
        host.awaitBroadcast(AudioCacheService.BROADCAST_LOADED);

        assertNotNull(AudioCacheService.getCacheMap("saved.json"));
        assertEquals(CacheState.PAUSED, fresh.getCacheItem("http://x/one.mp3").state);
        assertEquals(40, fresh.getCacheItem("http://x/one.mp3").progress);
        assertTrue(fresh.isCached("http://x/two.mp3"));
        assertEquals(CacheState.QUEUED, fresh.getCacheItem("http://x/three.mp3").state);
    }

    @Test
    public void mergeAndDeleteAbsorbsAnotherCacheFile() throws Exception {
        // old.json holds one cached entry from another map. The loader, run with MERGE_AND_DELETE,
        // folds it into current.json's map next to new.mp3.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setCached("http://x/old.mp3", true);
        other.save(app.getFileStreamPath("old.json"));
        service.switchCache("current.json", false);
        service.setItemFlag("http://x/new.mp3", true);

        app.startService(new Intent(app, AudioCacheLoader.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "old.json")
                .putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true));
        host.awaitBroadcast(AudioCacheService.BROADCAST_LOADED);

        assertTrue(service.isCached("http://x/old.mp3"));
        assertTrue(service.isCached("http://x/new.mp3"));
        // old.json can still exist when LOADED arrives, so the test polls until it is gone. It
        // then checks the notfound_ flag that was stored for the name.
        host.await(() -> !app.getFileStreamPath("old.json").exists());
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_old.json", false));
    }

    @Test
    public void aDownloadForAnotherCacheIsRecordedInItsFile() throws Exception {
        String uri = base + "/other.mp3";
        service.switchCache("first.json", false);
        // The download is queued while first.json is current and completes after the switch to
        // second.json. The completed download is recorded in first.json on disk, with its file,
        // and never enters the current map.
        service.queueDownload(uri);
        service.switchCache("second.json", false);
        host.awaitBroadcast(AudioCacheService.BROADCAST_DOWNLOADED);

        AudioCacheMap first = AudioCacheMap.load(app.getFileStreamPath("first.json"));
        assertTrue(first.isCached(uri));
        assertEquals(CacheState.DOWNLOADED, first.getState(uri));
        assertTrue(new File(first.getFilePath(uri)).exists());
        assertFalse(service.hasCacheEntry(uri));
    }
}
