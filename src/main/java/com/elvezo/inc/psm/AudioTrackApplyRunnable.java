/*
 * Shows the track info dialog for an AudioItem using only its title and description, after
 * removing the progress dialog and clearing the owner's pending task and item.
 */
package com.elvezo.inc.psm;

final class AudioTrackApplyRunnable implements Runnable {
  final Audio283842	owner;
  final AudioItem	item;
  
  AudioTrackApplyRunnable(Audio283842 context, final AudioItem item) {
    this.owner = context;
    this.item = item;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(Audio283842.DIALOG_GETTING_TRACK_INFO);
    owner.clearTrackInfoTask();
    owner.clearPendingTrackItem();
    owner.trackInfoTitle = item.title;
    // Artist, album, year and shoutcast are blanked so values from an earlier track do not appear.
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.resetTrackInfoScroll();
    owner.showingTrackInfo = true;
    owner.showDialog(Audio283842.DIALOG_TRACK_INFO);
  }
}
