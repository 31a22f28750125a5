package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Date;

/**
 * Shows the podcast's episodes in playlist order, one row each: the title, the date (the
 * description for an entry without one, such as a live stream), the cache state and a marker on the
 * episode the player holds, unless it is stopped. Without a cache store the state is left blank.
 */
final class PodcastListAdapter extends BaseAdapter {

    private final Podcast23005 podcast;
    private final LayoutInflater inflater;
    private Playlist playlist;
    private CacheStore cacheStore;

    PodcastListAdapter(Podcast23005 podcast, Playlist playlist, CacheStore cacheStore) {
        this.podcast = podcast;
        this.inflater = LayoutInflater.from(podcast);
        this.playlist = playlist;
        this.cacheStore = cacheStore;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    void setCacheStore(CacheStore cacheStore) {
        this.cacheStore = cacheStore;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView :
                   inflater.inflate(R.layout.podcast_list_row_podcast23005, parent, false);
        AudioItem item = getItem(position);
        ((TextView) row.findViewById(R.id.row_title)).setText(item.getTitle());

        // A date that does not parse is shown as given.
        String subline = item.getDescription();
        if (item.getDate() != null) {
            Date date = DateParser.parse(item.getDate());
            subline = date == null ? item.getDate() :
                      DateUtils.formatDateTime(podcast, date.getTime(),
                          DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        }
        ((TextView) row.findViewById(R.id.row_description)).setText(subline);

        ((TextView) row.findViewById(R.id.row_status)).setText(
            cacheStore != null ? cacheStore.getState(item.getUri()).getLabel(podcast) : "");

        boolean playing = playlist.isCurrentIndex(position) &&
                          playlist.getPlayerState() != PlayerState.Stopped;
        row.findViewById(R.id.row_playing).setVisibility(playing ? View.VISIBLE : View.INVISIBLE);
        return row;
    }
}
