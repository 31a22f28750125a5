package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.content.DialogInterface;

final class GettingTrackInfoCancelListener implements DialogInterface.OnCancelListener {

    final Podcast23005 podcast;

    GettingTrackInfoCancelListener(Podcast23005 podcast) {
        this.podcast = podcast;
    }

    /**
     * Does nothing when no fetch is running. A cancelled fetch never reports back, and the item is
     * dropped so onSaveInstanceState does not restart it.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (podcast.infoTask != null) {
            podcast.infoTask.cancel(true);
            podcast.infoTask = null;
            podcast.trackInfoItem = null;
            podcast.removeDialog(3);
        }
    }
}
