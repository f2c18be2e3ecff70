/*
 * Runnable that ends a failed track info request on owner's screen. It leaves the track info
 * fields as they were and shows a long toast with the unable-to-get-track-info message.
 */
package com.elvezo.inc.psm;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast instead of the track info dialog.
 */
final class Audio283845_TrackErrorRunnable implements Runnable {

    final Audio283845 owner;

    Audio283845_TrackErrorRunnable(Audio283845 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
