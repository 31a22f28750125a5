/*
 * Toggles the current-time view on each run: it shows the view when showCurrentTime is true and
 * hides it otherwise, then flips the flag so the next run does the opposite.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.view.View;

final class BlinkRunnable implements Runnable {
    final Audio148191 audioPlayer;

    BlinkRunnable(Audio148191 player) {
        audioPlayer = player;
    }

    @Override
    public final void run() {
        if (audioPlayer.currentTimeView != null) {
            if (audioPlayer.showCurrentTime) {
                audioPlayer.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the view's space, so the layout does not shift
                // between runs.
                audioPlayer.currentTimeView.setVisibility(View.INVISIBLE);
            }
            audioPlayer.showCurrentTime = !audioPlayer.showCurrentTime;
        }
    }
}
