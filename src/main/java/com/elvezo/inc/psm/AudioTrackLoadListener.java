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
  public final void onTrackError(String uri, int errorCode) {
    // Only an unreadable page or one that is not a status page stores the uri; any other code is
    // ignored.
    switch (errorCode) {
      case RemoteTrackTask.ERROR_NOT_STATUS_PAGE:
      case RemoteTrackTask.ERROR_UNREADABLE: {
        owner.lastFailedStreamUri = uri;
      } break;
    }
  }
}
