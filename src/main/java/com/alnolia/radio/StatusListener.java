package com.alnolia.radio;

import com.alnolia.radio.CacheItem.CacheState;

/**
 * Told of each status change of an entry in an AudioCacheMap.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheState state);
}
