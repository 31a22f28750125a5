/*
 * Serves a list view from a Playlist that can be swapped at any time; a null playlist shows an
 * empty list. Row views come from the given layout and are reused when the list hands one back.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in index order, one row each: title, description and a marker on the
 * track the player holds, unless it is stopped.
 */
final class PlaylistAdapter extends BaseAdapter
{
	private final LayoutInflater inflater;
	private final int rowLayoutId;
	private Playlist playlist;

	PlaylistAdapter(final Context context, final Playlist playlist, final int rowLayoutId)
	{
		this.inflater = LayoutInflater.from(context);
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	/**
	 * notifyDataSetChanged makes the list ask again for counts and views, so every row is redrawn
	 * from the new playlist.
	 */
	void setPlaylist(final Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return this.playlist != null ? this.playlist.size() : 0;
	}

	@Override
	public AudioItem getItem(final int position)
	{
		return this.playlist != null ? this.playlist.getItem(position) : null;
	}

	/**
	 * The position serves as the id, so ids follow the index order rather than the tracks.
	 */
	@Override
	public long getItemId(final int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent)
	{
		final View row = convertView != null ? convertView : this.inflater.inflate(this.rowLayoutId, parent, false);
		final AudioItem item = getItem(position);
		((TextView) row.findViewById(R.id.row_title)).setText(item.getTitle());
		((TextView) row.findViewById(R.id.row_description)).setText(item.getDescription());
		// With index 2 current and the player Stopped, row 2 shows no marker; rows other than the
		// current one never show it.
		final boolean playing = this.playlist.isCurrentIndex(position) && this.playlist.getPlayerState() != PlayerState.Stopped;
		row.findViewById(R.id.row_playing).setVisibility(playing ? View.VISIBLE : View.INVISIBLE);
		return row;
	}
}
