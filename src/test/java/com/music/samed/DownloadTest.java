/*
 * Robolectric tests of downloads against a JDK HttpServer on a free loopback port. The server
 * counts requests, answers 404 for paths starting with /missing, and serves one fixed body, typed
 * text/html for .html paths and audio/mpeg otherwise. The tests check that the served bytes land
 * at the cache path with autoplay, and that refused answers leave an ERROR state and no file. They
 * also check that a cached uri is fetched again only with overwrite, that unmounted storage stops
 * downloads, and that a delete finishes even after the service stops.
 */
package com.music.samed;

import static com.music.samed.ServiceHost.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * The body of every 200 answer; the tests compare cached files with it byte for byte.
     */
    private static final byte[] AUDIO = "served as audio/mpeg".getBytes(StandardCharsets.UTF_8);

    private final ServiceHost host = new ServiceHost();
    /**
     * Counts every request the server handles, on any path.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private String base;
    private AudioCacheService service;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // page.html gets text/html, and the refused-answers test expects it to end in ERROR.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            if (path.startsWith("/missing")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // The fixed Content-Length becomes FileDownloader's total, so TOTAL_BYTES equals
                // AUDIO.length.
                exchange.sendResponseHeaders(200, AUDIO.length);
                exchange.getResponseBody().write(AUDIO);
            }
            // Closing the exchange ends the stream, so the client's read loop stops.
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The server is listening before the service starts.
        service = host.start();
    }

    @After
    public void stop() throws Exception {
        host.stop();
        server.stop(0);
    }

    @Test
    public void downloadPutsTheServedBytesInTheCacheAndPlays() throws Exception {
        String uri = base + "/song.mp3";
        host.send("DOWNLOAD " + uri + " autoplay");

        String path = service.getCachePath(uri);
        assertEquals(path, host.last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(Paths.get(path)));
        assertTrue(service.isCached(uri));
        assertEquals(uri, host.last("AUTOPLAY").getStringExtra(EXTRA + "FROM_URI"));
        // No foreground notification may remain once the download has been handled.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void refusedAnswersEndInAnErrorAndLeaveNoFile() throws Exception {
        for (String uri : new String[] {base + "/page.html", base + "/missing.mp3"}) {
            host.send("DOWNLOAD " + uri);

            Intent error = host.last("ERROR");
            // The error broadcast names the uri under FILE, not FROM_URI.
            assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
            assertNotNull(error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            assertEquals(CacheItem.State.ERROR, service.getItem(uri).getState());
        }
        // Neither answer may leave any file in the cache directory, not even a .part file.
        assertEquals(0, new File(service.getCacheDirectory()).list().length);
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void aCachedUriIsFetchedAgainOnlyWithOverwrite() throws Exception {
        String uri = base + "/song.mp3";
        host.send("DOWNLOAD " + uri + "; DOWNLOAD " + uri);

        // The second DOWNLOAD of the same uri answers ALREADY_IN_CACHE, and the request count of 1
        // shows no second fetch.
        assertEquals(uri, host.last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(1, requests.get());
        assertNull(shadowOf(service).getLastForegroundNotification());

        Path path = Paths.get(service.getCachePath(uri));
        // Replacing the cached file with a single byte shows that the overwrite download puts the
        // served body back.
        Files.write(path, new byte[] {1});
        host.send("DOWNLOAD " + uri + " overwrite");
        assertEquals(2, requests.get());
        assertArrayEquals(AUDIO, Files.readAllBytes(path));
    }

    @Test
    public void withoutMountedStorageNothingIsDownloaded() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);

        // With storage unmounted, download returns false and starts no service.
        assertFalse(host.bind().download(base + "/song.mp3"));
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = base + "/song.mp3";
        host.send("DOWNLOAD " + uri);
        String path = service.getCachePath(uri);
        host.send("DELETE " + uri);

        assertFalse(new File(path).exists());
        assertEquals(path, host.last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(service.isCached(uri));

        host.send("DOWNLOAD " + uri);
        // The second delete is handed over and the service stopped at once; the file must still go
        // and a second DELETED must still arrive.
        host.deliver("DELETE " + uri);
        host.stop();
        assertFalse(new File(path).exists());
        assertEquals("the delete ends after the service is gone", 2, Collections.frequency(host.names(), "DELETED"));
    }
}
