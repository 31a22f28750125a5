/*
 * Forwards a fetched result for one track to postTrackInfo. On error, codes -3 and -1 store the
 * given source text in lastTrackHtml, and every other code is ignored. No branch passes the error
 * on any further.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

final class TrackLoadCallback implements MediaCallback {
    final Audio148184 audioPlayer;
    final AudioItem item;

    TrackLoadCallback(Audio148184 player, AudioItem track) {
        audioPlayer = player;
        item = track;
    }

    @Override
    public final void onResult(FetchResult result) {
        Audio148184.postTrackInfo(audioPlayer, item, result);
    }

    @Override
    public final void onError(String source, int code) {
        switch (code) {
            case -3:
            case -1:
                audioPlayer.lastTrackHtml = source;
                return;
            default:
                return;
        }
    }
}
