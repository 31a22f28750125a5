/*
 * Handles drags on Audio148177's seek bar. User moves seek the audio service only while
 * isPlaybackActive holds, but the time label follows the thumb either way. Changes made from code,
 * such as ProgressUpdater's, are ignored through fromUser.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.widget.SeekBar;

final class ProgressChangeListener implements SeekBar.OnSeekBarChangeListener {

    final Audio148177 activity;

    ProgressChangeListener(Audio148177 audio148177) {
        this.activity = audio148177;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && activity.audioService != null) {
            // A drag while inactive moves only the bar and the label, not the player.
            if (activity.isPlaybackActive()) {
                activity.audioService.seekTo(progress);
            }
            activity.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
