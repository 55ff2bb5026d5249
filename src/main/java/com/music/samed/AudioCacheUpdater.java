/*
 * Records one uri as downloaded in a named cache file. It uses the map registered in
 * AudioCacheService under that name, or else reads the file into a fresh map. It then sets the
 * item's file name, saved flag and DOWNLOADED state and rewrites the whole file. It broadcasts
 * SAVED with the path and autoplay extras, or ERROR if reading or writing fails, and both carry
 * the KEY. Like the saver, it runs in the foreground from onCreate.
 */
package com.music.samed;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file that is no longer the current one.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.music.samed.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.music.samed.extra.KEY");
        String path = intent.getStringExtra("com.music.samed.extra.PATH");
        Intent broadcast = new Intent("com.music.samed.AudioCacheUpdater.broadcast.SAVED");
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            // The fresh map has no listeners. If no file exists, the map starts empty and the
            // write below creates the file.
            if (cacheMap == null) {
                cacheMap = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                if (getFileStreamPath(filename).exists()) {
                    try (InputStream in = openFileInput(filename)) {
                        cacheMap.read(in);
                    }
                }
            }
            // Only the last path component is stored; getFilePath later resolves it against the
            // map's AudioCache directory.
            cacheMap.setFileName(key, new File(path).getName());
            cacheMap.setSaved(key, true);
            // On a registered map this also notifies its cacheListener.
            cacheMap.setState(key, CacheItem.State.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cacheMap.write(out);
            }
            // The autoplay extras are added only after a successful write, so an ERROR broadcast
            // never carries them.
            broadcast.putExtra("com.music.samed.extra.PATH", path);
            broadcast.putExtra("com.music.samed.extra.AUTOPLAY", intent.getBooleanExtra("com.music.samed.extra.AUTOPLAY", false));
            broadcast.putExtra("com.music.samed.extra.AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra("com.music.samed.extra.AUTOPLAY_INTENT"));
        } catch (IOException e) {
            // Only the action changes, so the KEY extra added below goes out with either outcome.
            broadcast.setAction("com.music.samed.AudioCacheUpdater.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.music.samed.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
