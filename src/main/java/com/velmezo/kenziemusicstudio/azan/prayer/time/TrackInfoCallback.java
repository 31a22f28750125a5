/*
 * Receives loaded metadata for one track, removes TRACK_INFO_DIALOG, fills the screen's track info
 * fields and opens TRACK_INFO_DETAILS_DIALOG. Title and URL always come from the track, not the
 * metadata. Artist, album and year come from the metadata, or are empty strings when it is null,
 * and the shoutcast field is always cleared.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

final class TrackInfoCallback implements MetadataCallback {
    final Audio148184 audioPlayer;
    final AudioItem item;

    TrackInfoCallback(Audio148184 player, AudioItem track) {
        audioPlayer = player;
        item = track;
    }

    @Override
    public final void onMetadataLoaded(Metadata metadata) {
        audioPlayer.removeDialog(Audio148184.TRACK_INFO_DIALOG);
        Audio148184.clearPendingTrackInfoItem(audioPlayer);
        audioPlayer.trackInfoTitle = item.getTitle();
        if (metadata != null) {
            audioPlayer.trackInfoArtist = metadata.getArtist();
            audioPlayer.trackInfoAlbum = metadata.getAlbum();
            audioPlayer.trackInfoYear = metadata.getYear();
        } else {
            audioPlayer.trackInfoArtist = "";
            audioPlayer.trackInfoAlbum = "";
            audioPlayer.trackInfoYear = "";
        }
        audioPlayer.trackInfoShoutcast = "";
        audioPlayer.trackInfoUrl = item.getUrl();
        // Resetting the offset keeps the new details from opening at the previous track's scroll
        // position.
        Audio148184.resetTrackInfoScrollY(audioPlayer);
        // Set before the task is dropped and the dialog shown, so the dialog sees the info as showing.
        audioPlayer.showingTrackInfo = true;
        Audio148184.clearTrackInfoTask(audioPlayer);
        audioPlayer.showDialog(Audio148184.TRACK_INFO_DETAILS_DIALOG);
    }
}
