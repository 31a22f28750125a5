package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.content.DialogInterface;

final class TaskCancelListener implements DialogInterface.OnCancelListener {
    final Audio148184 audioPlayer;

    TaskCancelListener(Audio148184 player) {
        audioPlayer = player;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        if (audioPlayer.currentTask != null) {
            // The task is cancelled with interrupt allowed before the info view and fields are
            // reset.
            audioPlayer.currentTask.cancel(true);
            Audio148184.updateTrackInfoView(audioPlayer);
            Audio148184.clearTrackInfo(audioPlayer);
            audioPlayer.removeDialog(3);
        }
    }
}
