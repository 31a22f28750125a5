package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current index and the modes that decide what plays next. One instance
 * is shared by a screen, AudioService and the screen's playlist manager.
 * The list is shown in index order; shuffling changes only the order the tracks are played in.
 */
public class Playlist
{
	// The id doubles as the folder, under the assets, of the playlist's bundled tracks.
	final String id;
	final String title;
	final String description;
	final String source;
	final String link;
	final String imageUrl;
	final long timestamp;
	final PlaylistUpdateMode updateMode;
	final List<AudioItem> tracks;

	private int currentIndex = -1;
	private PlayOrder playOrder = PlayOrder.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private PlayerState playerState = PlayerState.Stopped;

	// The shuffled play order, as a list of indexes; null while none has been made.
	private List<Integer> shuffled;

	Playlist(final String id, final String title, final String description, final String source, final String link,
			final String imageUrl, final long timestamp, final PlaylistUpdateMode updateMode, final List<AudioItem> tracks)
	{
		this.id = id;
		this.title = title;
		this.description = description;
		this.source = source;
		this.link = link;
		this.imageUrl = imageUrl;
		this.timestamp = timestamp;
		this.updateMode = updateMode;
		this.tracks = tracks;
	}

	/**
	 * True when the track resource arrays name an entry, such as a podcast feed, that the playlist
	 * manager must expand, rather than a playlist that can be built in memory.
	 */
	static boolean needsExpansion(final Context context, final int typesArrayId, final int filesArrayId)
	{
		for (final String type : context.getResources().getStringArray(typesArrayId))
		{
			if (TrackType.parse(type).needsExpansion())
			{
				return true;
			}
		}
		return false;
	}

	String getId()
	{
		return this.id;
	}

	String getFolder()
	{
		return this.id;
	}

	String getTitle()
	{
		return this.title;
	}

	String getDescription()
	{
		return this.description;
	}

	String getSource()
	{
		return this.source;
	}

	String getLink()
	{
		return this.link;
	}

	String getImageUrl()
	{
		return this.imageUrl;
	}

	long getTimestamp()
	{
		return this.timestamp;
	}

	List<AudioItem> getTracks()
	{
		return this.tracks;
	}

	/** Playlists keep nothing shared between instances, so there is nothing to clear. */
	static void clearCache()
	{
	}

	/** This very instance, not a reloaded copy. */
	boolean isSameInstance(final Playlist other)
	{
		return this == other;
	}

	/** The same playlist, in this instance or in a reloaded copy. */
	boolean matches(final Playlist other)
	{
		return other != null && this.id != null && this.id.equals(other.id);
	}

	int size()
	{
		return this.tracks.size();
	}

	boolean isValidIndex(final int index)
	{
		return index >= 0 && index < this.tracks.size();
	}

	/** The item at the index, null when there is none. */
	AudioItem getItem(final int index)
	{
		return isValidIndex(index) ? this.tracks.get(index) : null;
	}

	/** The uri of the item at the index, null when there is none. */
	String getUri(final int index)
	{
		final AudioItem item = getItem(index);
		return item != null ? item.getUri() : null;
	}

	int indexOf(final AudioItem item)
	{
		return this.tracks.indexOf(item);
	}

	int indexOfUri(final String uri)
	{
		for (int i = 0; i < this.tracks.size(); i++)
		{
			if (this.tracks.get(i).getUri().equals(uri))
			{
				return i;
			}
		}
		return -1;
	}

	/** -1 when there is no current track. */
	int getCurrentIndex()
	{
		return this.currentIndex;
	}

	void setCurrentIndex(final int index)
	{
		this.currentIndex = index;
	}

	boolean isCurrentIndex(final int index)
	{
		return index >= 0 && index == this.currentIndex;
	}

	AudioItem getCurrentItem()
	{
		return getItem(this.currentIndex);
	}

	/**
	 * Moves to the track that follows in the play order. A track that came to its end is played
	 * again when repeating one track. After the last track the first follows when repeating all
	 * tracks; otherwise nothing follows, the index stays and false is returned.
	 */
	boolean advance(final TrackAdvanceReason reason)
	{
		if (reason == TrackAdvanceReason.COMPLETED && this.repeatMode == RepeatMode.ONE_TRACK && isValidIndex(this.currentIndex))
		{
			return true;
		}
		return move(1);
	}

	/** Moves to the track before in the play order, by the same rules as advance. */
	boolean moveToPrevious()
	{
		return move(-1);
	}

	private boolean move(final int step)
	{
		if (this.tracks.isEmpty())
		{
			return false;
		}
		final List<Integer> order = playOrder();
		final int size = order.size();
		final int position = order.indexOf(this.currentIndex);
		int next;
		if (position < 0)
		{
			next = step > 0 ? 0 : size - 1;
		}
		else
		{
			next = position + step;
			if (next < 0 || next >= size)
			{
				if (this.repeatMode != RepeatMode.ALL_TRACKS)
				{
					return false;
				}
				next = (next + size) % size;
			}
		}
		this.currentIndex = order.get(next);
		return true;
	}

	private List<Integer> playOrder()
	{
		if (this.playOrder == PlayOrder.SHUFFLE)
		{
			if (this.shuffled == null || this.shuffled.size() != this.tracks.size())
			{
				shuffle();
			}
			return this.shuffled;
		}
		final List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < this.tracks.size(); i++)
		{
			order.add(i);
		}
		return order;
	}

	/** Makes a new random play order, which starts with the current track. */
	void shuffle()
	{
		final List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < this.tracks.size(); i++)
		{
			order.add(i);
		}
		Collections.shuffle(order);
		if (order.remove(Integer.valueOf(this.currentIndex)))
		{
			order.add(0, this.currentIndex);
		}
		this.shuffled = order;
	}

	PlayOrder getPlayOrder()
	{
		return this.playOrder;
	}

	void setPlayOrder(final PlayOrder playOrder)
	{
		this.playOrder = playOrder;
	}

	RepeatMode getRepeatMode()
	{
		return this.repeatMode;
	}

	void setRepeatMode(final RepeatMode repeatMode)
	{
		this.repeatMode = repeatMode;
	}

	PlayerState getPlayerState()
	{
		return this.playerState;
	}

	void setPlayerState(final PlayerState playerState)
	{
		this.playerState = playerState;
	}
}
