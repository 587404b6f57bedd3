package com.alnolia.radio;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.alnolia.radio.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY, PATH) in the cache file named by
 * AUDIO_CACHE_FILENAME, which need not be the current cache, and saves that file. SAVED or ERROR
 * carries the request's extras, the autoplay ones included.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.alnolia.radio.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.alnolia.radio.extra.KEY");
        File file = getFileStreamPath(filename);
        String result = "ERROR";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if(cacheMap == null) {
                cacheMap = file.exists() ? AudioCacheMap.load(file)
                        : new AudioCacheMap(AudioCacheService.defaultCacheCapacity(), null);
            }
            cacheMap.setFilePath(key, intent.getStringExtra("com.alnolia.radio.extra.PATH"));
            cacheMap.setCached(key, true);
            cacheMap.setStatus(key, CacheState.DOWNLOADED);
            cacheMap.save(file);
            result = "SAVED";
        } catch (IOException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.alnolia.radio.AudioCacheUpdater.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent));
    }
}
