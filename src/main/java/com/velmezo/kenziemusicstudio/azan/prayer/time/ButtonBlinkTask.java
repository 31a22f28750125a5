package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.view.View;

/**
 * Each run flips currentTimeView between visible and invisible, with showCurrentTime holding the
 * phase. Nothing here reposts it, so the blink needs repeated posts.
 */
final class ButtonBlinkTask implements Runnable {

    final Audio148177 activity;

    ButtonBlinkTask(Audio148177 audio148177) {
        this.activity = audio148177;
    }

    @Override
    public void run() {
        if (activity.currentTimeView != null) {
            if (activity.showCurrentTime) {
                activity.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                activity.currentTimeView.setVisibility(View.INVISIBLE);
            }
            activity.showCurrentTime = !activity.showCurrentTime;
        }
    }
}
