/*
 * A plain holder with no logic: a new or empty() item has state NONE, progress 0, downloaded
 * false, and a filePath that is an empty string rather than null.
 */
package com.elvezo.inc.psm;

/**
 * The cache entry of one audio uri. progress is the stored resume position in milliseconds.
 */
public class CacheItem {

    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    public CacheState state = CacheState.NONE;
    public int progress;
    public String filePath = "";
    public boolean downloaded;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
