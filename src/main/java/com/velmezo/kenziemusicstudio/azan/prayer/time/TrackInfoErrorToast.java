package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {

    final Audio148177 activity;

    TrackInfoErrorToast(Audio148177 audio148177) {
        this.activity = audio148177;
    }

    @Override
    public void run() {
        activity.removeDialog(Audio148177.DIALOG_GETTING_TRACK_INFO);
        // The progress dialog is closed before the failure is reported.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
