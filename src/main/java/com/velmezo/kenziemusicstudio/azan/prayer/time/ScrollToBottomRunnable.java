package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.widget.ScrollView;

final class ScrollToBottomRunnable implements Runnable {
    final Audio148191 audioPlayer;
    final ScrollView scrollView;

    ScrollToBottomRunnable(Audio148191 player, ScrollView scroll) {
        audioPlayer = player;
        scrollView = scroll;
    }

    @Override
    public final void run() {
        // Restores the saved offset, which is 0 for freshly shown info.
        scrollView.scrollTo(0, audioPlayer.trackInfoScrollY);
    }
}
