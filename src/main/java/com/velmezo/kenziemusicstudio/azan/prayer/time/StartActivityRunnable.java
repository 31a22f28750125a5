/*
 * Keeps an activity and an intent together so that the screen launch can be handed around as a
 * Runnable and happen later.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens a screen from the one given, when run.
 */
final class StartActivityRunnable implements Runnable {

    final Activity activity;
    final Intent intent;

    StartActivityRunnable(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        // Each run starts the intent again, so running it twice opens two screens.
        activity.startActivity(intent);
    }
}
