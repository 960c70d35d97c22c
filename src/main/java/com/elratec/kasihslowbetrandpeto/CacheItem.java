package com.elratec.kasihslowbetrandpeto;

/**
 * One item of an {@link AudioCacheMap}: the URL it is downloaded from and where it is kept.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String url = "";
    String path = "";
    boolean downloaded;
    Status status = Status.READY;
    int index;

    CacheItem(String url) {
        this.url = url;
    }

    /**
     * An item that stands for no URL.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
