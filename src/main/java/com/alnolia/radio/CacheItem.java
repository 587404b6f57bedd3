package com.alnolia.radio;

/**
 * One entry of an AudioCacheMap: the cached file's path, whether it is cached, its state and its
 * download progress.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING,
        PAUSED, STOPPED
    }

    public String fileName = "";
    public boolean cached;
    public CacheState state = CacheState.NONE;
    public int progress;

    /**
     * A fresh entry that is not cached and has no file.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
