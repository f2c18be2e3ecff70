/*
 * Compile-time flags behind static getters; nothing changes them while the app runs, so each
 * getter returns the same value on every call.
 */
package com.elvezo.inc.psm;

/**
 * Plain settings of the audio cache.
 */
public final class CacheSettings {
    // Downloads into the cache are allowed.
    private static final boolean ENABLED = true;
    // A downloaded flag is kept only while its file is still on the storage; when off, every
    // downloaded flag is cleared.
    private static final boolean AUTO_DELETE = true;
    // Queued downloads are started again when the screen checks its cache entries.
    private static final boolean AUTO_QUEUE = true;

    /**
     * The private constructor leaves the static getters as the only way to use the class.
     */
    private CacheSettings() {
    }

    public static boolean isEnabled() {
        return ENABLED;
    }

    public static boolean isAutoDelete() {
        return AUTO_DELETE;
    }

    public static boolean isAutoQueue() {
        return AUTO_QUEUE;
    }
}
