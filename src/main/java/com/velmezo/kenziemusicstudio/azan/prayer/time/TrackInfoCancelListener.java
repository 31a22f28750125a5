package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.content.DialogInterface;

/**
 * A cancel of the track info dialog, such as a back press, for Audio148191 and Podcast23005: it
 * closes the info just as the OK button does.
 */
final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
    final Audio148191 audioPlayer;
    final Podcast23005 podcast;

    TrackInfoCancelListener(Audio148191 player) {
        audioPlayer = player;
        podcast = null;
    }

    TrackInfoCancelListener(Podcast23005 podcast) {
        audioPlayer = null;
        this.podcast = podcast;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        if (audioPlayer != null) {
            audioPlayer.showingTrackInfo = false;
        } else {
            podcast.showingTrackInfo = false;
        }
    }
}
