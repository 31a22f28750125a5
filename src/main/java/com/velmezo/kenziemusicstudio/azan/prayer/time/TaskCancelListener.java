package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.content.DialogInterface;

final class TaskCancelListener implements DialogInterface.OnCancelListener {
    final Audio148184 audioPlayer;

    TaskCancelListener(Audio148184 player) {
        audioPlayer = player;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        if (audioPlayer.trackInfoTask != null) {
            // The task is cancelled with interrupt allowed before the task and the pending track are
            // dropped.
            audioPlayer.trackInfoTask.cancel(true);
            Audio148184.clearTrackInfoTask(audioPlayer);
            Audio148184.clearPendingTrackInfoItem(audioPlayer);
            audioPlayer.removeDialog(Audio148184.TRACK_INFO_DIALOG);
        }
    }
}
