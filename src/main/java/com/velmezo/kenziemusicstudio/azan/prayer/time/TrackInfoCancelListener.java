package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.content.DialogInterface;

final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
    final Audio148191 audioPlayer;

    TrackInfoCancelListener(Audio148191 player) {
        audioPlayer = player;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        // A cancel, such as a back press, closes the info just as the OK button does.
        audioPlayer.showingTrackInfo = false;
    }
}
