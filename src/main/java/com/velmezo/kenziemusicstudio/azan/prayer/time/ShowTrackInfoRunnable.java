package com.velmezo.kenziemusicstudio.azan.prayer.time;

/**
 * Replaces the progress dialog with the track info of the item and the stream status fetched
 * for it.
 */
final class ShowTrackInfoRunnable implements Runnable {

    final Podcast23005 podcast;
    final AudioItem item;
    final FetchResult result;

    ShowTrackInfoRunnable(Podcast23005 podcast, AudioItem item, FetchResult result) {
        this.podcast = podcast;
        this.item = item;
        this.result = result;
    }

    @Override
    public void run() {
        podcast.removeDialog(3);
        podcast.setTrackInfo(item, result);
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
