/*
 * On its background thread opens the url in a MediaMetadataRetriever and reads the track info
 * through the base class; on the main thread hands that info, or null after a failure, to the
 * callback.
 */
package com.elvezo.inc.psm;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the track info of a remote file, given its url.
 */
final class RemoteMetadataTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    RemoteMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The variant with headers is the one that accepts http urls.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTrackInfo(retriever);
        }
        catch (RuntimeException e) {
            // Unreachable, or not media.
            e.printStackTrace();
            return null;
        }
        finally {
            // Runs on both the success and the failure path, so the retriever is released even
            // when setDataSource throws.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
