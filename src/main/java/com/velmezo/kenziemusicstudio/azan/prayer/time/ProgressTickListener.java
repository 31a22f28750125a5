package com.velmezo.kenziemusicstudio.azan.prayer.time;

/**
 * Each tick of the episode screen's progress timer, which runs while the player plays, prepares
 * or is stopped, and stops while it is paused. While the player plays this episode, the time
 * label shows its position between the seek bar's once-a-second updates.
 */
final class ProgressTickListener implements Runnable {

    final Podcast23005_Episode episode;

    ProgressTickListener(Podcast23005_Episode podcast23005_episode) {
        this.episode = podcast23005_episode;
    }

    @Override
    public void run() {
        if (episode.isPlayingCurrent() && episode.audioService.isPlaying()) {
            episode.setCurrentTime(TimeFormatter.format(episode.audioService.getCurrentPosition()));
        }
    }
}
