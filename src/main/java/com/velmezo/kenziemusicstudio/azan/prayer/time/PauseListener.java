package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.view.View;

/**
 * The episode screen's pause button, and its button area while pause is the button shown.
 */
final class PauseListener implements View.OnClickListener {

    final Podcast23005_Episode episode;

    PauseListener(Podcast23005_Episode podcast23005_episode) {
        this.episode = podcast23005_episode;
    }

    @Override
    public void onClick(View view) {
        episode.pausePlayback();
    }
}
