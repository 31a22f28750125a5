package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.content.DialogInterface;

final class ProgressCancelListener implements DialogInterface.OnCancelListener {
    final Audio148191 audioPlayer;

    ProgressCancelListener(Audio148191 player) {
        audioPlayer = player;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        if (audioPlayer.currentTask != null) {
            // The fetch is cancelled with interrupt allowed, then the task and item are dropped.
            audioPlayer.currentTask.cancel(true);
            Audio148191.clearTrackInfoTask(audioPlayer);
            Audio148191.clearPendingTrackInfoItem(audioPlayer);
            audioPlayer.removeDialog(3);
        }
    }
}
