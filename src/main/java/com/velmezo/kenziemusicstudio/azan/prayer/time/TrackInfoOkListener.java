package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.content.DialogInterface;

/**
 * The track info dialog's OK button, for Audio148191 and Podcast23005: the dialog closes itself,
 * and the screen stops showing it again after recreation.
 */
final class TrackInfoOkListener implements DialogInterface.OnClickListener {
    final Audio148191 audioPlayer;
    final Podcast23005 podcast;

    TrackInfoOkListener(Audio148191 player) {
        audioPlayer = player;
        podcast = null;
    }

    TrackInfoOkListener(Podcast23005 podcast) {
        audioPlayer = null;
        this.podcast = podcast;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        if (audioPlayer != null) {
            audioPlayer.showingTrackInfo = false;
        } else {
            podcast.showingTrackInfo = false;
        }
    }
}
