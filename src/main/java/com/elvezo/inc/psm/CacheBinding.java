/*
 * Every call takes the audio uri as its key, so callers never hold a CacheItem to change it. Each
 * setter writes one field, except setItemState, which sets progress and status together.
 * setListener takes one CacheListener, and that listener hears status changes by uri.
 */
package com.elvezo.inc.psm;

/**
 * The calls on the audio cache: one CacheItem per audio uri, with its status, resume position and
 * cached file.
 */
public interface CacheBinding {

    /**
     * Told of every status change of a cache item.
     */
    interface CacheListener {
        void onStatusChanged(String uri, CacheItem.CacheState status);
    }

    CacheItem getCacheItem(String uri);

    boolean hasItem(String uri);

    boolean isCached(String uri);

    CacheItem.CacheState getStatus(String uri);

    String getFilePath(String uri);

    String getFileName(String uri);

    String getCacheDirPath();

    String generateFilePath(String uri);

    void setListener(CacheListener cacheListener);

    void setProgress(String uri, int progress);

    void setItemState(String uri, int progress, CacheItem.CacheState status);

    void setStatus(String uri, CacheItem.CacheState status);

    void setFilePath(String uri, String filepath);

    void setDownloaded(String uri, boolean isDownloaded);
}
