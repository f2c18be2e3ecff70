/*
 * An immutable value built by TrackInfoTask.readTrackInfo, which never builds one with all three
 * fields null.
 */
package com.elvezo.inc.psm;

/**
 * Artist, album and year read from a track's metadata. Any of them may be null.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
