/*
 * Keeps a map from audio URIs to cached files on disk, starts downloads into it and reports each
 * change to the rest of the app through local broadcasts. Clients either bind and call the
 * AudioCacheApi methods or send action intents to onStartCommand. Downloads, saves, loads and
 * updates of other cache files run in separate services, whose result broadcasts come back to four
 * inner receivers registered in onCreate. The current map lives in cacheMap, and a static registry
 * keyed by cache file name holds map objects that any code in the process, including later
 * instances of this service, can look up by name. A counter of running downloads keeps the service
 * in the foreground with one progress notification and, when it reaches zero, saves the map if it
 * changed and leaves the foreground.
 */
package com.music.samed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every public method works on whichever map is in cacheMap at the moment of the call, so a
 * switchToCache between two calls changes which map they read and write. LocalBroadcastManager
 * delivers to the inner receivers on the main thread, after sendBroadcast has returned.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Static, so it outlives any one service instance. It is created lazily by putCacheMap and
     * stays null until the first non-empty name is stored. ConcurrentHashMap rejects null keys and
     * values, which is why putCacheMap removes the entry instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Size argument given to every AudioCacheMap this class constructs: in the field initializer,
     * in onCreate and in switchToCache.
     */
    static int getCacheSize() {
        return 1024;
    }

    /**
     * Both fields start at 0, so any status change before the first successful save counts as
     * unsaved. lastChangeTime is set by cacheListener and by the loader receiver after a load or
     * merge. lastSaveTime is set only when the saver reports SAVED.
     */
    private boolean isChangedSinceSave() {
        // Both times come from System.currentTimeMillis(); a status change that falls in the same
        // millisecond as the start of a save does not count as a change.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Runs from onDestroy and each time activeDownloads drops to zero. It saves the current map
     * under currentFilename, and startSaving ignores an empty name, so a map that was never given
     * a file name is not saved.
     */
    private void saveCacheIfChanged() {
        if (isChangedSinceSave()) {
            startSaving(currentFilename, AudioCacheService.this.cacheMap);
        }
    }

    /**
     * Writes a true flag under the key "notfound_" plus the filename into the private
     * "AudioCacheService" preferences, for example "notfound_a.cache" for "a.cache". apply()
     * commits in the background. A null or empty filename writes nothing.
     */
    private static void markFileNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A receiver matches only if its filter lists CATEGORY_DEFAULT, because every category on an
     * intent must appear in the filter. The same pattern holds for all broadcasts built in this
     * class. DOWNLOADED is sent when a download finishes for the current map or when the updater
     * reports SAVED.
     */
    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.music.samed.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.samed.extra.FROM_URI", uri);
        intent.putExtra("com.music.samed.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the same extras as DOWNLOADED. It is sent from mapListener and from the deleteItem
     * callback once a file is gone.
     */
    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.music.samed.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.samed.extra.FROM_URI", uri);
        intent.putExtra("com.music.samed.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR without an ERROR_MESSAGE extra. It is used when the loader or saver fails and when the
     * downloader reports an error with no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.music.samed.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.samed.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Here FILE holds the URI the error concerns. It is sent for failed deletions with the
     * localized unable_to_delete_file text, and for downloader errors that include a message.
     */
    final void broadcastErrorMessage(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.music.samed.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.samed.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.music.samed.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a loaded cache became current, or after a merge-and-delete load folded another
     * file into the current map.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.music.samed.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.samed.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Only downloadFile sends this, when overwrite is off and the cached file still exists. In
     * that case no download starts and activeDownloads is not raised.
     */
    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.music.samed.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.samed.extra.FROM_URI", uri);
        intent.putExtra("com.music.samed.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used by both the loader and the saver receivers, so FILENAME may name a load or a save.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.music.samed.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.samed.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A URI counts as pending from the moment downloadFile starts its downloader until a terminal
     * downloader or updater broadcast removes it. The set is null whenever it is empty, hence the
     * null check before contains; a null URI is never pending.
     */
    final boolean isPending(String uri) {
        return downloadingUris != null && uri != null && downloadingUris.contains(uri);
    }

    /**
     * Creates the set on first use. Adding a URI already present changes nothing, and the
     * DOWNLOADING broadcast adds the same URI that downloadFile already added.
     */
    private void addDownloadingUri(String uri) {
        if (downloadingUris == null) {
            downloadingUris = new ArraySet<>();
        }
        downloadingUris.add(uri);
    }

    /**
     * Wraps this service in a new ServiceBinder on every bind.
     */
    @Override public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Name of the cache file the current map belongs to; "" means none. downloadFile stamps it
     * into each download as AUDIO_CACHE_FILENAME, and the downloader receiver compares it to
     * decide whether a result belongs to the current map.
     */
    String currentFilename = "";
    /**
     * File whose save is running; "" when idle. onCreate sets it to "", and startSaving refuses a
     * second save of the same name while it is set.
     */
    private String savingFilename;
    /**
     * Name of a load that arrived while a save of the same file was running. The saver receiver
     * starts it once that save ends in any way.
     */
    private String queuedFilename = "";
    /**
     * File whose load is running; "" when idle. loadCache skips a second start for the same name,
     * and loader results for any other name are not reported as cancelled or failed.
     */
    private String loadingFilename;

    /**
     * Turns AudioCacheMap deletion results into DELETED broadcasts on success and ERROR broadcasts
     * with a message on failure. It is attached to every map the service makes current.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String uri, String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Instance initializers run in textual order, so mapListener, declared above, is already set
     * here; declared below this line, it would be passed as null. cacheListener is attached only
     * in onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getCacheSize(), mapListener);

    /**
     * Single optional outside listener, set through setStatusListener. It is called after the
     * STATUS_CHANGE broadcast has been queued.
     */
    private AudioCacheApi.StatusListener statusListener;
    /**
     * Attached to every map made current. Each state change both marks the cache as changed, which
     * drives saveCacheIfChanged and the ONLY_IF_CHANGED save, and is relayed as a STATUS_CHANGE
     * broadcast.
     */
    private AudioCacheApi.StatusListener cacheListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.State newState) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.music.samed.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels as its enum name, so a receiver can rebuild it with
            // CacheItem.State.valueOf, as SET_ITEM in onStartCommand does.
            intent.putExtra("com.music.samed.extra.STATUS", newState.name());
            intent.putExtra("com.music.samed.extra.FILE", uri);
            localBroadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(uri, newState);
            }
        }
    };

    /**
     * Set in onCreate and used for every broadcast and receiver registration here, so nothing may
     * broadcast before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Each of the four receivers below is registered in onCreate and unregistered and nulled in
     * onDestroy. Null means it is not registered.
     */
    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    /**
     * Built once and reused, so the foreground notification and later progress updates come from
     * the same builder and keep its title and flags.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of started downloads that have not yet had a terminal broadcast. It is raised only in
     * showForegroundNotification. Each decrement clamps at 0, so an extra terminal broadcast
     * cannot leave it negative and make the next download count from 0 instead of 1.
     */
    private int activeDownloads;
    private Set<String> downloadingUris;
    /**
     * Wall-clock milliseconds. saveStartTime is taken when a save is started and copied to
     * lastSaveTime when that save reports SAVED.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;

    /**
     * Uses channel "audio_cache", which onCreate creates on API 26 and later; older versions
     * ignore the channel id. setOnlyAlertOnce stops frequent progress updates from alerting again,
     * and setOngoing keeps the notification from being swiped away while downloads run.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Called once per started download. Repeated startForeground calls with the same id replace
     * the one notification, and the PROGRESS handler posts to that same id, so progress updates
     * change the foreground notification.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, since every receiver registration below and every broadcast depend on
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The channel is low importance, hidden on
        // the lock screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Makes sure a real map exists before the listener is attached: a null map or the shared
        // AudioCacheMap.EMPTY is replaced by a new map of the standard size.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getCacheSize(), mapListener);
        }
        // The field initializer cannot attach this, so without this line the first map would raise
        // no STATUS_CHANGE broadcasts and mark no changes.
        cacheMap.cacheListener = cacheListener;

        // The filter lists the five downloader result actions together with CATEGORY_DEFAULT,
        // matching the category the broadcasts in this class add.
        if (downloaderReceiver == null) {
            IntentFilter fileDownloaderFilter = new IntentFilter("com.music.samed.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction("com.music.samed.FileDownloader.broadcast.DOWNLOADING");
            fileDownloaderFilter.addAction("com.music.samed.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("com.music.samed.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("com.music.samed.FileDownloader.broadcast.ERROR");
            fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, fileDownloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.music.samed.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.music.samed.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.music.samed.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // An empty savingFilename means no save is running, so the first startSaving for
                // any name goes ahead.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.music.samed.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.music.samed.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.music.samed.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.music.samed.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // An empty loadingFilename means no load is running.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.music.samed.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.music.samed.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.music.samed.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any action not listed below is ignored, and every action returns START_NOT_STICKY, so
        // the system does not restart the service on its own after the process is killed.
        String action = intent.getAction();
        // START has no work of its own. Starting the service runs onCreate if the service was not
        // already running.
        if (action.equals("com.music.samed.AudioCache.action.START")) {
        } else if (action.equals("com.music.samed.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.music.samed.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFilename. If both are empty,
            // startSaving does nothing.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean changedOnly = intent.getBooleanExtra("com.music.samed.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED true, the save runs only when a status change or load happened
            // after the last successful save began.
            if (!changedOnly || isChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.music.samed.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.music.samed.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // For example, with currentFilename "a", FILENAME "b" switches to b's map without
            // merging, while FILENAME "" becomes "a" and reloads the current file through
            // loadCache. loadCache ignores a still-empty name.
            if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                switchToCache(filename, false);
            } else {
                loadCache(filename);
            }
        } else if (action.equals("com.music.samed.AudioCache.action.SET_ITEM")) {
            String fromUri = intent.getStringExtra("com.music.samed.extra.FROM_URI");
            String status = intent.getStringExtra("com.music.samed.extra.STATUS");
            // STATUS must be the exact name of a CacheItem.State, as sent in STATUS_CHANGE
            // broadcasts. Enum.valueOf throws for any other string or for null.
            setItemState(fromUri, CacheItem.State.valueOf(status));
        } else if (action.equals("com.music.samed.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.music.samed.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.music.samed.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.music.samed.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.music.samed.extra.AUTOPLAY_INTENT");
            // AUTOPLAY_INTENT is passed on to the downloader unchanged. The boolean result of
            // downloadFile is not used here.
            downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.music.samed.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.music.samed.extra.FROM_URI");
            deleteItem(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no further broadcast changes state while the service
        // shuts down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must come before cacheMap is cleared, because it reads this.cacheMap. startSaving also
        // stores the map in the static registry, where it remains after this instance lets go of
        // it.
        saveCacheIfChanged();
        if (cacheMap != null) {
            // Detaching both listeners stops a map still held in the registry from calling back
            // into this destroyed service.
            cacheMap.cacheListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Null or empty names are ignored. A null map removes the entry for the name, since
     * ConcurrentHashMap cannot hold null values. Storing a map under a name replaces any map
     * already there.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty or null name, before the first putCacheMap, and for names with no
     * entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * If the registry already holds a map for the name, that map gets this service's listeners and
     * becomes current; with applyChanges set, the map that was current is first merged into it.
     * Otherwise a new empty map is registered under the name and its load started. When the loader
     * later reports LOADED, switchToCache runs again with applyChanges set. If the registry then
     * holds a different map under that name, the map that was current while loading is merged into
     * it.
     */
    final void switchToCache(String toFilename, boolean applyChanges) {
        AudioCacheMap cacheMap = getCacheMap(toFilename);
        if (cacheMap == null) {
            this.cacheMap = new AudioCacheMap(AudioCacheService.getCacheSize(), mapListener);
            this.cacheMap.cacheListener = cacheListener;
            putCacheMap(toFilename, this.cacheMap);
            loadCache(toFilename);
        } else {
            cacheMap.mapListener = mapListener;
            cacheMap.cacheListener = cacheListener;
            if (applyChanges && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        // Set on both paths, after the map changed, so new downloads are stamped with the new file
        // name.
        currentFilename = toFilename;
    }

    /**
     * Skips a null map, an empty name, or a name whose save is already running. The saver intent
     * carries only the filename, so the map is first published in the static registry under that
     * name. ContextCompat.startForegroundService uses startForegroundService on API 26 and later
     * and startService before that.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                putCacheMap(filename, cacheMap);
                intent.putExtra("com.music.samed.extra.FILENAME", filename);
                // A save of a different name started while one runs replaces savingFilename, so
                // the saver receiver then acts only on results for the newer name.
                savingFilename = filename;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(AudioCacheService.this, intent);
            }
        }
    }

    /**
     * Always saves the map that is current at the call, under whatever name is given.
     */
    final void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Empty names are ignored, and so is a name whose load is already running. For example, while
     * "a" is saving, loadCache("a") only sets queuedFilename to "a". When the saver reports,
     * savingFilename is cleared first, so the repeated loadCache("a") then starts the loader.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            // A load of the file being saved waits in queuedFilename until the save ends.
            if (filename.equals(savingFilename)) {
                queuedFilename = filename;
            } else if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.music.samed.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                // Starting a load of the queued name satisfies the queue, so the later saver
                // result does not start the same load again.
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Handles the FileDownloader result broadcasts. A result changes the current map only if the
     * download was started for the current cache file or the current map already has an entry for
     * the URI. Only one of the action checks below can match a given intent.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String instanceFilename = intent.getStringExtra("com.music.samed.extra.AUDIO_CACHE_FILENAME");
            // False when the extra is missing, or when the service has switched to another cache
            // file since the download started.
            boolean isCurrent = instanceFilename != null && instanceFilename.equals(AudioCacheService.this.currentFilename);

            // The URI is marked DOWNLOADING in the current map and added to the pending set, and
            // the event is relayed as the AudioCache DOWNLOADING broadcast with the same URI and
            // path.
            if ("com.music.samed.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.music.samed.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cacheMap.contains(uri)) {
                        String path = intent.getStringExtra("com.music.samed.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setState(uri, CacheItem.State.DOWNLOADING);
                        addDownloadingUri(uri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.music.samed.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.music.samed.extra.FROM_URI", uri);
                        downloadingIntent.putExtra("com.music.samed.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.music.samed.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.music.samed.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    String toPath = intent.getStringExtra("com.music.samed.extra.TO_PATH");
                    // A download handed to the updater below is played and reported when the
                    // updater has recorded it.
                    boolean toUpdater = !isCurrent && instanceFilename != null && !instanceFilename.isEmpty() &&
                            toPath != null && !toPath.isEmpty();
                    // For example, with currentFilename "b" and a download started under "a" whose
                    // path is set, toUpdater is true: the current map is still updated if it knows
                    // the URI, but autoplay and the DOWNLOADED broadcast are left to the updater
                    // receiver.
                    if (isCurrent || AudioCacheService.this.cacheMap.contains(uri)) {
                        AudioCacheService.this.cacheMap.setSaved(uri, true);
                        AudioCacheService.this.cacheMap.setState(uri, CacheItem.State.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.music.samed.extra.AUTOPLAY", false);
                        if (autoplay && !toUpdater) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.music.samed.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Computed before the URI leaves downloadingUris, because isPending reads
                        // that set. Reversing the two steps would never lower the count for a
                        // download that is no longer current.
                        boolean decreaseNotifications = isCurrent || AudioCacheService.this.isPending(uri);

                        if (downloadingUris != null) {
                            downloadingUris.remove(uri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }

                        if (!toUpdater) {
                            broadcastDownloaded(uri, toPath);
                        }

                        // When the last download ends, the changed map is saved and
                        // stopForeground(true) removes the notification as well.
                        if (decreaseNotifications) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!isCurrent) {
                        // the download belongs to another cache file, let the updater record it there
                        if (toUpdater) {

                            // Carries all of the downloader's extras, including AUTOPLAY and
                            // AUTOPLAY_INTENT, and then sets the cache filename, KEY and PATH
                            // extras, the latter two being what AudioCacheUpdaterReceiver reads.
                            Intent updaterIntent = new Intent("com.music.samed.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra("com.music.samed.extra.AUDIO_CACHE_FILENAME", instanceFilename);
                            updaterIntent.putExtra("com.music.samed.extra.KEY", uri);
                            updaterIntent.putExtra("com.music.samed.extra.PATH", toPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if ("com.music.samed.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.music.samed.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cacheMap.contains(uri)) {
                        // Both sizes default to 0 and are cast to int for setProgress.
                        long progress = intent.getLongExtra("com.music.samed.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.music.samed.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.music.samed.extra.TO_PATH");

                        // Shows only the last path segment, split at the last '/' or, if there is
                        // none, the last '\'. For example, "/data/cache/abc.mp3" shows "abc.mp3",
                        // and a path with neither separator is shown whole.
                        String filename = "";
                        if (path != null) {
                            filename = path;
                            int idx = filename.lastIndexOf('/');
                            if (idx < 0) {
                                idx = filename.lastIndexOf('\\');
                            }
                            if (idx >= 0) {
                                filename = filename.substring(idx + 1);
                            }
                        }
                        Notification notification =
                                getNotificationBuilder()
                                        .setContentText(filename)
                                        .setProgress((int)total, (int)progress, false)
                                        .build();
                        // Uses the same id as startForeground, so this replaces the foreground
                        // notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // Marks the item CANCELLED. The count and the pending set are only touched when the
            // download belongs to the current file or is still pending, so a stale cancel cannot
            // lower the count twice.
            if ("com.music.samed.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.music.samed.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cacheMap.contains(uri)) {
                        AudioCacheService.this.cacheMap.setState(uri, CacheItem.State.CANCELLED);
                        if (isCurrent || AudioCacheService.this.isPending(uri)) {
                            if (downloadingUris != null) {
                                downloadingUris.remove(uri);
                                if (downloadingUris.isEmpty()) {
                                    downloadingUris = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // Marks the item ERROR and relays the downloader's message if it sent one, then
            // applies the same pending and count cleanup as a cancel.
            if ("com.music.samed.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.music.samed.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cacheMap.contains(uri)) {
                        AudioCacheService.this.cacheMap.setState(uri, CacheItem.State.ERROR);

                        String message = intent.getStringExtra("com.music.samed.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            broadcastErrorMessage(uri, message);
                        } else {
                            broadcastError();
                        }
                        if (isCurrent || AudioCacheService.this.isPending(uri)) {
                            if (downloadingUris != null) {
                                downloadingUris.remove(uri);
                                if (downloadingUris.isEmpty()) {
                                    downloadingUris = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes chosen by the MERGE_AND_DELETE extra. In the
     * normal mode only the load for the current file is acted on. In merge mode another file's map
     * is folded into the current cache and its file is removed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.music.samed.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.music.samed.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.music.samed.extra.MERGE_AND_DELETE", false);
                    // Acts only when the loaded name differs from currentFilename and the registry
                    // holds a map for it. That map receives the contents of the current map,
                    // becomes current, and is stored under currentFilename. The source file is
                    // then deleted, flagged as not found, and dropped from the registry.
                    if (mergeAndDelete) {
                        boolean needAnnouncement = false;

                        // merge the loaded cache into the current one, then delete its file
                        if (filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFilename)) {
                            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                            if (cacheMap != null) {
                                if (cacheMap != null) {
                                    cacheMap.mapListener = AudioCacheService.this.mapListener;
                                    cacheMap.cacheListener = AudioCacheService.this.cacheListener;
                                    if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                        cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                                    }
                                    AudioCacheService.this.cacheMap = cacheMap;
                                    AudioCacheService.putCacheMap(AudioCacheService.this.currentFilename, AudioCacheService.this.cacheMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs through FileDeleteTask, and its
                                // result is not used.
                                File cacheFile = getFileStreamPath(filename);
                                String cacheFilePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override public final void onResult(boolean success) {
                                        }
                                    }).execute(cacheFilePath);
                                }
                                // The not-found flag is written even when the file was already
                                // absent.
                                markFileNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }
                                needAnnouncement = true;
                            }
                        }

                        // The change stamp makes the merged map count as unsaved, so the next
                        // save-if-changed writes it under currentFilename.
                        if (needAnnouncement) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A LOADED for a name that is no longer current is ignored here, which
                        // also leaves loadingFilename unchanged.
                        if (filename.equals(currentFilename)) {
                            switchToCache(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            // A freshly loaded map counts as changed, so an ONLY_IF_CHANGED save
                            // or the end of the downloads writes it back.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.music.samed.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.music.samed.extra.FILENAME");
                // Only the load still in progress is reported as cancelled, and clearing
                // loadingFilename lets the same file be loaded again.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.music.samed.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.music.samed.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.music.samed.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is only flagged in the preferences; no error is
                // broadcast and loadingFilename stays as it is.
                if (mergeAndDelete) {
                    markFileNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.music.samed.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.music.samed.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.music.samed.extra.MERGE_AND_DELETE", false);
                // Errors from merge-mode loads are not broadcast.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Acts only on results for the save in savingFilename. Every result clears savingFilename
     * before starting a queued load, because loadCache would otherwise see the same name still
     * saving and queue it again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.music.samed.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.music.samed.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Changes made while the save ran count as unsaved.
                    lastSaveTime = saveStartTime;
                    // SAVED is broadcast before the queued load starts.
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.music.samed.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.music.samed.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.music.samed.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.music.samed.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }

        /**
         * Local SAVED broadcast naming the file that was written.
         */
        private void broadcastSaved(String filename) {
            Intent intent = new Intent();
            intent.setAction("com.music.samed.AudioCache.broadcast.SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.music.samed.extra.FILENAME", filename);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Handles the results of the updater jobs that the downloader receiver starts for downloads
     * belonging to another cache file. On SAVED it performs the autoplay and DOWNLOADED broadcast
     * the downloader receiver held back. On CANCELLED and ERROR it only ends the pending download,
     * with nothing broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.music.samed.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.music.samed.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.music.samed.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.music.samed.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.music.samed.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }


                    // Only a URI still pending lowers the count, so results for downloads started
                    // by an earlier service instance leave activeDownloads unchanged.
                    if (isPending(uri)) {

                        if (downloadingUris != null) {
                            downloadingUris.remove(uri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }

                        broadcastDownloaded(uri, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }

                    } else {
                        // DOWNLOADED is sent whether or not the URI was pending.
                        broadcastDownloaded(uri, path);
                    }
                }
            } else if ("com.music.samed.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.music.samed.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(uri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.music.samed.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.music.samed.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {

                        if (downloadingUris != null) {
                            downloadingUris.remove(uri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            }
        }

    }

    /**
     * Holds one listener; each call replaces the previous one and null removes it.
     */
    @Override
    public final void setStatusListener(AudioCacheApi.StatusListener listener) {
        statusListener = listener;
    }

    /**
     * Same as downloadFile without overwrite or autoplay.
     */
    @Override
    public final boolean download(String uri) {
        return downloadFile(uri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when its cached file still exists, or when a
     * download was started. It returns false for a null or empty URI, when there is no map, and
     * when StorageChecker.isAvailable() is false.
     */
    @Override
    public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // An entry the map counts as cached whose file is missing from disk falls through and
            // is downloaded again.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String filePath = cacheMap.getFilePath(fromUri);
                if (new File(filePath).exists()) {
                    cacheMap.setState(fromUri, CacheItem.State.READY);
                    broadcastAlreadyInCache(fromUri, filePath);
                    return true;
                }
            }

            if (StorageChecker.isAvailable()) {
                cacheMap.setState(fromUri, CacheItem.State.QUEUED);
                String cacheDirectory = cacheMap.getDirectory();
                // mkdirs creates any missing parent directories, and its result is not checked.
                new File(cacheDirectory).mkdirs();

                String fileName = cacheMap.generateFileName(fromUri);
                // The file name is stored in the map first, then the path for TO_PATH is read back
                // from the map.
                cacheMap.setFileName(fromUri, fileName);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.music.samed.extra.FROM_URI", fromUri);
                intent.putExtra("com.music.samed.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                intent.putExtra("com.music.samed.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.music.samed.extra.AUTOPLAY", autoplay);
                // Downloader result broadcasts are matched against this name to decide whether
                // they belong to the current cache or to the updater.
                intent.putExtra("com.music.samed.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.music.samed.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    intent.putExtra("com.music.samed.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                intent.putExtra("com.music.samed.extra.OVERWRITE", overwrite);

                ArrayList<String> rejectTypes = new ArrayList<>();
                rejectTypes.add("text/html");
                intent.putStringArrayListExtra("com.music.samed.extra.UNACCEPTABLE_MIME_TYPES", rejectTypes);

                // Only a started downloader raises activeDownloads; its broadcasts lower it again.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(intent);

                // Added after the downloader starts; a URI added here is what isPending later
                // checks.
                addDownloadingUri(fromUri);

                return true;
            }
        }
        return false;
    }

    /**
     * When there is no map, which is the case after onDestroy, this returns "".
     */
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Returns "" when there is no map.
     */
    public final String getItemFileName(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getFileName(fromUri);
        }
        return "";
    }

    /**
     * Returns "" when there is no map; otherwise the map's path for the URI.
     */
    public final String getCachePath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(fromUri);
        }
        return "";
    }

    /**
     * Returns false when there is no map.
     */
    public final boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    /**
     * True for any URI the current map has an entry for, whether or not its file is cached.
     */
    public final boolean isKnown(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.contains(fromUri);
        }
        return false;
    }

    /**
     * Falls back to CacheItem.empty() when there is no map.
     */
    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    /**
     * Returns true as soon as a cached URI is found with storage available, before the delete
     * finishes; the outcome arrives later as a DELETED or ERROR broadcast. A file already missing
     * is marked unsaved and READY at once, with no broadcast. A cached entry with an empty path
     * returns true and changes nothing.
     */
    public final boolean deleteItem(final String fromUri) {
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (StorageChecker.isAvailable()) {
                    if (cacheMap.isCached(fromUri)) {
                        final String filePath = cacheMap.getFilePath(fromUri);
                        // Keeps the map the file was found in, so the callback updates that map
                        // even if cacheMap changes before the delete finishes.
                        final AudioCacheMap map = cacheMap;
                        if (filePath != null && filePath.length() > 0) {
                            if (new File(filePath).exists()) {
                                new FileDeleteTask(new FileDeleteTask.Callback() {
                                    @Override public final void onResult(boolean success) {
                                        if (success) {
                                            // The map the file was found in is updated, even after a
                                            // switchToCache or onDestroy.
                                            map.setSaved(fromUri, false);
                                            map.setState(fromUri, CacheItem.State.READY);

                                            broadcastDeleted(fromUri, filePath);
                                        } else {
                                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                                        }
                                    }
                                }).execute(filePath);
                            } else {
                                cacheMap.setSaved(fromUri, false);
                                cacheMap.setState(fromUri, CacheItem.State.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Each setter below forwards to the current map and does nothing when there is no map. Changes
     * reach listeners only through the map's cacheListener.
     */
    public final void setItemSaved(String uri, boolean saved) {
        if (cacheMap != null) {
            cacheMap.setSaved(uri, saved);
        }
    }

    public final void setItemState(String uri, CacheItem.State newState) {
        if (cacheMap != null) {
            cacheMap.setState(uri, newState);
        }
    }

    /**
     * Sets progress and state in one call on the current map.
     */
    public final void setItemProgressState(String uri, int newProgress, CacheItem.State newState) {
        if (cacheMap != null) {
            cacheMap.setProgressState(uri, newProgress, newState);
        }
    }

    /**
     * Changes only the progress of the item, not its state.
     */
    public final void setItemProgress(String uri, int newProgress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, newProgress);
        }
    }
}
