/*
 * Toggles Audio148184's currentTimeView between visible and invisible on each run, using
 * showCurrentTime as the phase flag; the task never reposts itself.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.view.View;

final class ButtonBlinkTask2 implements Runnable {

    final Audio148184 activity;

    ButtonBlinkTask2(Audio148184 audio148184) {
        this.activity = audio148184;
    }

    @Override
    public void run() {
        // A null view also skips the flip, so the phase stays put until the view exists.
        if (activity.currentTimeView != null) {
            if (activity.showCurrentTime) {
                // Each run flips showCurrentTime, so repeated posts make the time view blink.
                activity.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                activity.currentTimeView.setVisibility(View.INVISIBLE);
            }
            activity.showCurrentTime = !activity.showCurrentTime;
        }
    }
}
