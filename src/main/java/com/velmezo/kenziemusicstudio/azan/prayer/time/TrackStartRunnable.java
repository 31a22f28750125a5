/*
 * Holds a track and its fetch result. When run, it removes dialog 3, fills the track info from
 * both, resets the scroll offset, marks the info as showing and opens dialog 2. It then calls
 * playFetchedTrack with the track's cache id.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

final class TrackStartRunnable implements Runnable {
    final Audio148191 audioPlayer;
    final AudioItem item;
    final FetchResult result;

    TrackStartRunnable(Audio148191 player, AudioItem track, FetchResult fetchResult) {
        audioPlayer = player;
        item = track;
        result = fetchResult;
    }

    @Override
    public final void run() {
        audioPlayer.removeDialog(3);
        audioPlayer.setTrackInfo(item, result);
        Audio148191.resetTrackInfoScrollY(audioPlayer);
        audioPlayer.showingTrackInfo = true;
        audioPlayer.showDialog(2);
        Audio148191.playFetchedTrack(audioPlayer, item.getCacheId());
    }
}
