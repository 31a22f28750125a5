package com.velmezo.kenziemusicstudio.azan.prayer.time;

/**
 * Moves the episode screen's seek bar and time label with the player, then reposts every second
 * while it plays this episode. Once playback stops or moves on, the loop ends until syncProgress
 * posts it again.
 */
final class EpisodeProgressUpdater implements Runnable {

    final Podcast23005_Episode episode;

    EpisodeProgressUpdater(Podcast23005_Episode podcast23005_episode) {
        this.episode = podcast23005_episode;
    }

    @Override
    public void run() {
        // onStop clears seekBar, which ends the loop for a screen no longer shown.
        if (episode.seekBar != null && episode.isPlayingCurrent()) {
            int value = episode.audioService.getCurrentPosition();
            if (value != -1) {
                episode.seekBar.setProgress(value);
                episode.setCurrentTime(TimeFormatter.format(value));
            }

            if (episode.audioService.isPlaying()) {
                // Posts the instance held in episode.progressUpdater, which need not be this one.
                episode.seekBar.postDelayed(episode.progressUpdater, 1000L);
            }
        }
    }
}
