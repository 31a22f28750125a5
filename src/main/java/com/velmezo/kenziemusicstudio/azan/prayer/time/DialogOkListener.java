/*
 * Clears Audio148177's showingTrackInfo flag whenever the dialog it is set on gets a click,
 * whichever button was pressed.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.content.DialogInterface;

final class DialogOkListener implements DialogInterface.OnClickListener {

    final Audio148177 activity;

    DialogOkListener(Audio148177 audio148177) {
        this.activity = audio148177;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
