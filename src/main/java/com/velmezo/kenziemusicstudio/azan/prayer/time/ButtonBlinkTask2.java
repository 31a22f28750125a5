package com.velmezo.kenziemusicstudio.azan.prayer.time;

final class ButtonBlinkTask2 implements Runnable {

    final Audio148184 activity;

    ButtonBlinkTask2(Audio148184 audio148184) {
        this.activity = audio148184;
    }

    @Override
    public void run() {
        if (activity.currentTimeView != null) {
            if (activity.displayInList) {
                // 0 and 4 are View.VISIBLE and View.INVISIBLE. Each run flips displayInList, so
                // repeated posts make the time view blink.
                activity.currentTimeView.setVisibility(0);
            } else {
                activity.currentTimeView.setVisibility(4);
            }
            activity.displayInList = !activity.displayInList;
        }
    }
}
