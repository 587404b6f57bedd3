/*
 * Robolectric tests of AudioCacheMap. They cover four things: eviction once the map is past its
 * capacity, and the deleter it calls then; how merge combines two maps; which changes reach the
 * status listener; and how load rejects a saved file that names an unknown state. Each test builds
 * its own maps and files, so the tests share no state.
 */
package com.alnolia.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alnolia.radio.CacheItem.CacheState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void pastCapacityTheEldestEntryGoesWithItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The capacity is 2. The deleter records "uri result", so the list shows which entries had
        // their file removed and what the removal returned.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, result) -> deleted.add(uri + " " + result));
        File file = File.createTempFile("eldest", ".mp3");
        map.setFilePath("a", file.getPath());
        map.setCached("a", true);
        map.setStatus("b", CacheState.QUEUED);
        // c is the third entry in a map of capacity two, so a, the eldest, is evicted and the file
        // that was cached for it is deleted.
        map.setStatus("c", CacheState.QUEUED);

        assertFalse(map.contains("a"));
        assertFalse(file.exists());
        assertEquals(List.of("a true"), deleted);

        // d pushes b out. b was never cached, so the deleter is not called and the list still
        // holds one entry.
        map.setStatus("d", CacheState.QUEUED);
        assertFalse(map.contains("b"));
        assertEquals("an uncached entry has no file to delete", 1, deleted.size());
    }

    @Test
    public void mergeCarriesStatusesAndProgressAndAddsWhatIsMissing() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFilePath("both", "/kept.mp3");
        map.setCached("both", true);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setProgressAndStatus("both", 70, CacheState.DOWNLOADING);
        other.setFilePath("only", "/other.mp3");
        other.setCached("only", true);

        // The assertions expect merge to take other's state and progress for "both", keep map's
        // own path and cached flag, and copy "only" whole.
        map.merge(other);

        assertEquals(CacheState.DOWNLOADING, map.getState("both"));
        assertEquals(70, map.getItem("both").progress);
        assertEquals("/kept.mp3", map.getFilePath("both"));
        assertTrue(map.isCached("both"));
        assertTrue(map.isCached("only"));
        assertEquals("/other.mp3", map.getFilePath("only"));
    }

    @Test
    public void theStatusListenerHearsOnlyRealChanges() {
        List<String> heard = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.statusListener = (key, state) -> heard.add(key + " " + state);
        map.setStatus("a", CacheState.QUEUED);
        // Setting the same state a second time is not heard, and setProgress alone changes no
        // state.
        map.setStatus("a", CacheState.QUEUED);
        map.setProgressAndStatus("a", 5, CacheState.DOWNLOADING);
        map.setProgress("a", 10);

        assertEquals(List.of("a QUEUED", "a DOWNLOADING"), heard);
    }

    @Test
    public void anUnreadableCacheFileDoesNotLoad() throws Exception {
        File file = File.createTempFile("cache", ".json");
        // The JSON parses, but its state name matches no CacheState, and load has to report that
        // as an IOException.
        TextFiles.write(file, "[{\"uri\":\"a\",\"state\":\"NO_SUCH_STATE\"}]");
        try {
            AudioCacheMap.load(file);
            fail();
        } catch (IOException expected) {
        }
    }
}
