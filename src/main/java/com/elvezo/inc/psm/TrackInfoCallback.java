/*
 * Called from a task's onPostExecute, once per finished lookup.
 */
package com.elvezo.inc.psm;

/**
 * Receives the result of an AssetMetadataTask or RemoteMetadataTask on the main thread. The
 * trackInfo is null when nothing could be read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
