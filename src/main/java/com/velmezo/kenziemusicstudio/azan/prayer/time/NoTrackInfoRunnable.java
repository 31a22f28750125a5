package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.widget.Toast;

final class NoTrackInfoRunnable implements Runnable {

    final Podcast23005 podcast;

    NoTrackInfoRunnable(Podcast23005 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void run() {
        // The progress dialog is closed before the failure is reported.
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
