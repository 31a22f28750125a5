/*
 * Scrolls the track info ScrollView to Audio148177's trackInfoScrollY, reading the field when run
 * rather than when built, so it uses the latest value.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.widget.ScrollView;

final class ScrollToRunnable implements Runnable {

    final Audio148177 activity;
    final ScrollView scrollView;

    ScrollToRunnable(final Audio148177 audio148177, final ScrollView scrollView) {
        this.activity = audio148177;
        this.scrollView = scrollView;
    }

    @Override
    public void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
