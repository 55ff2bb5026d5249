/*
 * Loads a saved cache file on the worker thread of an IntentService, which takes one intent at a
 * time. The file is read into a fresh AudioCacheMap sized by AudioCacheService.getCacheSize and
 * registered through AudioCacheService.putCacheMap. The outcome goes out as one local broadcast
 * whose action ends in LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.music.samed;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new map and registers it under that name.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.music.samed.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.music.samed.extra.MERGE_AND_DELETE", false);
        String result = "LOADED";
        // When MERGE_AND_DELETE is set, a notfound_ flag in the AudioCacheService preferences
        // counts as a missing file even if the file is still on storage.
        if (!getFileStreamPath(filename).exists() || (mergeAndDelete
                && getSharedPreferences("AudioCacheService", MODE_PRIVATE).getBoolean("notfound_" + filename, false))) {
            result = "FILE_NOT_FOUND";
        } else {
            try (InputStream in = openFileInput(filename)) {
                // No delete listener is passed, so entries dropped for capacity while reading are
                // not reported.
                AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                cacheMap.read(in);
                AudioCacheService.putCacheMap(filename, cacheMap);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // Both extras are echoed back so a receiver can tell which load ended and whether it was a
        // merge-and-delete load.
        Intent broadcast = new Intent("com.music.samed.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.music.samed.extra.FILENAME", filename);
        broadcast.putExtra("com.music.samed.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
