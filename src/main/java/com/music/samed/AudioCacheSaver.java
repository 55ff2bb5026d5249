/*
 * Writes the AudioCacheMap that AudioCacheService has registered under the FILENAME extra to the
 * private file of that name. It then broadcasts locally an action ending in SAVED or ERROR,
 * carrying the file name. It runs as a foreground service with a bare notification on the
 * audio_cache channel, started in onCreate.
 */
package com.music.samed;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to the app's private file of that name.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Distinct from AudioCacheUpdater's id 3, so the two services' foreground notifications do not
     * replace each other.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.music.samed.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        // ERROR covers both a name with no registered map and a failed write.
        String result = "ERROR";
        if (cacheMap != null) {
            // MODE_PRIVATE replaces the earlier contents of the file.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cacheMap.write(out);
                result = "SAVED";
            } catch (IOException e) {
            }
        }
        Intent broadcast = new Intent("com.music.samed.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.music.samed.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
