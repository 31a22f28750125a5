package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.content.DialogInterface;

final class TrackInfoOkListener implements DialogInterface.OnClickListener {
    final Audio148191 audioPlayer;

    TrackInfoOkListener(Audio148191 player) {
        audioPlayer = player;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        audioPlayer.showingTrackInfo = false;
    }
}
