/*
 * Runs on Audio148177 once a fetch result is in. It swaps the getting-track-info dialog for the
 * track info dialog, then starts playback by the item's cache id.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

final class PlaybackStarter implements Runnable {

    final Audio148177 activity;
    final AudioItem item;
    final FetchResult result;

    PlaybackStarter(Audio148177 parent, AudioItem item, FetchResult result) {
        this.activity = parent;
        this.item = item;
        this.result = result;
    }

    @Override
    public void run() {
        // dismisses track fetch dialog
        activity.removeDialog(Audio148177.DIALOG_GETTING_TRACK_INFO);
        activity.setTrackInfo(item, result);
        activity.scrollTrackInfoToTop();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio148177.DIALOG_TRACK_INFO);

        // start the playback
        activity.startPlayback(item.getCacheId());
    }
}
