/*
 * Copies a finished metadata lookup for item into owner's track info fields and opens dialog 2.
 * Title and description always come from item; artist, album and year come from trackInfo.
 */
package com.elvezo.inc.psm;

final class Audio283845_TrackInfoCallback implements TrackInfoCallback {

    final Audio283845 owner;
    final AudioItem item;

    Audio283845_TrackInfoCallback(Audio283845 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Receives track info for item. A null trackInfo is handled by clearing the artist, album and
     * year fields.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            // Empty strings are used rather than null, so values from a previously shown item are
            // not carried over.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast text is cleared on both paths; this callback never fills it.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Every field is set before the adapter is rebuilt, so the adapter reads the new values.
        // Dialog 3 is removed first and dialog 2 is shown last.
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.clearPendingTrackItem();
        owner.showDialog(2);
    }
}
