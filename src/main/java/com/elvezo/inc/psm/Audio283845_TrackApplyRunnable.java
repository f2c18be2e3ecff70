/*
 * Runnable that ends a track info request for item on owner's screen. It clears the running task
 * and the pending item, fills the track info fields from item alone, and opens dialog 2.
 */
package com.elvezo.inc.psm;

/**
 * Fallback that shows only the item's title and description, with the artist, album, year and
 * Shoutcast fields cleared.
 */
final class Audio283845_TrackApplyRunnable implements Runnable {

    final Audio283845 owner;
    final AudioItem item;

    Audio283845_TrackApplyRunnable(Audio283845 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        // Unlike the loaded-info callback, this calls clearPendingTrackItem before the fields are set.
        owner.clearPendingTrackItem();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Every field is set before showingTrackInfo and showDialog, so the dialog reads this
        // item's values.
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
