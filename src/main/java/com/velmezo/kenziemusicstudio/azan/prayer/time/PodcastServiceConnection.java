package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PodcastServiceConnection implements ServiceConnection {

    final Podcast23005 podcast;

    PodcastServiceConnection(Podcast23005 podcast) {
        this.podcast = podcast;
    }

    /**
     * A playlist that is already there is handed to the service the way a newly loaded one is, so
     * the service takes it when it holds none or the same podcast, and the rows are redrawn.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        podcast.audioService = (AudioService) ((ServiceBinder) service).getService();
        podcast.audioServiceBound = true;

        if (podcast.playlist != null) {
            podcast.syncServicePlaylist(podcast.playlist);
            podcast.updateListAdapter(podcast.getListView());
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; audioService still refers to the disconnected service.
        podcast.audioServiceBound = false;
    }
}
