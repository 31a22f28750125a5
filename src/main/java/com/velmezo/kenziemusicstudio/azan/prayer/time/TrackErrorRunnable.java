/*
 * Posted when a track's tags can't be read. It drops the progress dialog and the pending request,
 * then shows the info dialog with only the item's title and URL.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

final class TrackErrorRunnable implements Runnable {
    final Audio148191 audioPlayer;
    final AudioItem item;

    TrackErrorRunnable(Audio148191 player, AudioItem track) {
        audioPlayer = player;
        item = track;
    }

    @Override
    public final void run() {
        // The track could not be read, so the info shows its title alone.
        audioPlayer.removeDialog(3);
        Audio148191.clearPendingTrackInfoItem(audioPlayer);
        Audio148191.clearTrackInfoTask(audioPlayer);
        audioPlayer.trackInfoTitle = item.getTitle();
        audioPlayer.trackInfoArtist = "";
        audioPlayer.trackInfoAlbum = "";
        audioPlayer.trackInfoYear = "";
        audioPlayer.trackInfoShoutcast = "";
        audioPlayer.trackInfoUrl = item.getUrl();
        Audio148191.resetTrackInfoScrollY(audioPlayer);
        // Set before showing, so a recreated screen shows the dialog again until OK or cancel
        // clears the flag.
        audioPlayer.showingTrackInfo = true;
        audioPlayer.showDialog(2);
    }
}
