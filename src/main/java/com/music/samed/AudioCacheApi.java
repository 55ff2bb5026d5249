/*
 * Declares what a bound client can ask of the cache service: starting downloads and registering
 * one listener for item state changes.
 */
package com.music.samed;

import android.app.PendingIntent;

public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.State newState);
    }

    boolean download(String uri);

    boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void setStatusListener(StatusListener listener);
}
