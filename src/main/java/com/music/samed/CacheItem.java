/*
 * Holds one uri's file name, saved flag, download state and progress; code in this package writes
 * the fields directly, while other code reads them through the getters.
 */
package com.music.samed;

/**
 * One entry of the cache. AudioCacheMap changes its fields; bound clients read them.
 */
public class CacheItem {

    public enum State { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String fileName;
    boolean saved;
    State state;
    int progress;

    CacheItem(String fileName, boolean saved, State state, int progress) {
        this.fileName = fileName;
        this.saved = saved;
        this.state = state;
        this.progress = progress;
    }

    /**
     * The value for an unknown uri: no file, not saved, READY and progress 0.
     */
    static CacheItem empty() {
        return new CacheItem(null, false, State.READY, 0);
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isSaved() {
        return saved;
    }

    public State getState() {
        return state;
    }

    public int getProgress() {
        return progress;
    }
}
