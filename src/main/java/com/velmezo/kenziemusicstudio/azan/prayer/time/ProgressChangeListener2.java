/*
 * Handles drags on Audio148184's seek bar. User moves seek the audio service only while
 * isPlaylistActive holds, but the time label follows the thumb either way. Programmatic changes,
 * such as ProgressUpdater2's, are ignored through fromUser.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.widget.SeekBar;

final class ProgressChangeListener2 implements SeekBar.OnSeekBarChangeListener {

    final Audio148184 activity;

    ProgressChangeListener2(Audio148184 audio148184) {
        this.activity = audio148184;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && activity.audioService != null) {
            // A drag while inactive updates only the bar and the label.
            if (activity.isPlaylistActive()) {
                activity.audioService.seekTo(progress);
            }
            activity.setCurrentTime(Audio148184.formatTime(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
