/*
 * Shared statics for the lookup AsyncTasks: a subclass sets a retriever's data source, calls
 * readTrackInfo, and calls release in a finally block.
 */
package com.elvezo.inc.psm;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track info lookups. A screen keeps the running one so it can cancel it; a cancelled
 * task reports nothing.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Reads artist, album and year from a retriever whose data source is set. Returns null when
     * none of the three is there.
     */
    static TrackInfo readTrackInfo(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // One present key is enough: a track with only an artist gives TrackInfo(artist, null,
        // null).
        if ((artist == null) && (album == null) && (year == null)) {
            return null;
        }
        return new TrackInfo(artist, album, year);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // release is declared here to throw IOException, so the catch is needed to compile; a
            // failure is only logged.
            retriever.release();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
}
