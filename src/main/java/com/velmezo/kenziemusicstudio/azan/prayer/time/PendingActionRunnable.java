package com.velmezo.kenziemusicstudio.azan.prayer.time;

/**
 * Carries out what waits on the list: updateListAdapter starts a pending playback
 * (startPlaybackPending) once both the playlist and the service are there.
 */
final class PendingActionRunnable implements Runnable {

    final Podcast23005 podcast;

    PendingActionRunnable(Podcast23005 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void run() {
        podcast.updateListAdapter(podcast.getListView());
    }
}
