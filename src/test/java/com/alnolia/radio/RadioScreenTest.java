/*
 * Drives the radio screen under Robolectric against a local HTTP server. The tests cover the
 * first-start station list, loading and refreshing, play, pause, next and stop, shuffle and
 * repeat, the track-info dialog, share and up, and setting an alarm sound. Most tests first write
 * a playlist file that the screen loads on opening. That playlist has two stations served by the
 * test and one on a released port. The tests then act through views and menus, and they wait on
 * the playlist manager's broadcasts and on STATE broadcasts before they assert.
 */
package com.alnolia.radio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RadioScreenTest {
    /**
     * This is the prefix of the playlist manager's broadcast actions. Its last part, for example
     * PLAYLIST_LOADED, is appended per use.
     */
    static final String MANAGER = "com.alnolia.radio.Shoutcastradio_1579673405_76eaf79720.PlaylistManager.broadcast.";
    static final String STATE = "com.alnolia.radio.broadcast.STATE_CHANGED";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String one;
    private String two;
    private String dead;
    private ServiceHost host;
    private Activity radio;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // /7.html answers with a status page of seven fields. Every other path answers with four
        // bytes, which the ringtone test reads back.
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>12,1,40,100,9,128,Band - Song, live</body></html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[] {1, 2, 3, 4});
            }
        });
        server.start();
        // The socket closes when the block ends, so dead names a port that was just released and
        // an unanswered station.
        try (ServerSocket closed = new ServerSocket(0)) {
            dead = "http://127.0.0.1:" + closed.getLocalPort() + "/;";
        }
        one = "http://127.0.0.1:" + server.getAddress().getPort() + "/one";
        two = "http://127.0.0.1:" + server.getAddress().getPort() + "/two";
        // Both stations report 5000 ms, so idling 5100 ms later runs a track to its end. dead has
        // no media info.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(one), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(two), new ShadowMediaPlayer.MediaInfo(5000, 0));
        host = new ServiceHost(MANAGER + "PLAYLIST_LOADED", MANAGER + "PLAYLIST_EXPANDED", MANAGER + "PLAYLIST_SAVED", STATE,
                "com.alnolia.radio.broadcast.ERROR");
        host.answerBinds(AudioService.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** A saved playlist that the screen loads: stations on the test's own server, and one that is down. */
    private void savePlaylist() throws Exception {
        Playlist playlist = new Playlist.Builder(app).build();
        // The id and activityClassName tie the saved playlist to this screen; the file name is the
        // one the screen loads.
        playlist.id = "Shoutcastradio_1579673405_76eaf79720/radio_playlist_0";
        playlist.activityClassName = Shoutcastradio_1579673405_76eaf79720.class.getName();
        playlist.items.add(new AudioItem(one, "Station One", "The first", AudioItem.TrackType.LIVE_STREAM));
        playlist.items.add(new AudioItem(two, "Station Two", "The second", AudioItem.TrackType.LIVE_STREAM));
        playlist.items.add(new AudioItem(dead, "Dead Station", "Off the air", AudioItem.TrackType.LIVE_STREAM));
        TextFiles.write(app.getFileStreamPath("Shoutcastradio_1579673405_76eaf79720_playlist.json"),
                playlist.toJson().toString());
    }

    private void openRadio(String playlistBroadcast) throws Exception {
        radio = ScreensTest.openFromLauncher("Radio");
        host.awaitBroadcast(MANAGER + playlistBroadcast);
    }

    private String text(int id) {
        return ((TextView) radio.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        return ((RecyclerView) radio.findViewById(R.id.recycler)).getChildAt(position);
    }

    private void awaitState(String state) throws Exception {
        // The last STATE broadcast's extra holds the state name, such as Playing, Paused or
        // Stopped.
        host.await(() -> host.last(STATE) != null && state.equals(host.last(STATE).getStringExtra("com.alnolia.radio.extra.STATE")));
    }

    /** The item of the options menu that the screen's action bar holds. */
    private MenuItem optionsItem(int id) {
        // Idling the main looper first lets the action bar build its menu before the item is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar bar = radio.findViewById(android.support.v7.appcompat.R.id.action_bar);
        return bar.getMenu().findItem(id);
    }

    /**
     * Builds the row's context menu and selects each item whose title matches.
     */
    private void contextItem(int position, String title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(radio);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                radio.onContextItemSelected(menu.getItem(i));
            }
        }
    }

    @Test
    public void theStationsAreExpandedOnAFirstStartLoadedLaterAndRefreshed() throws Exception {
        // With no saved file, the first open expands the built-in list of three stations and
        // writes it. A second open loads that list and then saves it. Refresh keeps its action
        // view expanded until EXPANDED arrives.
        openRadio("PLAYLIST_EXPANDED");
        assertEquals("Groove Salad", ((TextView) row(0).findViewById(R.id.title)).getText().toString());
        assertEquals(3, ((RecyclerView) radio.findViewById(R.id.recycler)).getChildCount());
        assertTrue(app.getFileStreamPath("Shoutcastradio_1579673405_76eaf79720_playlist.json").exists());

        host.broadcasts.clear();
        openRadio("PLAYLIST_LOADED");
        assertEquals("Secret Agent", ((TextView) row(2).findViewById(R.id.title)).getText().toString());
        host.awaitBroadcast(MANAGER + "PLAYLIST_SAVED");

        MenuItem refresh = optionsItem(R.id.refresh);
        radio.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.awaitBroadcast(MANAGER + "PLAYLIST_EXPANDED");
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void aStationPlaysPausesBlinksAndStops() throws Exception {
        savePlaylist();
        openRadio("PLAYLIST_LOADED");
        awaitState("Playing");
        assertEquals("a fresh open plays the first station", "Station One", text(R.id.track_title));
        assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, radio.findViewById(R.id.play).getVisibility());
        // The notification's content intent reopens this screen with fromNotification set.
        Notification notification = shadowOf(host.service(AudioService.class)).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Shoutcastradio_1579673405_76eaf79720.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        radio.findViewById(R.id.pause).performClick();
        awaitState("Paused");
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
        // After 700 ms paused, time_current is INVISIBLE, which is the blink.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(View.INVISIBLE, radio.findViewById(R.id.time_current).getVisibility());

        radio.findViewById(R.id.next).performClick();
        awaitState("Playing");
        assertEquals("Station Two", text(R.id.track_title));

        radio.findViewById(R.id.stop).performClick();
        awaitState("Stopped");
        assertEquals("", text(R.id.track_title));

        // The dead station gives an ERROR broadcast, and the title line names the station it could
        // not play.
        row(2).performClick();
        host.awaitBroadcast("com.alnolia.radio.broadcast.ERROR");
        assertEquals("Unable to play Dead Station", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatAreStoredAndFollowedWhenAStationEnds() throws Exception {
        savePlaylist();
        openRadio("PLAYLIST_LOADED");
        awaitState("Playing");
        // Repeat one with shuffle on. The shuffle choice is stored in the activity's preferences
        // as PLAYLIST_MODE.
        radio.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        radio.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        Playlist playing = host.service(AudioService.class).getPlaylist();
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, playing.order);
        assertEquals("SHUFFLE", app.getSharedPreferences("com.alnolia.radio.AudioActivity", Context.MODE_PRIVATE)
                .getString("PLAYLIST_MODE", ""));

        // 5100 ms passes the 5000 ms track, so it ends. ONE_TRACK keeps index 0 even in shuffle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        host.runStartedServices();
        assertEquals("one track repeats", 0, playing.getCurrentIndex());

        radio.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
        radio.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        // Each tap of the repeat indicator moves on: from OFF to ONE_TRACK, then to ALL_TRACKS,
        // then back to OFF. Each step is stored as REPEAT_MODE.
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            radio.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(mode, playing.repeatMode);
            assertEquals(mode.name(), app.getSharedPreferences("com.alnolia.radio.AudioActivity", Context.MODE_PRIVATE)
                    .getString("REPEAT_MODE", ""));
        }
        radio.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, playing.order);
        radio.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, playing.order);
        // With ALL_TRACKS in sequential order, the ending track moves the playlist on to index 1.
        radio.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        host.runStartedServices();
        assertEquals(1, playing.getCurrentIndex());
    }

    @Test
    public void trackInfoShowsTheStationServersStatusOrJustTheStation() throws Exception {
        savePlaylist();
        openRadio("PLAYLIST_LOADED");
        contextItem(0, "Track info");
        host.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        // The title joins the station name and the song from the status page. The status text is
        // built from the fields 12, 1, 40, 100, 9 and 128.
        assertEquals("Station One\n\nBand - Song, live", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The station is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbps",
                ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString());
        info.dismiss();
        // Robolectric prepares a managed dialog only when it creates it; Android prepares it on each show.
        radio.removeDialog(2);

        contextItem(2, "Track info");
        host.await(() -> ShadowDialog.getLatestDialog() != info && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog fallback = ShadowDialog.getLatestDialog();
        assertEquals("Dead Station", ((TextView) fallback.findViewById(R.id.title_text)).getText().toString());
        // The dead station has no status page, so the status text is hidden and the description
        // shows instead.
        assertEquals(View.GONE, fallback.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("Off the air", ((TextView) fallback.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void shareStopGotoAndUp() throws Exception {
        savePlaylist();
        openRadio("PLAYLIST_LOADED");
        awaitState("Playing");

        // Share from a row uses that row's station. Share from the options menu uses the playing
        // station, Station One.
        contextItem(1, "Share");
        assertEquals("Listening to Station Two " + two,
                shadowOf(radio).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        radio.onOptionsItemSelected(optionsItem(R.id.share));
        assertEquals("Listening to Station One " + one,
                shadowOf(radio).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        radio.onOptionsItemSelected(optionsItem(R.id.goto_current_track));
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        radio.onOptionsItemSelected(optionsItem(R.id.stop));
        awaitState("Stopped");

        // Home is handled, returns true and finishes the screen.
        assertTrue(radio.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(radio.isFinishing());
    }

    @Test
    public void aStationFileBecomesTheDefaultAlarmSound() throws Exception {
        // A REMOTE_FILE item is set as the alarm sound. After RINGTONE_SET, the default alarm URI
        // has to read back the four bytes the server sent.
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra("com.alnolia.radio.SetRingtoneService.AUDIO_ITEM",
                        new AudioItem(two, "Station Two", "", AudioItem.TrackType.REMOTE_FILE))
                .putExtra("com.alnolia.radio.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
        ServiceHost ringtones = new ServiceHost("com.alnolia.radio.SetRingtoneService.RINGTONE_SET");
        ringtones.awaitBroadcast("com.alnolia.radio.SetRingtoneService.RINGTONE_SET");

        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        try (InputStream in = app.getContentResolver().openInputStream(alarm)) {
            assertArrayEquals(new byte[] {1, 2, 3, 4}, in.readAllBytes());
        }
    }
}
