/*
 * Routes a fetch for one AudioItem back into Audio148177: a result goes with the item to
 * postTrackInfo, and some errors record the failing source.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

final class PlaybackCallback implements MediaCallback {

    final Audio148177 activity;
    final AudioItem item;

    PlaybackCallback(Audio148177 audio148177, AudioItem audioItem) {
        this.activity = audio148177;
        this.item = audioItem;
    }

    @Override
    public void onResult(final FetchResult result) {
        // The item captured at construction pairs this result with the track that was requested.
        activity.postTrackInfo(item, result);
    }

    /**
     * Only codes -3 and -1 store the source in lastBadHtml; every other code is ignored.
     */
    @Override
    public void onError(String source, int error) {
        switch (error) {
            case -3:
            case -1:
                activity.lastBadHtml = source;
                break;
            default:
                break;
        }
    }
}
