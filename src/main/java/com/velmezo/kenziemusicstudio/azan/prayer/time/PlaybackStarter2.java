package com.velmezo.kenziemusicstudio.azan.prayer.time;

/**
 * Same order as PlaybackStarter for Audio148184: close the getting-track-info dialog, show track info for the fetched
 * result, then start playback through doPlay.
 */
final class PlaybackStarter2 implements Runnable {

    final Audio148184 activity;
    final AudioItem item;
    final FetchResult result;

    PlaybackStarter2(Audio148184 audio148184, AudioItem audioItem, FetchResult fetchResult) {
        this.activity = audio148184;
        this.item = audioItem;
        this.result = fetchResult;
    }

    @Override
    public void run() {
        activity.removeDialog(Audio148184.TRACK_INFO_DIALOG);
        Audio148184.setTrackInfo(activity, item, result);
        Audio148184.resetTrackInfoScrollY(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(Audio148184.TRACK_INFO_DETAILS_DIALOG);
        activity.doPlay(item.getCacheId());
    }
}
