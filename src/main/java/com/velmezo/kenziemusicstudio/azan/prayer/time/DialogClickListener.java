/*
 * Clears the screen's showingTrackInfo flag on any button click in the dialog it is set on. The
 * which argument is ignored, so every button acts alike.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {
    final Audio148184 audioPlayer;

    DialogClickListener(Audio148184 player) {
        audioPlayer = player;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        audioPlayer.showingTrackInfo = false;
    }
}
