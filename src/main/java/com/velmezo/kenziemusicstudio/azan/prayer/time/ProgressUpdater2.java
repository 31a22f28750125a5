/*
 * Copies the player's position into Audio148184's seek bar and time label. While the service is
 * playing, it reposts activity.progressRunnable after 1000 ms, so updates stop by themselves once
 * playback ends.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

final class ProgressUpdater2 implements Runnable {

    final Audio148184 activity;

    ProgressUpdater2(Audio148184 audio148184) {
        this.activity = audio148184;
    }

    @Override
    public void run() {
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                int position = activity.audioService.getCurrentPosition();
                // A position of -1 is still written to the bar, but the label shows 0:00 instead
                // of a formatted value.
                if (position != -1) {
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime(Audio148184.formatTime(position));
                } else {
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime("0:00");
                }
                // No repost happens without a service, a seek bar or active play, which ends the
                // loop.
                if (activity.audioService.isPlaying()) {
                    activity.seekBar.postDelayed(activity.progressRunnable, 1000L);
                }
            }
        }
    }
}
