package com.alnolia.radio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file EXTRA_FILENAME from the app's files folder and registers its map with
 * AudioCacheService before it reports LOADED; a missing file gives FILE_NOT_FOUND, an unreadable
 * one ERROR. EXTRA_MERGE_AND_DELETE is handed on in the report.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        File file = getFileStreamPath(filename);
        String result = "FILE_NOT_FOUND";
        if(file.exists()) {
            try {
                AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(file));
                result = "LOADED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.alnolia.radio.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(AudioCacheService.EXTRA_FILENAME, filename)
                        .putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)));
    }
}
