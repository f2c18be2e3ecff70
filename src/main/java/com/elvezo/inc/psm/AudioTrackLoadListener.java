package com.elvezo.inc.psm;

/**
 * Relays the remote track result for one item to Audio283842.
 */
final class AudioTrackLoadListener implements RemoteTrackTask.TrackLoadCallback {
  final Audio283842	owner;
  final AudioItem	item;
  
  AudioTrackLoadListener(Audio283842 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackLoaded(ShoutcastInfo info) {
    owner.showTrackInfo(item, info);
  }

  @Override
  public final void onTrackError(String html, int errorCode) {
    // Only codes -3 and -1 store the returned HTML; any other code is ignored.
    switch (errorCode) {
      case -3:
      case -1: {
        owner.lastHtml = html;
      } break;
    }
  }
}
