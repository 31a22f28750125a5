package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.view.View;

/**
 * The episode screen's play button, and its button area while play is the button shown.
 */
final class PlayListener implements View.OnClickListener {

    final Podcast23005_Episode episode;

    PlayListener(Podcast23005_Episode podcast23005_episode) {
        this.episode = podcast23005_episode;
    }

    /**
     * Plays the episode in the screen's play mode, so an episode not yet downloaded is streamed
     * or downloaded first as the preferences say.
     */
    @Override
    public void onClick(View view) {
        episode.startPlayback(episode.playMode);
    }
}
