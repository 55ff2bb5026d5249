/*
 * Drives AudioCacheService under Robolectric from text commands and records every broadcast it
 * sends. start registers one receiver and creates the service. deliver turns each "ACTION args"
 * line into an intent. settle then runs the main looper, the worker services the app started, and
 * the AsyncTask serial executor until nothing new is queued. The broadcasts list and uris set are
 * shared state read by run, names and last. start must come before deliver, bind and stop, because
 * controller stays null until then.
 */
package com.music.samed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;

/**
 * The start: Robolectric is the Android host here. This creates AudioCacheService, delivers the
 * intents listed in -Dintents ("ACTION args; ACTION args"), does Android's part after each (starts
 * the services the app started, lets their workers finish, idles the main looper) and prints every
 * broadcast the service sends. Run as: mvn -q test -Dtest=ServiceHost -Dintents="..."
 * The tests drive the service through the same host.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceHost {

    static final String BROADCAST = "com.music.samed.AudioCache.broadcast.";
    static final String EXTRA = "com.music.samed.extra.";
    static final String AUTOPLAY = "com.music.samed.ServiceHost.AUTOPLAY";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast received, in arrival order, whether or not print is set; names() builds a
     * list parallel to this one.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * URIs named by non-file actions, kept in first-seen order without duplicates; run reports the
     * cache state of each.
     */
    final Set<String> uris = new LinkedHashSet<>();
    ServiceController<AudioCacheService> controller;
    /**
     * Started worker services keyed by class name, created once and kept until they stop
     * themselves, so later intents reach the same instance.
     */
    private final Map<String, ServiceController<? extends Service>> workers = new HashMap<>();
    /**
     * One counter shared by the service and all workers, incremented before each startCommand, so
     * the first id is 1.
     */
    private int startId;
    /**
     * Only run sets this; tests leave it false and inspect broadcasts instead.
     */
    private boolean print;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
            if (print) {
                System.out.println(describe(intent));
            }
        }
    };

    @Test
    public void run() throws Exception {
        print = true;
        start();
        send(System.getProperty("intents", ""));
        // Bound after send so the report reads the state that the intents left behind.
        AudioCacheService service = bind();
        for (String uri : uris) {
            CacheItem item = service.getItem(uri);
            System.out.println(uri + ": state=" + item.getState() + " saved=" + item.isSaved()
                    + " isCached=" + service.isCached(uri) + " cachePath=" + service.getCachePath(uri));
        }
        stop();
    }

    /** Mounts external storage, as a device would have it, and creates the service. */
    AudioCacheService start() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        // An intent carrying a category matches only a filter that lists it, so this lets
        // DEFAULT-tagged broadcasts through while intents without categories still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The autoplay PendingIntent sends an ordinary system broadcast, so it is registered on
        // the application rather than LocalBroadcastManager.
        app.registerReceiver(receiver, new IntentFilter(AUTOPLAY));
        controller = Robolectric.buildService(AudioCacheService.class).create();
        return controller.get();
    }

    /** Destroys the service and does Android's part for what that starts. */
    void stop() throws Exception {
        // Work that destroy starts is settled before unregistering, so late broadcasts are still
        // recorded.
        controller.destroy();
        settle();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** What a bound client gets through onBind. */
    @SuppressWarnings("unchecked")
    AudioCacheService bind() {
        return ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    /** Delivers each of the intents separated by ';' and does Android's part after each. */
    void send(String intents) throws Exception {
        // For "DOWNLOAD u1; ; SAVE_CACHE f" the blank middle piece is skipped, giving two
        // deliveries, each followed by a settle.
        for (String line : intents.split(";")) {
            if (!line.trim().isEmpty()) {
                if (print) {
                    System.out.println("> " + line.trim());
                }
                deliver(line);
                settle();
            }
        }
    }

    /** Delivers one intent, "ACTION args", to the service; MERGE starts the loader as another part of the app would. */
    void deliver(String line) {
        // The flag words are removed wherever they appear, so for "DOWNLOAD u1 changed s" the
        // action is DOWNLOAD, FROM_URI is u1, STATUS is s and ONLY_IF_CHANGED is set.
        List<String> words = new ArrayList<>(Arrays.asList(line.trim().split("\\s+")));
        String action = words.remove(0);
        boolean changed = words.remove("changed");
        boolean overwrite = words.remove("overwrite");
        boolean autoplay = words.remove("autoplay");
        Intent intent = new Intent("com.music.samed.AudioCache.action." + action);
        if (!words.isEmpty()) {
            // These three actions take a file name; every other action takes a URI.
            boolean file = action.equals("SAVE_CACHE") || action.equals("LOAD_CACHE") || action.equals("MERGE");
            intent.putExtra(EXTRA + (file ? "FILENAME" : "FROM_URI"), words.get(0));
            if (!file) {
                uris.add(words.get(0));
            }
        }
        if (words.size() > 1) {
            intent.putExtra(EXTRA + "STATUS", words.get(1));
        }
        if (changed) {
            intent.putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        }
        if (overwrite) {
            intent.putExtra(EXTRA + "OVERWRITE", true);
        }
        if (autoplay) {
            intent.putExtra(EXTRA + "AUTOPLAY", true);
            // autoplay needs an argument, since words.get(0) supplies the URI; with request code 0
            // and FLAG_UPDATE_CURRENT, a later autoplay replaces the extras of the earlier pending
            // intent.
            intent.putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0,
                    new Intent(AUTOPLAY).putExtra(EXTRA + "FROM_URI", words.get(0)), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        if (action.equals("MERGE")) {
            // MERGE is queued as a started service and only runs when settle takes it from the
            // queue.
            app.startService(new Intent(app, AudioCacheLoader.class).putExtras(intent)
                    .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        } else {
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Android's part until nothing is left to do. */
    void settle() throws Exception {
        // Each stage can queue work for another, so the whole pass repeats until the main looper
        // is idle and no service start is pending.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                String name = started.getComponent().getClassName();
                ServiceController<? extends Service> worker = workers.get(name);
                if (worker == null) {
                    worker = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
                    workers.put(name, worker);
                }
                worker.withIntent(started).startCommand(0, ++startId);
            }
            for (Iterator<ServiceController<? extends Service>> it = workers.values().iterator(); it.hasNext(); ) {
                ServiceController<? extends Service> worker = it.next();
                CountDownLatch done = new CountDownLatch(1);
                // Posting to the worker's own looper, read by reflection, and waiting for it
                // ensures that every message queued earlier, including the intent just started,
                // has been handled.
                new Handler((Looper) ReflectionHelpers.getField(worker.get(), "mServiceLooper")).post(done::countDown);
                done.await();
                // A worker that called stopSelf is destroyed and dropped, so its next intent
                // builds a fresh instance.
                if (shadowOf(worker.get()).isStoppedBySelf()) {
                    worker.destroy();
                    it.remove();
                }
            }
            CountDownLatch tasks = new CountDownLatch(1);
            // The serial executor runs tasks in order, so this latch opens only after the
            // AsyncTasks queued before it finish.
            AsyncTask.SERIAL_EXECUTOR.execute(tasks::countDown);
            tasks.await();
        } while (!shadowOf(Looper.getMainLooper()).isIdle() || shadowOf(app).peekNextStartedService() != null);
    }

    /** The names of the broadcasts received, in order. */
    List<String> names() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // The greedy pattern strips through the last dot, so
            // "com.music.samed.AudioCache.broadcast.DOWNLOADED" becomes "DOWNLOADED".
            names.add(intent.getAction().replaceAll(".*\\.", ""));
        }
        return names;
    }

    /** The last broadcast of that name, or null. */
    Intent last(String name) {
        // Indices in names() match those in broadcasts, so the last match picks the latest intent.
        int index = names().lastIndexOf(name);
        return index < 0 ? null : broadcasts.get(index);
    }

    static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(intent.getAction().replaceAll(".*\\.", ""));
        Bundle extras = intent.getExtras();
        // Keys are sorted so the printed order is stable; with no extras only the name is printed,
        // for example "DELETED".
        for (String key : extras != null ? new TreeSet<>(extras.keySet()) : new TreeSet<String>()) {
            text.append(' ').append(key.replace(EXTRA, "")).append('=').append(extras.get(key));
        }
        return text.toString();
    }
}
