/*
 * Holds cached items keyed by URL in insertion order, capped at a capacity; each put beyond the
 * cap evicts the oldest entry and deletes that entry's file from external storage. Every method
 * that touches the map synchronizes on this object, and the setters create an item on first use.
 * write and read store the items in a binary format in the app's private files, field by field in
 * a fixed order.
 */
package com.elratec.kasihslowbetrandpeto;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cached items of one playlist by URL. Past its capacity the oldest item leaves, and its
 * downloaded file with it.
 */
public class AudioCacheMap {

    interface DeleteListener {
        void onFileDeleted(String url, String path, boolean successful);
    }

    /**
     * With capacity zero, any item put into it is evicted again at once.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // Folder of the downloaded files on the external storage, below the storage's root
    private static final String DIRECTORY = "Android/data/com.elratec.kasihslowbetrandpeto/files/audio";

    DeleteListener deleteListener;
    AudioCacheApi.StatusListener statusListener;
    /**
     * A LinkedHashMap in insertion order, so putting an existing URL again keeps its place, and
     * the eldest entry is the one inserted first.
     */
    private final Map<String, CacheItem> items;

    AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // LinkedHashMap calls this after each put, so at most one entry leaves per put.
                // Example: capacity 2 holding a and b; putting c makes the size 3, so a is
                // removed, and its file is deleted if its path is non-empty and exists, with the
                // listener told whether the delete worked.
                if (size() <= capacity)
                    return false;
                File file = new File(eldest.getValue().path);
                if (eldest.getValue().path.length() > 0 && file.exists()) {
                    boolean deleted = file.delete();
                    if (AudioCacheMap.this.deleteListener != null)
                        AudioCacheMap.this.deleteListener.onFileDeleted(eldest.getKey(), file.getPath(), deleted);
                }
                return true;
            }
        };
    }

    // Gets the item of the URL, created when absent
    private CacheItem item(String url) {
        // Callers already hold the lock; adding a new item here can evict the eldest entry.
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem(url);
            items.put(url, item);
        }
        return item;
    }

    synchronized boolean hasItem(String url) {
        return items.containsKey(url);
    }

    synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // The empty item is a new object that is not put in the map, so changes to it are lost.
        return item != null ? item : CacheItem.empty();
    }

    synchronized void setStatus(String url, CacheItem.Status status) {
        item(url).status = status;
        // The listener runs while this map's lock is held.
        if (statusListener != null)
            statusListener.onStatusChanged(url, status);
    }

    synchronized void setDownloaded(String url, boolean downloaded) {
        item(url).downloaded = downloaded;
    }

    synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.downloaded;
    }

    synchronized String getPath(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.path : "";
    }

    synchronized String getFileName(String url) {
        CacheItem item = items.get(url);
        return item != null && item.path.length() > 0 ? new File(item.path).getName() : "";
    }

    synchronized void setPath(String url, String path) {
        item(url).path = path;
    }

    /**
     * A file in the cache directory named after the URL: its hash, then its last path segment.
     */
    String createPath(String url) {
        // Example: for a URL ending in /music/song.mp3 the name is the URL's hash in hex followed
        // by _song.mp3; a URL without path segments gives just the hex hash.
        String name = Uri.parse(url).getLastPathSegment();
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + (name != null ? "_" + name : "")).getPath();
    }

    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getPath();
    }

    /**
     * Adds the other map's items, replacing those of the same URL.
     */
    void merge(AudioCacheMap other) {
        // The other map's items are copied under its lock and then put under this one, so the two
        // locks are never held together; both maps then share the same CacheItem objects, and the
        // puts may evict entries here.
        List<CacheItem> others;
        synchronized (other) {
            others = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : others)
                items.put(item.url, item);
        }
    }

    synchronized void setIndex(String url, int index) {
        item(url).index = index;
    }

    synchronized void setIndexAndStatus(String url, int index, CacheItem.Status status) {
        item(url).index = index;
        setStatus(url, status);
    }

    /**
     * Writes the items to the app's private file of the given name.
     */
    void write(Context context, String name) throws IOException {
        List<CacheItem> list;
        // Takes a snapshot under the lock so the file is written without holding it.
        synchronized (this) {
            list = new ArrayList<>(items.values());
        }
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(name, Context.MODE_PRIVATE)))) {
            // Format: the item count, then for each item its url, path, downloaded flag, status
            // name and index; read must follow this order.
            out.writeInt(list.size());
            for (CacheItem item : list) {
                out.writeUTF(item.url);
                out.writeUTF(item.path);
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.status.name());
                out.writeInt(item.index);
            }
        }
    }

    /**
     * Reads a map written by {@link #write}; FileNotFoundException when there is no such file.
     */
    static AudioCacheMap read(Context context, String name) throws IOException {
        // Uses the default capacity, so a file with more items loses its oldest ones, and their
        // files, while it is read.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)))) {
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem(in.readUTF());
                item.path = in.readUTF();
                item.downloaded = in.readBoolean();
                // valueOf throws IllegalArgumentException for an unknown name, which is turned
                // into an IOException below; a truncated file ends in an EOFException.
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.index = in.readInt();
                map.items.put(item.url, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
