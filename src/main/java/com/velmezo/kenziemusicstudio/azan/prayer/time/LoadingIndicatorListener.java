package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.view.View;

/**
 * Each run flips the current time label between visible and invisible, so the LoadingIndicator
 * that runs it over and over makes the label blink.
 */
final class LoadingIndicatorListener implements Runnable {

    final Podcast23005 podcast;

    LoadingIndicatorListener(Podcast23005 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void run() {
        View view = podcast.currentTimeView;
        if (view != null) {
            view.setVisibility(view.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        }
    }
}
