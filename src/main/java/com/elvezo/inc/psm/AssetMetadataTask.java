/*
 * Reads media metadata from an asset descriptor in doInBackground and passes the TrackInfo to the
 * callback in onPostExecute; the callback gets null when the asset could not be read as media.
 */
package com.elvezo.inc.psm;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the track info of an asset opened with AssetManager.openFd, and closes it.
 */
final class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is used.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTrackInfo(retriever);
        }
        catch (RuntimeException e) {
            // The file could not be read as media.
            e.printStackTrace();
            return null;
        }
        finally {
            // The retriever is released and the descriptor closed on every path, including
            // failure, so the caller must not use the descriptor after executing the task.
            release(retriever);
            try {
                afd.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
