/*
 * Shows Audio148177's track info dialog for one item without reading any tags. It closes the
 * loading dialog, releases the pending track and load task, takes title and URL from the item and
 * blanks the rest.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

final class TrackInfoUpdater implements Runnable {

    final Audio148177 activity;
    final AudioItem item;

    TrackInfoUpdater(Audio148177 audio148177, AudioItem audioItem) {
        this.activity = audio148177;
        this.item = audioItem;
    }

    @Override
    public void run() {
        activity.removeDialog(Audio148177.DIALOG_GETTING_TRACK_INFO);
        activity.clearPendingTrack();
        activity.clearLoadTask();
        activity.trackInfoTitle = item.getTitle();
        // Unlike MetadataReadyCallback, artist, album and year are always blanked, so no value
        // from a previous track survives.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoUrl = item.getUrl();
        activity.scrollTrackInfoToTop();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio148177.DIALOG_TRACK_INFO);
    }
}
