/*
 * For an Audio148191 screen, takes loaded metadata for one track: it removes dialog 3, fills the
 * track info fields and shows dialog 2. Title and URL always come from the track. A null metadata
 * gives empty artist, album and year, and the shoutcast field is always emptied. The scroll offset
 * is reset before the dialog opens.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

final class TrackInfoCallbackAlt implements MetadataCallback {
    final Audio148191 audioPlayer;
    final AudioItem item;

    TrackInfoCallbackAlt(Audio148191 player, AudioItem track) {
        audioPlayer = player;
        item = track;
    }

    @Override
    public final void onMetadataLoaded(Metadata metadata) {
        audioPlayer.removeDialog(3);
        Audio148191.clearPendingTrackInfoItem(audioPlayer);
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
        Audio148191.resetTrackInfoScrollY(audioPlayer);
        // Set before clearTrackInfoTask and showDialog, so both see the info as showing.
        audioPlayer.showingTrackInfo = true;
        Audio148191.clearTrackInfoTask(audioPlayer);
        audioPlayer.showDialog(2);
    }
}
