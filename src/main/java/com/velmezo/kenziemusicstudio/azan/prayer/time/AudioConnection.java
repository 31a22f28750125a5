package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioConnection implements ServiceConnection {

    final Podcast23005_Episode episode;

    AudioConnection(Podcast23005_Episode podcast23005_episode) {
        this.episode = podcast23005_episode;
    }

    /**
     * onStart loaded the episode before the service was bound, so it is loaded again now that
     * the player's state is known: the status, buttons and timer follow it, and syncProgress then
     * takes the position from the player, or from the cache when the player is elsewhere.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        episode.audioService = (AudioService) ((ServiceBinder) service).getService();
        episode.audioBound = true;
        episode.loadTrack(episode.trackIndex);
        episode.syncProgress();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        episode.audioBound = false;
        episode.audioService = null;
    }
}
