/*
 * Keeps the screen and its info scroll view so that the saved offset can be applied later.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.widget.ScrollView;

final class TrackInfoScrollRunnable implements Runnable {

    final Podcast23005 podcast;
    final ScrollView scrollView;

    TrackInfoScrollRunnable(Podcast23005 podcast, ScrollView scrollView) {
        this.podcast = podcast;
        this.scrollView = scrollView;
    }

    /**
     * Restores the saved vertical scroll position of the track info.
     */
    @Override
    public void run() {
        // The offset is read when this runs, not when it is built; fresh info resets it to 0
        // first.
        scrollView.scrollTo(0, podcast.trackInfoScrollY);
    }
}
