/*
 * Receives a track info result, fills the owner's track info fields from it and from the
 * AudioItem, then opens the track info dialog in place of the progress dialog. The owner's pending
 * task and pending item are both cleared on the way.
 */
package com.elvezo.inc.psm;

final class AudioTrackInfoCallback implements TrackInfoCallback {
  final Audio283842	owner;
  final AudioItem	item;
  
  AudioTrackInfoCallback(Audio283842 context, final AudioItem item) {
    this.owner = context;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    owner.removeDialog(Audio283842.DIALOG_GETTING_TRACK_INFO);
    
    owner.clearTrackInfoTask();
    owner.trackInfoTitle = item.title;
    
    // A null result still opens the dialog, with artist, album and year blank, so the title and
    // description are shown.
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    
    owner.resetTrackInfoScroll();
    owner.showingTrackInfo = true;
    owner.clearPendingTrackItem();
    owner.showDialog(Audio283842.DIALOG_TRACK_INFO);
  }
}
