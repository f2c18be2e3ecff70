/*
 * Handles a failed track info lookup: removes the progress dialog from the owner and shows a long
 * toast with the unable_to_get_track_info message.
 */
package com.elvezo.inc.psm;

import android.widget.Toast;

final class AudioTrackErrorRunnable implements Runnable {
  final Audio283842	owner;
  
  AudioTrackErrorRunnable(Audio283842 context) {
    this.owner = context;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(Audio283842.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
