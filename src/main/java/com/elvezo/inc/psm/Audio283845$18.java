package com.elvezo.inc.psm;

/**
 * Fallback that shows only the item's title and description, with the artist, album, year and
 * Shoutcast fields cleared.
 */
final class Audio283845$18 implements Runnable {

    final Audio283845 owner;
    final AudioItem item;

    Audio283845$18(Audio283845 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopRefreshAnimation();
        // Unlike the loaded-info callback, this calls expandPlaylist before the fields are set.
        owner.expandPlaylist();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.setupRecyclerAdapter();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
