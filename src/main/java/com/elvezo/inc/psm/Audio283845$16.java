package com.elvezo.inc.psm;

/**
 * Callback for a Shoutcast track lookup made for item. Results go back to owner.
 */
final class Audio283845$16 implements RemoteTrackTask.TrackLoadCallback {

    final Audio283845 owner;
    final AudioItem item;

    Audio283845$16(Audio283845 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(ShoutcastInfo shoutcastInfo) {
        owner.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onTrackError(String html, int error) {
        // Only codes -3 and -1 keep the returned HTML in owner.lastHtml. Every other error code is
        // dropped with no effect.
        switch (error) {
        case -3:
        case -1:
            owner.lastHtml = html;
            break;
        default:
            break;
        }
    }
}
