/*
 * Turns loaded metadata for one AudioItem into Audio148177's track info dialog. It closes the
 * loading dialog, fills the trackInfo fields from the item and the metadata, then shows the info
 * dialog.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

final class MetadataReadyCallback implements MetadataCallback {

    final Audio148177 activity;
    final AudioItem item;

    MetadataReadyCallback(Audio148177 audio148177, AudioItem audioItem) {
        this.activity = audio148177;
        this.item = audioItem;
    }

    @Override
    public void onMetadataLoaded(Metadata meta) {
        activity.removeDialog(Audio148177.DIALOG_GETTING_TRACK_INFO);
        activity.clearPendingTrack();
        activity.trackInfoTitle = item.getTitle();

        // A null result blanks artist, album and year. Title and URL always come from the item,
        // never from the tags.
        if (meta != null) {
            activity.trackInfoArtist = meta.getArtist();
            activity.trackInfoAlbum = meta.getAlbum();
            activity.trackInfoYear = meta.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        // Cleared so that no Shoutcast text from an earlier track carries into this dialog.
        activity.trackInfoShoutcast = "";
        activity.trackInfoUrl = item.getUrl();
        activity.scrollTrackInfoToTop();
        activity.showingTrackInfo = true;
        activity.clearLoadTask();
        activity.showDialog(Audio148177.DIALOG_TRACK_INFO);
    }
}
