/*
 * Declares what a client can do with the audio cache: start or delete downloads, ask whether a key
 * is cached or saved and where its file lies, and change an item's status, pin and index.
 */
package com.elratec.kasihslowbetrandpeto;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache.
 */
public interface AudioCacheApi {

    /**
     * AudioCacheMap.setStatus calls this with the URL as the name while it holds the map's lock.
     */
    interface StatusListener {
        void onStatusChanged(String name, CacheItem.Status status);
    }

    boolean deleteCachedFile(String uri);

    boolean download(String uri);

    boolean download(String uri, boolean forceRefresh, boolean autoplay, PendingIntent autoplayIntent);

    String getCurrentCacheDir();

    boolean isCached(String key);

    boolean isSaved(String key);

    CacheItem getItem(String key);

    String getFileName(String key);

    String getFilePath(String key);

    void setStatus(String key, CacheItem.Status status);

    void setPinned(String key, boolean pinned);

    void setItemIndex(String key, int index);

    void setItemStatus(String key, int index, CacheItem.Status status);
}
