/*
 * Clears Audio148177's showingTrackInfo flag when the dialog it is set on is cancelled, matching
 * DialogOkListener's click path.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.content.DialogInterface;

final class DismissCancelListener implements DialogInterface.OnCancelListener {

    final Audio148177 activity;

    DismissCancelListener(Audio148177 audio148177) {
        this.activity = audio148177;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
