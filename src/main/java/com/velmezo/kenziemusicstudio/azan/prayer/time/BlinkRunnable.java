package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.view.View;

final class BlinkRunnable implements Runnable {
    final Audio148191 audioPlayer;

    BlinkRunnable(Audio148191 player) {
        audioPlayer = player;
    }

    @Override
    public final void run() {
        boolean shown = true;
        // Without the time view the flag is not flipped either.
        if (audioPlayer.currentTimeView != null) {
            if (audioPlayer.playlistLoadPending) {
                audioPlayer.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                audioPlayer.currentTimeView.setVisibility(View.INVISIBLE);
            }
            // Same as negating the flag.
            audioPlayer.playlistLoadPending = !audioPlayer.playlistLoadPending ? shown : false;
        }
    }
}
