package com.velmezo.kenziemusicstudio.azan.prayer.time;

/**
 * Fetch callback for one AudioItem; results go to processFetchResult with the item captured at
 * construction.
 */
final class PlaybackCallback implements MediaCallback {

    final Audio148177 activity;
    final AudioItem item;

    PlaybackCallback(Audio148177 audio148177, AudioItem audioItem) {
        this.activity = audio148177;
        this.item = audioItem;
    }

    @Override
    public void onResult(final FetchResult result) {
        activity.postTrackInfo(item, result);
    }

    /**
     * Only codes -3 and -1 store badHtml on the activity; every other code is ignored.
     */
    @Override
    public void onError(String badHtml, int error) {
        String message = "onError: " + error + " for: " + badHtml;
        switch (error) {
            case -3:
            case -1:
                activity.lastBadHtml = badHtml;
                break;
            default:
                break;
        }
    }
}
