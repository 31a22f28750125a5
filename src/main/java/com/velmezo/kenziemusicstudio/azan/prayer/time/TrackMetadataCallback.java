package com.velmezo.kenziemusicstudio.azan.prayer.time;

/**
 * Shows the track info dialog once the tags of the item's file arrive. A tag the file lacks is
 * taken from what the feed says of the episode (author, feed title, year), so an untagged episode
 * still shows them; the description is the item's.
 */
final class TrackMetadataCallback implements MetadataCallback {

    final Podcast23005 podcast;
    final AudioItem item;

    TrackMetadataCallback(Podcast23005 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public void onMetadataLoaded(Metadata metadata) {
        podcast.removeDialog(3);
        // The request is over, so a later one for dialog 3 is not seen as still in flight.
        podcast.infoTask = null;
        podcast.trackInfoItem = null;

        podcast.trackTitle = item.getTitle();
        podcast.trackArtist = metadata.getArtist() != null ? metadata.getArtist() : item.getArtist();
        podcast.trackAlbum = metadata.getAlbum() != null ? metadata.getAlbum() : item.getAlbum();
        podcast.trackYear = metadata.getYear() != null ? metadata.getYear() : item.getYear();
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.getDescription();
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
