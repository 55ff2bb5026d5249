/*
 * Robolectric tests of the cache model inside a started AudioCacheService. They check that status
 * changes reach both a bound StatusListener and STATUS_CHANGE broadcasts, that going past capacity
 * deletes the least recently used file, and how file names are chosen for uris that share a last
 * segment. A ServiceHost starts the service before each test and stops it after. Its send, bind
 * and last methods drive the service and read back the broadcasts it recorded.
 */
package com.music.samed;

import static com.music.samed.ServiceHost.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheModelTest {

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

    @Test
    public void stateChangesReachTheBoundListenerAndTheBroadcasts() throws Exception {
        List<String> heard = new ArrayList<>();
        host.bind().setStatusListener((uri, state) -> heard.add(uri + " " + state));
        // One change comes through the bound API and the other through a command string, and both
        // must reach the listener in that order.
        host.bind().setItemState("http://h/a.mp3", CacheItem.State.QUEUED);
        host.send("SET_ITEM http://h/b.mp3 ERROR");

        assertEquals(Arrays.asList("http://h/a.mp3 QUEUED", "http://h/b.mp3 ERROR"), heard);
        List<String> seen = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            seen.add(ServiceHost.describe(intent));
        }
        assertEquals(Arrays.asList("STATUS_CHANGE FILE=http://h/a.mp3 STATUS=QUEUED",
                "STATUS_CHANGE FILE=http://h/b.mp3 STATUS=ERROR"), seen);
        assertEquals(CacheItem.State.ERROR, service.getItem("http://h/b.mp3").getState());
    }

    @Test
    public void goingPastCapacityDeletesTheLeastRecentlyUsedFile() throws Exception {
        // Works on the service's own map so that the DELETED broadcast for the eviction can be
        // checked.
        AudioCacheMap map = service.cacheMap;
        File used = createFile(map, "http://h/0.mp3");
        File unused = createFile(map, "http://h/1.mp3");
        // The get inside isCached makes 0.mp3 more recent than 1.mp3, which leaves 1.mp3 the
        // eldest entry.
        map.isCached("http://h/0.mp3");
        // Adds getCacheSize minus one more uris, for a total one above the cache size, so one
        // entry, 1.mp3, goes.
        for (int i = 2; i <= AudioCacheService.getCacheSize(); i++) {
            map.setFileName("http://h/" + i + ".mp3", i + ".mp3");
        }
        host.settle();

        assertTrue(used.exists());
        assertFalse(unused.exists());
        assertFalse(map.contains("http://h/1.mp3"));
        Intent deleted = host.last("DELETED");
        assertEquals("http://h/1.mp3", deleted.getStringExtra(EXTRA + "FROM_URI"));
        // The DELETED broadcast reuses the download extras: FROM_URI holds the uri and TO_PATH the
        // deleted file's path.
        assertEquals(unused.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
    }

    /**
     * Gives the uri its generated name and creates an empty file at that path, creating the
     * AudioCache directory when needed.
     */
    private static File createFile(AudioCacheMap map, String uri) throws Exception {
        map.setFileName(uri, map.generateFileName(uri));
        File file = new File(map.getFilePath(uri));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void urisWithTheSameLastSegmentGetTwoNames() {
        AudioCacheMap map = service.cacheMap;
        String first = map.generateFileName("http://one/song.mp3");
        map.setFileName("http://one/song.mp3", first);

        assertEquals("song.mp3", first);
        // Whatever number is added, the second uri must not get the first uri's name, while the
        // first uri keeps its own name.
        assertNotEquals(first, map.generateFileName("http://two/song.mp3"));
        assertEquals(first, map.generateFileName("http://one/song.mp3"));
    }
}
