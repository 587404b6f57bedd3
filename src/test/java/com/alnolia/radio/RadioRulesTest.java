/*
 * Tests the playlist and formatting rules. They cover how next and previous pick an index under
 * each repeat mode and order, and how a saved playlist loads only while it is younger than
 * MAX_AGE_MILLISECS. They also cover the seven comma-separated fields MetadataTask.parse reads
 * from a status page, and how TimeFormatter.format renders milliseconds.
 */
package com.alnolia.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.alnolia.radio.Playlist.AdvanceTrigger;
import com.alnolia.radio.Playlist.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class RadioRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds count live-stream items named by index and sets the repeat mode, the order and the
     * current index; -1 means nothing is current.
     */
    private static Playlist playlist(int count, RepeatMode repeatMode, Playlist.PlaylistOrder order, int current) {
        Playlist playlist = new Playlist();
        for (int i = 0; i < count; i++) {
            playlist.items.add(new AudioItem("http://x/" + i, "Station " + i, "", AudioItem.TrackType.LIVE_STREAM));
        }
        playlist.repeatMode = repeatMode;
        playlist.order = order;
        playlist.setCurrentIndex(current);
        return playlist;
    }

    @Test
    public void inOrderTheRepeatModeDecidesWhatFollowsATrack() {
        // From index 1 of 3, next gives 2. From 2, OFF ends with -1, ALL_TRACKS wraps to 0, and
        // ONE_TRACK stays on 1. MANUAL ignores ONE_TRACK and wraps even under OFF, previous from 0
        // wraps to 2, and an empty list gives -1.
        assertEquals(2, playlist(3, RepeatMode.OFF, Playlist.PlaylistOrder.SEQUENTIAL, 1).next(AdvanceTrigger.AUTOMATIC));
        assertEquals("the list ends", -1,
                playlist(3, RepeatMode.OFF, Playlist.PlaylistOrder.SEQUENTIAL, 2).next(AdvanceTrigger.AUTOMATIC));
        assertEquals(0, playlist(3, RepeatMode.ALL_TRACKS, Playlist.PlaylistOrder.SEQUENTIAL, 2).next(AdvanceTrigger.AUTOMATIC));
        assertEquals(1, playlist(3, RepeatMode.ONE_TRACK, Playlist.PlaylistOrder.SEQUENTIAL, 1).next(AdvanceTrigger.AUTOMATIC));
        assertEquals("next by hand goes on", 2,
                playlist(3, RepeatMode.ONE_TRACK, Playlist.PlaylistOrder.SEQUENTIAL, 1).next(AdvanceTrigger.MANUAL));
        assertEquals("and starts over", 0,
                playlist(3, RepeatMode.OFF, Playlist.PlaylistOrder.SEQUENTIAL, 2).next(AdvanceTrigger.MANUAL));
        assertEquals(2, playlist(3, RepeatMode.OFF, Playlist.PlaylistOrder.SEQUENTIAL, 0).previous());
        assertEquals(-1, playlist(0, RepeatMode.ALL_TRACKS, Playlist.PlaylistOrder.SEQUENTIAL, -1).next(AdvanceTrigger.MANUAL));
    }

    @Test
    public void shuffledEveryStationComesOnceAndPreviousGoesBack() {
        Playlist playlist = playlist(6, RepeatMode.OFF, Playlist.PlaylistOrder.SHUFFLE, -1);
        Set<Integer> played = new HashSet<>();
        int last = -1;
        // Six automatic steps under SHUFFLE with OFF give six different indices, and a seventh
        // gives -1. previous and then a manual next come back to the last index, and a second
        // previous repeats the first.
        for (int i = 0; i < 6; i++) {
            last = playlist.next(AdvanceTrigger.AUTOMATIC);
            played.add(last);
        }
        assertEquals(6, played.size());
        assertEquals(-1, playlist.next(AdvanceTrigger.AUTOMATIC));
        int previous = playlist.previous();
        assertEquals(last, playlist.next(AdvanceTrigger.MANUAL));
        assertEquals(previous, playlist.previous());
    }

    @Test
    public void aSavedPlaylistLoadsOnlyWhileYoungerThanTheMaximumAge() throws Exception {
        Playlist saved = playlist(2, RepeatMode.OFF, Playlist.PlaylistOrder.SEQUENTIAL, 1);
        File file = app.getFileStreamPath("aged.json");
        TextFiles.write(file, saved.toJson().toString());
        // The file's time is set two hours back. The 1-hour limit refuses it and sends NOT_LOADED,
        // and the 3-hour limit loads it and sends LOADED.
        file.setLastModified(System.currentTimeMillis() - 2 * 60 * 60 * 1000);
        ServiceHost host = new ServiceHost(RadioScreenTest.MANAGER + "PLAYLIST_LOADED", RadioScreenTest.MANAGER + "PLAYLIST_NOT_LOADED");
        for (long maxAge : new long[] {60 * 60 * 1000, 3 * 60 * 60 * 1000}) {
            app.startService(Shoutcastradio_1579673405_76eaf79720_PlaylistManager.createLoadIntent(app, "aged.json")
                    .putExtra("com.alnolia.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge));
            // After the first start one broadcast is expected, and after the second start two.
            host.await(() -> host.broadcasts.size() == (maxAge < 2 * 60 * 60 * 1000 ? 1 : 2));
        }
        assertEquals(RadioScreenTest.MANAGER + "PLAYLIST_NOT_LOADED", host.broadcasts.get(0).getAction());
        assertEquals(RadioScreenTest.MANAGER + "PLAYLIST_LOADED", host.broadcasts.get(1).getAction());
        Playlist loaded = Shoutcastradio_1579673405_76eaf79720_PlaylistManager.getCurrentPlaylist();
        assertEquals(saved.items, loaded.items);
        assertEquals(1, loaded.getCurrentIndex());
    }

    @Test
    public void theStatusPageGivesItsSevenFields() {
        // The fields are 3,0,7,50,2,64 and then the title. Commas after the sixth field stay in
        // the title, and &amp; becomes &. A body without seven fields, or with fields that are not
        // numbers, gives null.
        StreamInfo info = MetadataTask.parse("<html><body>3,0,7,50,2,64,Tom &amp; Jerry, Pt. 2</body></html>");
        assertEquals(3, info.currentListeners);
        assertEquals(0, info.serverStatus);
        assertEquals(7, info.peakListeners);
        assertEquals(50, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(64, info.bitrate);
        assertEquals("Tom & Jerry, Pt. 2", info.getSongTitle());
        assertNull(MetadataTask.parse("<html><body>Not found</body></html>"));
        assertNull(MetadataTask.parse("a,b,c,d,e,f,g"));
    }

    @Test
    public void timesReadAsMinutesAndSecondsThenHours() {
        // 65999 ms truncates to 65 s, which is 1:05. 3723000 ms is 3723 s, which is 1 h, 2 min and
        // 3 s, so 1:02:03.
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("59:59", TimeFormatter.format(3599000));
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }
}
