/*
 * Keeps per-URI cache state (file path, cached flag, download state, progress) in an
 * insertion-ordered map with a fixed capacity. Adding an entry past that capacity evicts the
 * eldest one; when that entry's file was cached and a deleteListener is set, the file is deleted
 * and the result reported. Getters return an empty item for unknown URIs, while setters create the
 * entry on first use. save and load turn the map into and out of a JSON array, and merge folds one
 * map's progress into another.
 */
package com.alnolia.radio;

import android.net.Uri;
import android.os.Environment;

import com.alnolia.radio.CacheItem.CacheState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries by URI, in the order they were added. Past its capacity the eldest entry is
 * dropped and its cached file deleted. The saver and loader threads read and fill it, so every
 * access is synchronized.
 */
public class AudioCacheMap {

    public interface DeleteResultListener {
        void onDeleteResult(String uri, String path, boolean result);
    }

    /**
     * With capacity 0, an entry put here is evicted at once, since a size of 1 already exceeds it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Only setStatus calls it; merge and load change states without telling it.
     */
    public StatusListener statusListener;
    public DeleteResultListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // LinkedHashMap calls this after each put, which here happens only in obtain. For
            // example, with capacity 2, adding a third URI removes the first one added.
            if(size() <= capacity) {
                return false;
            }
            CacheItem item = eldest.getValue();
            // Only a file marked cached and with a known path is deleted. With no listener the
            // entry is still dropped, but its file stays on disk.
            if(item.cached && item.fileName.length() > 0 && deleteListener != null) {
                deleteListener.onDeleteResult(eldest.getKey(), item.fileName,
                        new File(item.fileName).delete());
            }
            return true;
        }
    };

    public AudioCacheMap(int capacity, DeleteResultListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Not synchronized itself, because each caller already holds the lock. Creating an entry can
     * evict another one.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if(item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /**
     * The entry itself, or CacheItem.empty() when there is none.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown URI reads as empty without being added, so queries never grow the map or
        // trigger eviction.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheState getState(String uri) {
        return getItem(uri).state;
    }

    public synchronized boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    public synchronized void setCached(String uri, boolean cached) {
        obtain(uri).cached = cached;
    }

    public synchronized String getFilePath(String uri) {
        return getItem(uri).fileName;
    }

    public synchronized void setFilePath(String uri, String path) {
        obtain(uri).fileName = path;
    }

    /**
     * Keeps only the last path element, e.g. ".../cache/audio/1a2b_song.mp3" gives
     * "1a2b_song.mp3".
     */
    public synchronized String getFileName(String uri) {
        return new File(getFilePath(uri)).getName();
    }

    public synchronized void setProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    public synchronized void setProgressAndStatus(String uri, int progress, CacheState status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    /**
     * Tells statusListener only when the state really changes.
     */
    public synchronized void setStatus(String uri, CacheState status) {
        CacheItem item = obtain(uri);
        // Setting the same state again changes nothing and calls no listener.
        if(item.state != status) {
            item.state = status;
            if(statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    }

    /**
     * The cache folder on external storage.
     */
    public String getDirectory() {
        // Gives <external storage>/Android/data/com.alnolia.radio/cache/audio, with the package
        // name taken from this class's own package.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/"
                + AudioCacheMap.class.getPackage().getName() + "/cache/audio";
    }

    /**
     * A path in the cache folder, unique per URI, that keeps the URI's last segment readable.
     */
    public String createFilePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        name = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        // The hex hash prefix keeps two URIs with the same last segment apart. When the segment is
        // empty, the name is the hash alone.
        return getDirectory() + "/" + Integer.toHexString(uri.hashCode())
                + (name.length() > 0 ? "_" + name : "");
    }

    /**
     * Carries the other map's statuses and progress into this one. An entry this map lacks is
     * copied whole.
     */
    public void merge(AudioCacheMap other) {
        // Locks other and then this, so both maps are read and written under lock.
        synchronized (other) {
            synchronized (this) {
                for(Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                    CacheItem from = entry.getValue();
                    // This is checked before obtain, because obtain would make every URI look
                    // known.
                    boolean known = items.containsKey(entry.getKey());
                    CacheItem to = obtain(entry.getKey());
                    // An entry already present keeps its own file path and cached flag; only state
                    // and progress are taken over. They are set directly rather than through
                    // setStatus, so statusListener hears nothing.
                    if(!known) {
                        to.fileName = from.fileName;
                        to.cached = from.cached;
                    }
                    to.state = from.state;
                    to.progress = from.progress;
                }
            }
        }
    }

    /**
     * Writes one JSON object per entry, in insertion order, with the five keys that load reads
     * back.
     */
    synchronized void save(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("uri", entry.getKey())
                        .put("fileName", item.fileName)
                        .put("cached", item.cached)
                        .put("state", item.state.name())
                        .put("progress", item.progress));
            }
        } catch (JSONException e) {
            // A JSONException is wrapped so that callers handle a single failure type.
            throw new IOException(e);
        }
        TextFiles.write(file, array.toString());
    }

    static AudioCacheMap load(File file) throws IOException {
        String text = TextFiles.read(file);
        // With no delete listener, entries beyond capacity are dropped while loading, oldest
        // first, and their files are left in place.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheCapacity(), null);
        try {
            JSONArray array = new JSONArray(text);
            for(int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = map.obtain(object.getString("uri"));
                item.fileName = object.optString("fileName");
                item.cached = object.optBoolean("cached");
                // A missing state reads as NONE. An unknown state name throws
                // IllegalArgumentException, which is reported below as an IOException, just like
                // malformed JSON.
                item.state = CacheState.valueOf(object.optString("state", CacheState.NONE.name()));
                item.progress = object.optInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
