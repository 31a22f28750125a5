/*
 * Copies the service's playback position into the seek bar and the time label. While the service
 * is playing, it posts progressUpdater again after 1000 ms, so updates repeat once a second and
 * stop when playback stops.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

final class ProgressUpdateRunnable implements Runnable {
    final Audio148191 audioPlayer;

    ProgressUpdateRunnable(Audio148191 player) {
        audioPlayer = player;
    }

    @Override
    public final void run() {
        if (audioPlayer.audioService != null) {
            if (audioPlayer.seekBar != null) {
                int position = audioPlayer.audioService.getCurrentPosition();
                // A position of -1 still goes to the seek bar, but the label shows 0:00 instead of
                // a formatted -1.
                if (position != -1) {
                    audioPlayer.seekBar.setProgress(position);
                    audioPlayer.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    audioPlayer.seekBar.setProgress(position);
                    audioPlayer.setCurrentTimeText("0:00");
                }
                if (audioPlayer.audioService.isPlaying()) {
                    audioPlayer.seekBar.postDelayed(audioPlayer.progressUpdater, 1000);
                }
            }
        }
    }
}
