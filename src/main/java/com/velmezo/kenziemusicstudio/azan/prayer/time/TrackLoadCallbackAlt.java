/*
 * Forwards a fetched result for one track to showTrackInfo on the Audio148191 screen. Errors with
 * code -3 or -1 keep their source text in lastBadHtml, and other codes are dropped without any
 * action.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

final class TrackLoadCallbackAlt implements MediaCallback {
    final Audio148191 audioPlayer;
    final AudioItem item;

    TrackLoadCallbackAlt(Audio148191 player, AudioItem track) {
        audioPlayer = player;
        item = track;
    }

    @Override
    public final void onResult(FetchResult result) {
        audioPlayer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String source, int code) {
        switch (code) {
            case -3:
            case -1:
                audioPlayer.lastBadHtml = source;
                return;
            default:
                return;
        }
    }
}
