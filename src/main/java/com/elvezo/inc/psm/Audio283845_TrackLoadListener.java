/*
 * Passes the outcome of a Shoutcast lookup for item back to owner: a loaded ShoutcastInfo goes to
 * showTrackInfo, and some failures record the stream uri.
 */
package com.elvezo.inc.psm;

/**
 * Callback for a Shoutcast track lookup made for item. Results go back to owner.
 */
final class Audio283845_TrackLoadListener implements RemoteTrackTask.TrackLoadCallback {

    final Audio283845 owner;
    final AudioItem item;

    Audio283845_TrackLoadListener(Audio283845 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(ShoutcastInfo shoutcastInfo) {
        // The item captured at construction goes along with the result, so owner gets the entry
        // that the lookup was started for.
        owner.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onTrackError(String uri, int error) {
        // Only a status page that is unreadable or not a status page keeps the uri in
        // owner.lastFailedStreamUri. Every other error code is dropped with no effect.
        switch (error) {
        case RemoteTrackTask.ERROR_NOT_STATUS_PAGE:
        case RemoteTrackTask.ERROR_UNREADABLE:
            owner.lastFailedStreamUri = uri;
            break;
        default:
            break;
        }
    }
}
