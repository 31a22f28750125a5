package com.velmezo.kenziemusicstudio.azan.prayer.time;

/**
 * Shows the track info dialog for an item whose file could not be read: only what the item itself
 * holds, its title and description.
 */
final class TrackInfoErrorRunnable implements Runnable {

    final Podcast23005 podcast;
    final AudioItem item;

    TrackInfoErrorRunnable(Podcast23005 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public void run() {
        podcast.removeDialog(3);
        podcast.setTrackInfo(item, null);
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
