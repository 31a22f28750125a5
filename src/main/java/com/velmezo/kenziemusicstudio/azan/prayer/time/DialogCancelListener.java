/*
 * Clears the screen's showingTrackInfo flag when the dialog it is set on is cancelled, for example
 * with the back key.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
    final Audio148184 audioPlayer;

    DialogCancelListener(Audio148184 player) {
        audioPlayer = player;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        audioPlayer.showingTrackInfo = false;
    }
}
