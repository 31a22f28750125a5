package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.widget.SeekBar;

final class SeekListener implements SeekBar.OnSeekBarChangeListener {

    final Podcast23005_Episode episode;

    SeekListener(Podcast23005_Episode podcast23005_episode) {
        this.episode = podcast23005_episode;
    }

    /**
     * Acts only on user drags. While the service plays this episode it seeks there; otherwise the
     * thumb only moves the point the next play starts from, which startPlayback reads.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && episode.audioService != null) {
            if (episode.isPlayingCurrent()) {
                episode.audioService.seekTo(progress);
            }
            episode.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
