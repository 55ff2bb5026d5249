/*
 * Robolectric tests of cache files, driven by command strings sent to a started AudioCacheService.
 * They cover a save and load round trip, the skipping of an unchanged save with onlyIfChanged, a
 * load that waits for a running save of the same file, and merging another file's items while
 * deleting that file. They also cover a download that finishes after the current file has
 * switched.
 */
package com.music.samed;

import static com.music.samed.ServiceHost.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

/** Each test has file names of its own: the cacheMaps registry outlives a test. */
@RunWith(RobolectricTestRunner.class)
public class CacheFileTest {

    private final ServiceHost host = new ServiceHost();
    private AudioCacheService service;

    @Before
    public void start() {
        service = host.start();
    }

    @After
    public void stop() throws Exception {
        host.stop();
    }

    /**
     * Makes a uri look downloaded; the file name is set on the map directly and the flags through
     * the service.
     */
    private void putDownloaded(String uri, String fileName) {
        service.cacheMap.setFileName(uri, fileName);
        service.setItemSaved(uri, true);
        service.setItemState(uri, CacheItem.State.DOWNLOADED);
    }

    @Test
    public void aSavedFileLoadsItsItemsBack() throws Exception {
        // No file named saveLoad exists yet, so this first load must end in an ERROR broadcast.
        host.send("LOAD_CACHE saveLoad");
        assertNotNull(host.last("ERROR"));
        putDownloaded("http://h/a.mp3", "a.mp3");
        host.send("SAVE_CACHE");
        assertEquals("saveLoad", host.last("SAVED").getStringExtra(EXTRA + "FILENAME"));

        AudioCacheService.putCacheMap("saveLoad", null);
        // Another file is loaded before saveLoad, so the item checked below has to come back
        // through a fresh load.
        host.send("LOAD_CACHE saveLoadOther; LOAD_CACHE saveLoad");
        assertEquals("saveLoad", host.last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        CacheItem item = service.getItem("http://h/a.mp3");
        assertEquals("a.mp3", item.getFileName());
        assertTrue(item.isSaved());
        assertEquals(CacheItem.State.DOWNLOADED, item.getState());
    }

    @Test
    public void onlyIfChangedSkipsTheSaveWhenNothingChanged() throws Exception {
        host.send("LOAD_CACHE onlyIfChanged");
        putDownloaded("http://h/a.mp3", "a.mp3");
        host.send("SAVE_CACHE");
        host.broadcasts.clear();
        // Nothing has changed since the last save, so no SAVED may follow.
        host.send("SAVE_CACHE onlyIfChanged changed");
        assertNull(host.last("SAVED"));

        // The pause keeps the next change from falling in the same millisecond as the save before
        // it.
        Thread.sleep(2);
        service.setItemState("http://h/a.mp3", CacheItem.State.READY);
        host.send("SAVE_CACHE onlyIfChanged changed");
        assertNotNull(host.last("SAVED"));

        // The state change below is made after this save is handed over and before settle, which
        // is the case the last assertion names.
        host.deliver("SAVE_CACHE");
        Thread.sleep(2);
        service.setItemState("http://h/a.mp3", CacheItem.State.QUEUED);
        host.settle();
        host.broadcasts.clear();
        host.send("SAVE_CACHE onlyIfChanged changed");
        assertNotNull("a change made while a save runs is saved again", host.last("SAVED"));
    }

    @Test
    public void aLoadOfTheFileBeingSavedStartsAfterTheSave() throws Exception {
        host.send("LOAD_CACHE whileSaving");
        putDownloaded("http://h/a.mp3", "a.mp3");
        // Save and load are handed over back to back. Only the saver may have started at that
        // point, so the load of the same file waits until the save ends.
        host.deliver("SAVE_CACHE");
        host.deliver("LOAD_CACHE");
        List<Intent> started = shadowOf(host.app).getAllStartedServices();
        assertEquals(1, started.size());
        assertEquals(AudioCacheSaver.class.getName(), started.get(0).getComponent().getClassName());

        host.settle();
        List<String> names = host.names();
        assertTrue(names.indexOf("SAVED") >= 0);
        // SAVED must come before LOADED in the recorded broadcasts.
        assertTrue(names.indexOf("SAVED") < names.indexOf("LOADED"));
    }

    @Test
    public void mergeAndDeleteBringsAnotherFilesItemsIn() throws Exception {
        host.send("LOAD_CACHE mergeOther");
        putDownloaded("http://h/other.mp3", "other.mp3");
        host.send("SAVE_CACHE; LOAD_CACHE mergeCurrent");
        putDownloaded("http://h/current.mp3", "current.mp3");
        // The notfound_ flag checked below is what makes a later merge-and-delete load of
        // mergeOther report FILE_NOT_FOUND in AudioCacheLoader.
        host.send("MERGE mergeOther");

        assertTrue(service.isCached("http://h/other.mp3"));
        assertTrue(service.isCached("http://h/current.mp3"));
        assertFalse(host.app.getFileStreamPath("mergeOther").exists());
        assertTrue(host.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_mergeOther", false));
        assertNull(AudioCacheService.getCacheMap("mergeOther"));
    }

    @Test
    public void aDownloadEndingAfterASwitchIsRecordedInItsOwnFile() throws Exception {
        // A local file: uri lets FileDownloader finish without a network, since the HTTP status
        // check is skipped for it.
        File song = new File(host.app.getCacheDir(), "song.mp3");
        Files.write(song.toPath(), new byte[] {1, 2, 3});
        String uri = song.toURI().toString();
        host.send("LOAD_CACHE switchFirst");
        host.deliver("DOWNLOAD " + uri);
        // The switch is handed over while the download may still run, so the finished download is
        // not in switchSecond's map.
        host.deliver("LOAD_CACHE switchSecond");
        host.settle();

        assertEquals(uri, host.last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // The uri is unknown to the new current map yet recorded in switchFirst's file, which is
        // what AudioCacheUpdater writes.
        assertFalse(service.isKnown(uri));
        // A fresh map read from storage checks what is on disk rather than any registered map.
        AudioCacheMap first = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
        try (InputStream in = host.app.openFileInput("switchFirst")) {
            first.read(in);
        }
        assertTrue(first.isCached(uri));
    }
}
