package com.velmezo.kenziemusicstudio.azan.prayer.time;

final class TrackInfoUpdater2 implements Runnable {
    final Audio148184 audioPlayer;
    final AudioItem item;

    TrackInfoUpdater2(Audio148184 player, AudioItem track) {
        audioPlayer = player;
        item = track;
    }

    @Override
    public final void run() {
        audioPlayer.removeDialog(Audio148184.TRACK_INFO_DIALOG);
        Audio148184.clearPendingTrackInfoItem(audioPlayer);
        // Called here before the fields are refilled, not after as in TrackInfoCallback.
        Audio148184.clearTrackInfoTask(audioPlayer);
        audioPlayer.trackInfoTitle = item.getTitle();
        audioPlayer.trackInfoArtist = "";
        audioPlayer.trackInfoAlbum = "";
        audioPlayer.trackInfoYear = "";
        audioPlayer.trackInfoShoutcast = "";
        audioPlayer.trackInfoUrl = item.getUrl();
        Audio148184.resetTrackInfoScrollY(audioPlayer);
        audioPlayer.showingTrackInfo = true;
        // The progress dialog is removed before the track info dialog opens, so the two are never
        // shown together from here.
        audioPlayer.showDialog(Audio148184.TRACK_INFO_DETAILS_DIALOG);
    }
}
