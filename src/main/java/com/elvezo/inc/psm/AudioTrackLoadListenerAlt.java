package com.elvezo.inc.psm;

/**
 * Relays the remote track result for one item to Audio283844.
 */
final class AudioTrackLoadListenerAlt implements RemoteTrackTask.TrackLoadCallback {
  final Audio283844	owner;
  final AudioItem	item;
  
  AudioTrackLoadListenerAlt(Audio283844 owner, final AudioItem item) {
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
