package com.velmezo.kenziemusicstudio.azan.prayer.time;

/**
 * Takes the status page of a live stream for the track info dialog of one item.
 */
final class LiveStreamInfoCallback implements MediaCallback {

    final Podcast23005 podcast;
    final AudioItem item;

    LiveStreamInfoCallback(Podcast23005 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public void onResult(FetchResult result) {
        podcast.showTrackInfo(item, result);
    }

    /**
     * Codes -3 and -1 keep the stream's uri in lastHtml, so the next request for it shows the info
     * without fetching again.
     */
    @Override
    public void onError(String source, int code) {
        switch (code) {
            case -3:
            case -1:
                podcast.lastHtml = source;
                break;
            default:
                break;
        }
    }
}
