/*
 * Reports on the Audio148191 screen that track info could not be got, closing dialog 3 before
 * showing a long toast.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.widget.Toast;

final class NoTrackRunnable implements Runnable {
    final Audio148191 audioPlayer;

    NoTrackRunnable(Audio148191 player) {
        audioPlayer = player;
    }

    @Override
    public final void run() {
        audioPlayer.removeDialog(3);
        Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
