/*
 * Removes TRACK_INFO_DIALOG and shows the unable_to_get_track_info string as a long toast, using
 * the screen itself as the Context.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.widget.Toast;

final class TrackInfoErrorToast2 implements Runnable {
    final Audio148184 audioPlayer;

    TrackInfoErrorToast2(Audio148184 player) {
        audioPlayer = player;
    }

    @Override
    public final void run() {
        audioPlayer.removeDialog(Audio148184.TRACK_INFO_DIALOG);
        Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
