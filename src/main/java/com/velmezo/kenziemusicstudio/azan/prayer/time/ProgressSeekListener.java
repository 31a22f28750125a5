/*
 * Reacts to changes on the progress bar. Only changes made by the user while a service is present
 * have any effect. The service is seeked only when it plays this screen's playlist, but the time
 * label is always updated.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.widget.SeekBar;

final class ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {
    final Audio148191 audioPlayer;

    ProgressSeekListener(Audio148191 player) {
        audioPlayer = player;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && audioPlayer.audioService != null) {
            if (audioPlayer.isServicePlayingPlaylist()) {
                audioPlayer.audioService.seekTo(progress);
            }
            // The label follows the thumb even when no seek is sent.
            audioPlayer.setCurrentTimeText(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
