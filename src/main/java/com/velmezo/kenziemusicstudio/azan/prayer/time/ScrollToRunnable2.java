/*
 * Scrolls the given ScrollView to the vertical offset stored in the screen's trackInfoScrollY,
 * with no horizontal offset.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.widget.ScrollView;

final class ScrollToRunnable2 implements Runnable {
    final Audio148184 audioPlayer;
    final ScrollView scrollView;

    ScrollToRunnable2(Audio148184 player, ScrollView scroll) {
        audioPlayer = player;
        scrollView = scroll;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, audioPlayer.trackInfoScrollY);
    }
}
