package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.content.DialogInterface;

final class TrackInfoOkListener implements DialogInterface.OnClickListener {

    final Podcast23005 podcast;

    TrackInfoOkListener(Podcast23005 podcast) {
        this.podcast = podcast;
    }

    /**
     * The dialog closes itself; the screen only stops showing it again after recreation.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        podcast.showingTrackInfo = false;
    }
}
