/*
 * An immutable holder that RemoteTrackTask fills from the seven comma-separated fields of the
 * status page, in the same order as the constructor's parameters.
 */
package com.elvezo.inc.psm;

/**
 * The figures on a Shoutcast stream server's status page (/7.html).
 */
final class ShoutcastInfo {
    /**
     * All figures 0 and an empty name; since callers compare by identity, a real page whose
     * figures are all zero is a different instance and is not taken for "no status page".
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    /**
     * Fields are package-visible and final, read directly by the code that shows the stream
     * figures.
     */
    final int currentListeners;
    /** 1 when the server has a source, 0 otherwise. */
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String name;

    ShoutcastInfo(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners,
                  int bitrate, String name) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.name = name;
    }

    /**
     * The one instance that stands for "no status page"; callers compare against it by identity.
     */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * What the server reports as playing (the stream or song title).
     */
    String getName() {
        return name;
    }
}
