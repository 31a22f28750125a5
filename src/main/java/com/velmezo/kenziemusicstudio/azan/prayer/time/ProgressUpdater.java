/*
 * Copies the player's position into Audio148177's seek bar and time label. While the service is
 * playing, it reposts activity.progressUpdater after 1000 ms, so the loop ends on its own once
 * playback stops.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

final class ProgressUpdater implements Runnable {

    final Audio148177 activity;

    ProgressUpdater(Audio148177 audio148177) {
        this.activity = audio148177;
    }

    @Override
    public void run() {
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                int value = activity.audioService.getCurrentPosition();
                // A position of -1 is still written to the bar, but the label shows 0:00 instead
                // of a formatted value.
                if (value != -1) {
                    activity.seekBar.setProgress(value);
                    activity.setCurrentTime(TimeFormatter.format(value));
                } else {
                    activity.seekBar.setProgress(value);
                    activity.setCurrentTime("0:00");
                }

                // A missing service or seek bar ends the loop as well, since no repost happens.
                if (activity.audioService.isPlaying()) {
                    activity.seekBar.postDelayed(activity.progressUpdater, 1000L);
                }
            }
        }
    }
}
