/*
 * Keeps per-uri cache entries in an access-ordered LinkedHashMap. Beyond a fixed capacity it
 * evicts the least recently used entry, deletes that entry's file under the external AudioCache
 * directory and tells the DeleteListener. Setters go through obtain, which stores an empty READY
 * item for an unknown uri, so any setter can add an entry and evict another. setState also
 * notifies the cacheListener while this map's lock is held. write and read turn the whole map into
 * and from a UTF-8 JSON array in iteration order, so recency survives a save and load.
 */
package com.music.samed;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The uri to CacheItem map of one cache file. Once it holds more than its capacity, the least
 * recently used item goes and its file is deleted. Its methods are synchronized, since the worker
 * services use maps on their own threads.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String uri, String path, boolean success);
    }

    /**
     * With capacity 0, every put is evicted right after it is made, so this map stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told of every setState on the caller's thread, with this map locked; when null, no one is
     * told.
     */
    AudioCacheApi.StatusListener cacheListener;
    /**
     * Told of each file deleted by eviction, with whether File.delete succeeded; may be null.
     */
    DeleteListener mapListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener mapListener) {
        this.mapListener = mapListener;
        // The true flag sets access order, so each get or put moves the entry to the end and the
        // eldest entry is the least recently used one.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put. With capacity 3, a fourth distinct uri makes the size 4 and
                // drops the eldest entry.
                if (size() <= capacity) {
                    return false;
                }
                // Only a named file that exists is deleted and reported, but the entry is dropped
                // whatever happens to the file.
                String fileName = eldest.getValue().fileName;
                if (fileName != null) {
                    File file = new File(getDirectory(), fileName);
                    if (file.exists()) {
                        boolean success = file.delete();
                        if (AudioCacheMap.this.mapListener != null) {
                            AudioCacheMap.this.mapListener.onFileDeleted(eldest.getKey(), file.getPath(), success);
                        }
                    }
                }
                return true;
            }
        };
    }

    /**
     * containsKey leaves the access order alone, whereas the get in isCached and getItem makes the
     * uri the most recent.
     */
    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.saved;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // For an unknown uri this returns a new empty item that is not stored, so changes made to
        // it are not kept.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getFileName(String uri) {
        return getItem(uri).fileName;
    }

    public synchronized String getFilePath(String uri) {
        String fileName = getFileName(uri);
        // Returns an empty string rather than null when the uri has no file name.
        return fileName != null ? getDirectory() + "/" + fileName : "";
    }

    /**
     * Not synchronized, since it reads no map state.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /**
     * The last segment of the uri's path; a uri keeps the name it has, and a number is added to a
     * name that another uri holds.
     */
    public synchronized String generateFileName(String uri) {
        CacheItem own = items.get(uri);
        if (own != null && own.fileName != null) {
            return own.fileName;
        }
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        // dot is the index of the last dot, or the end of the name when there is no dot or it is
        // at index 0. So .mp3 becomes .mp3-1, and song.mp3, with song.mp3 and song-1.mp3 taken,
        // becomes song-2.mp3.
        int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
        String candidate = name;
        for (int number = 1; isNameTaken(candidate); number++) {
            candidate = name.substring(0, dot) + "-" + number + name.substring(dot);
        }
        return candidate;
    }

    /**
     * Scans every item, so each candidate name costs time linear in the map size.
     */
    private boolean isNameTaken(String fileName) {
        for (CacheItem item : items.values()) {
            if (fileName.equals(item.fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The put here can evict another entry and delete that entry's file.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized void setFileName(String uri, String fileName) {
        obtain(uri).fileName = fileName;
    }

    public synchronized void setSaved(String uri, boolean saved) {
        obtain(uri).saved = saved;
    }

    public synchronized void setProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    public synchronized void setState(String uri, CacheItem.State state) {
        obtain(uri).state = state;
        if (cacheListener != null) {
            cacheListener.onStatusChanged(uri, state);
        }
    }

    /**
     * Progress is stored before setState, so a listener that reads the item already sees it.
     */
    public synchronized void setProgressState(String uri, int progress, CacheItem.State state) {
        obtain(uri).progress = progress;
        setState(uri, state);
    }

    /** Every item of other goes into this map, replacing one under the same uri. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Other is locked too, so its items cannot change during the copy. Each item is copied so
        // the two maps never share a CacheItem, and these puts can evict this map's own entries
        // and delete their files.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem item = entry.getValue();
                items.put(entry.getKey(), new CacheItem(item.fileName, item.saved, item.state, item.progress));
            }
        }
    }

    /** Writes the items, least recently used first, as a JSON array. */
    public synchronized void write(OutputStream out) throws IOException {
        try {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // JSONObject.put with a null fileName drops the key, which read handles through
                // optString with a null default.
                array.put(new JSONObject()
                        .put("uri", entry.getKey())
                        .put("fileName", item.fileName)
                        .put("saved", item.saved)
                        .put("state", item.state.name())
                        .put("progress", item.progress));
            }
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Reads what write wrote into this map. */
    public synchronized void read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // The whole stream is buffered in memory before parsing begins.
        for (int count; (count = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, count);
        }
        try {
            JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // Entries are put in file order, so the last one read becomes the most recent. If
                // the file holds more entries than the capacity, the oldest are evicted and their
                // files deleted.
                items.put(object.getString("uri"), new CacheItem(object.optString("fileName", null),
                        object.getBoolean("saved"), CacheItem.State.valueOf(object.getString("state")),
                        object.getInt("progress")));
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
