/*
 * Cancelling the dialog it is set on aborts Audio148177's pending track load. The task is
 * cancelled with interrupt, then the activity drops the task and the pending track and removes the
 * getting-track-info dialog.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.content.DialogInterface;

final class LoadCancelListener implements DialogInterface.OnCancelListener {

    final Audio148177 activity;

    LoadCancelListener(Audio148177 audio148177) {
        this.activity = audio148177;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // With no load task in flight, a cancel does nothing, not even removing the dialog.
        if (activity.loadTask != null) {
            activity.loadTask.cancel(true);
            activity.clearLoadTask();
            activity.clearPendingTrack();
            activity.removeDialog(Audio148177.DIALOG_GETTING_TRACK_INFO);
        }
    }
}
