package com.velmezo.kenziemusicstudio.azan.prayer.time;

/**
 * Posted by the episode screen's cache receiver a while after a delete: the "deleted" text gives
 * way to the episode's cache state again, and the menu items follow the file being gone.
 */
final class DeleteReminder implements Runnable {

    final Podcast23005_Episode$AudioCacheServiceReceiver receiver;

    DeleteReminder(Podcast23005_Episode$AudioCacheServiceReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        receiver.episode.refreshStatusFor(receiver.episode.getCurrentUri());
        receiver.episode.updateMenuItems();
    }
}
