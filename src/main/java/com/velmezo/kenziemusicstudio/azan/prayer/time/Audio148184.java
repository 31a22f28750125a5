/*
 * Shows the tracks of one fixed playlist defined by resource arrays and controls their playback
 * through a bound AudioService. The playlist is either built directly in onCreate or, when it
 * needs expansion, loaded or expanded by the Audio148184_PlaylistManager service and handed back
 * through a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. onStart binds the service and
 * registers three receivers, and onStop unbinds them, unregisters them and saves; player events
 * reach the UI through Audio148184$AudioServiceReceiver. Repeat mode and play order live in a
 * shared preferences file and are pushed into both this screen's playlist and the service's.
 * Context menu entries set ringtones, share, manage cached copies and fetch track info on
 * background tasks whose results return through mainHandler.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * Provides the UI for selecting a track of the playlist and controlling its playback.
 */
public class Audio148184 extends SherlockListActivity implements View.OnClickListener {
    private static boolean USE_ACTION_BAR = true;

    /**
     * Shared by every instance; onCreate asks it for the action bar title under the key "list".
     */
    private static TitleHelper titleHelper = new TitleHelper();

    /**
     * The same file name goes to the manager for loading, saving and expanding, so all three act
     * on one stored copy.
     */
    private static final String PLAYLIST_FILENAME = "Audio148184_playlist.json";
    /**
     * Used as the id by both PlaylistExpander paths, so a directly built list and an expanded list
     * carry the same id.
     */
    private static final String PLAYLIST_NAME = "Audio148184/playlist_613059_341420_148184";

    /**
     * The screen's index in R.array.activity_000_classes; -1 means not yet resolved. onCreate looks
     * it up once, and the value then serves the action bar and the share fallback label.
     */
    int activityIndex = -1;

    /**
     * This is null until the service connection supplies it and again after onDestroy. The code
     * checks it before use, either directly or through isPlaylistActive.
     */
    AudioService audioService;
    ListView musicPlaylistView;
    boolean showCurrentTime = false;

    /**
     * This is null until onCreate builds the list or a manager broadcast delivers one. The
     * receivers replace it and call Playlist.matches against the service's list to tell whether
     * this screen's list is playing.
     */
    Playlist playlist = null;
    /**
     * This is added to a list row position to get a playlist index. It starts at 0, so rows and
     * indexes start out equal.
     */
    private int listOffset = 0;

    /**
     * onStart refreshes it from PodcastPreferences each time the screen starts.
     */
    private PlayMode playerType = PlayMode.STREAM;

    /**
     * Package-visible so the receivers can move it. onStop clears it and updateSeekBar looks it up
     * again.
     */
    SeekBar seekBar;
    TextView currentTimeView;

    /**
     * playTrack and onStop set this to null on purpose: updateSeekBar copies the service's title
     * only while it is null, so clearing it forces a title refresh.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * A single toast is reused, so fast mode toggles replace its text instead of queueing several
     * toasts.
     */
    private Toast toast = null;

    /**
     * playTrack reads this to choose between binding and refreshing the seek bar, and onStop
     * clears it when it unbinds.
     */
    boolean serviceConnected = false;
    /**
     * This is true from the bindService call until onStop. It stops onStart from binding a second
     * time while a connection is still pending, and it lets onStop unbind a bind that has not
     * connected yet.
     */
    private boolean serviceBindRequested = false;
    boolean cacheServiceBound;

    private Audio148184$AudioServiceReceiver audioServiceReceiver;

    /** A reference to the cache service, if available. */
    AudioCacheService cacheService = null;

    private Audio148184$SetRingtoneReceiver ringtoneReceiver;

    private Audio148184$PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * These flags gate both the context menu entries and their handlers, so an entry is checked
     * again when it is picked.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareProviderEnabled = true;

    private boolean retainedInstance;

    /**
     * The track whose info dialog is pending. It is set from the context menu, used by
     * onPrepareDialog and cleared by postTrackInfo. It is kept in the instance state so a restart
     * knows a fetch was under way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata retriever, if any; onDestroy cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The field is volatile, so a read always sees the latest write from any thread.
     * isDifferentFromLastHtml compares a live stream's URI with it, and an equal URI skips a new
     * fetch.
     */
    volatile String lastTrackHtml;

    /**
     * Inflated once in onCreateDialog and filled each time in onPrepareDialog.
     */
    private View trackInfoView;

    /**
     * The track info strings are filled by setTrackInfo, carried across restarts in the instance
     * state and shown by onPrepareDialog. A null or empty value hides that field's heading, line
     * and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Captured from the dialog's scroll view in onSaveInstanceState, and only while the dialog is
     * showing.
     */
    int trackInfoScrollY;

    /**
     * The context menu group ids tell onContextItemSelected which action a picked entry means; the
     * entry's item id carries the row position.
     */
    private static final int SHARE_MENU_GROUP_ID = 4;

    private static final int RINGTONE_MENU_GROUP_ID = 1;

    private static final int NOTIFICATION_MENU_GROUP_ID = 2;

    private static final int ALARM_MENU_GROUP_ID = 3;

    private static final int TRACK_INFO_MENU_GROUP_ID = 6;

    /**
     * The TRACK_INFO_DIALOG is the spinner shown while a fetch runs, and TRACK_INFO_DETAILS_DIALOG
     * shows the result.
     */
    static final int TRACK_INFO_DIALOG = 3;

    static final int TRACK_INFO_DETAILS_DIALOG = 2;

    private static final int ABOUT_DIALOG = 0;

    boolean showingTrackInfo;

    /**
     * This is set when progress is requested before the options menu exists. onCreateOptionsMenu
     * shows the spinner when the flag is set, and it is kept across restarts.
     */
    private boolean startProgressWhenReady;

    /**
     * This is null until the options menu is built, and it stays null when there is no refresh
     * action.
     */
    private MenuItem refreshItem;

    /**
     * A Handler created without a Looper uses the thread that constructs the activity, the main
     * thread, so runnables posted by the fetch callbacks run where views may be touched.
     */
    private final Handler mainHandler = new Handler();

    /** The initial rotation of the screen, or -1 if unknown. */
    private int screenRotation = -1;

    /**
     * Mirrors the last text given to setTrackTitle. The receivers compare it with the no-track
     * string, and it is kept in the instance state.
     */
    String statusText;

    /**
     * This tells whether the resource tracks need expansion by the manager. It decides between
     * loading and a direct build in onCreate, and whether onRestart reloads and onStop saves.
     */
    private boolean playlistIsExpandable;

    /**
     * This tells whether onCreateOptionsMenu keeps the refresh item.
     */
    private boolean needRefreshAction;

    /** The scroll position and selection state of the list view. */
    private Parcelable listState;

    /**
     * When true, the next updateListAdapter call may start track 0 automatically and then resets
     * the flag; onCreate starts it at false.
     */
    boolean pendingListSync;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** {@inheritDoc} */
    @Override
    public void onBackPressed() {
        // LifecycleHelper sees the back press before the default handling finishes the activity.
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Handle click events.
     *
     * @param view The view that was clicked.
     */
    @Override
    public void onClick(View view) {
        // A null view is ignored, so a direct call with null does nothing.
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The screen's list is pushed to the service before the play request, so Play
                // always starts this list, at its current index or at 0 when there is no list.
                audioService.setPlaylist(playlist);
                audioService.setPlayerType(0);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When the service plays this list, the request goes to the service. Otherwise only
            // the local cursor moves and the rows redraw, and nothing starts playing.
            if (this.isPlaylistActive()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.moveToPrevious();

                BaseAdapter adapter = (BaseAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (this.isPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.advance(TrackAdvanceReason.MANUAL);

                BaseAdapter adapter = (BaseAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle_box) {
            // Any order other than SEQUENTIAL counts as on, so a press switches it back to
            // SEQUENTIAL.
            if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
                setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat_box) {
            // Each press steps through the cycle OFF, then ONE_TRACK, then ALL_TRACKS, then back
            // to OFF.
            RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default: break;
            }
        }
    }

    /**
     * Build a label that describes a track (the same as the list row).
     *
     * @param item The track in question.
     * @return A descriptive label.
     */
    private String buildTrackLabel(AudioItem item) {
        // Example: title "Song", artist "Ali", no year and album "Eid" give "Song (Ali, Eid)". When
        // the item shows its URI, a space and the URI follow. An item without a title falls back
        // to its URI alone, and a missing URI gives an empty label.
        String trackLabel = "";
        // A null item goes straight to the final formatting with an empty label.
        if (item != null) {
            trackLabel = item.getTitle();
            if (trackLabel != null && trackLabel.length() > 0) {
                String artist = item.getArtist();
                String year = item.getYear();
                String album = item.getAlbum();
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                // The parentheses are added only when at least one of artist, year or album is
                // non-empty; each part present after the first is preceded by a comma.
                if (hasArtist || hasYear || hasAlbum) {
                    trackLabel += " (";
                    if (hasArtist) {
                        trackLabel += artist;
                        if (hasYear) {
                            trackLabel += ", " + year;
                        }
                        if (hasAlbum) {
                            trackLabel += ", " + album;
                        }
                    }
                    else if (hasYear) {
                        trackLabel += year;
                        if (hasAlbum) {
                            trackLabel += ", " + album;
                        }
                    }
                    else if (hasAlbum) {
                        trackLabel += album;
                    }
                    trackLabel += ")";
                }

                if (item.showsUri()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }

                    trackLabel += item.getUri();
                }
            }
            else {
                // Without a title, the URI alone is the label, and a null or empty URI becomes "".
                trackLabel = item.getUri();
                if (trackLabel == null || trackLabel.length() <= 0) {
                    trackLabel = "";
                }
                else {
                    trackLabel = item.getUri();
                }
            }
        }

        // Every path, including a null item, passes through the listening_to format, so the caller
        // always receives the formatted string.
        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * Ask the SetRingtoneService to use a track as ringtone, notification sound or alarm sound.
     */
    private void setRingtoneFromTrack(int trackNumber, int type) {
        // The checks run in order, and each failure shows a toast and returns before the service
        // is started.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast
                    .makeText(
                            this,
                            getString(R.string.unable_to_set_no_external_storage,
                                      getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // An index outside the playlist gives a null item and the same toast as a missing item.
        AudioItem item = (playlist.isValidIndex(trackNumber) ? playlist.getItem(trackNumber) : null);
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.getType().isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                           Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone type is refused on a device without telephony; notification and alarm
        // sounds are still allowed there.
        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The service gets the item, the playlist folder and the type. Its outcome comes back as
        // RINGTONE_SET or ERROR broadcasts to SetRingtoneReceiver.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.SetRingtoneService.AUDIO_FOLDER",
                playlist.getFolder());
        intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Ask the playlist manager service to load the saved playlist.
     *
     * @param maxAge The maximum age of the saved playlist in milliseconds.
     */
    private void loadPlaylist(long maxAge) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The second makes the
        // receiver call expandPlaylist, so a stale or absent file leads to a rebuild.
        Intent intent = new Intent("com.velmezo.kenziemusicstudio.azan.prayer.time.Audio148184.PlaylistManager.action.LOAD",
                null, this, Audio148184_PlaylistManager.class);
        intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Update the visible list with the given playlist, or create a new one.
     *
     * @param listView A list view.
     */
    private void updateListAdapter(ListView listView) {
        if (listView != null) {
            // The adapter is created once. Later calls swap the playlist into the existing
            // adapter, which this code expects to be a PlaylistAdapter.
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio148184));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // The scroll position saved by savePosition is restored here; with nothing saved, the
            // first row is shown at the top.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            // This runs once per pendingListSync. Track 0 starts when the service has an auto
            // start pending, or when autoplay is on and the service is not already playing this
            // list.
            if (pendingListSync && playlist != null && audioService != null) {
                boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isAutoStartPending() || (audioService.isAutoPlayEnabled() && !playlistIsPlaying)) {
                    playTrack(0);
                }
                pendingListSync = false;
            }
        }
    }

    /**
     * Hand the fetched track info to the UI thread.
     *
     * @param item The track.
     * @param result The fetched stream metadata, or null.
     */
    private void postTrackInfo(AudioItem item, FetchResult result) {
        // The task and the pending item are cleared before posting, so a new info request can
        // start while PlaybackStarter2 is still queued.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            // PlaybackStarter2 runs on the main handler's thread.
            mainHandler.post(new PlaybackStarter2(this, item, result));
        }
    }

    /**
     * Update the shuffle indicator based on the current playlist mode.
     *
     * @param mode The playlist mode to reflect.
     */
    private void updateShuffleIndicator(PlayOrder mode) {
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            // Any mode other than SHUFFLE shows the off icon.
            switch (mode) {
                case SEQUENTIAL:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Set the playlist mode.
     *
     * @param mode A PlayOrder.
     * @param message The string to display in a toast, or null to disable the toast.
     */
    private void setPlaylistMode(PlayOrder mode, String message) {
        if (playlist != null) {
            playlist.setPlayOrder(mode);
            // Turning shuffle on reorders this screen's list right away. Turning it off only
            // changes the order setting.
            if (mode == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.setPlayOrder(mode);
            // The service's list is shuffled on its own only when it does not match this screen's
            // list, which was shuffled just above.
            if (mode == PlayOrder.SHUFFLE &&
                    (playlist == null || !servicePlaylist.matches(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Save the setting to shared preferences.
        SharedPreferences prefs = getSharedPreferences("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioActivity",
                MODE_PRIVATE);
        // The same preferences file and key are read by getPlaylistMode. commit writes
        // synchronously, so a read right after sees the new mode.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Show the new mode in a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Update the repeat indicator based on the current repeat mode.
     *
     * @param mode The repeat mode to reflect.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            switch (mode) {
                case OFF:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Set the repeat mode.
     *
     * @param mode A RepeatMode.
     * @param message The string to display in a toast, or null to disable the toast.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        // The mode goes to the service, to this list and to the indicator, and is stored under
        // REPEAT_MODE for getRepeatMode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        updateRepeatIndicator(mode);

        // Save the setting to shared preferences.
        SharedPreferences prefs = getSharedPreferences("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Show the new mode in a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Update and display the play / pause buttons.
     *
     * @param isPlaying Whether the service is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the service is playing this screen's list. In every
        // other case, including playback of another list, the play button shows.
        if ((isPlaying && this.isPlaylistActive())) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }

            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }

            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }

            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }

            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Return whether the given html is different from the last fetched html.
     *
     * @param html The html to test with.
     * @return True if it is not null and differs from the last fetched html.
     */
    private boolean isDifferentFromLastHtml(String html) {
        // A null value never counts as new, and the first non-null value differs from a null
        // lastTrackHtml.
        return html != null && !html.equals(lastTrackHtml);
    }

    /**
     * Play the track at the given index.
     *
     * @param position A list index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // The list cursor moves before the request, so the adapter and the service agree on
            // the current index.
            playlist.setCurrentIndex(position);
        }

        // The row is read through the list adapter, so this needs updateListAdapter to have run.
        AudioItem item = (AudioItem) getListAdapter().getItem(position);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.setPlayerType(0);
            audioService.setUserRequested(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes the next updateSeekBar copy the new track's
            // title.
            trackTitleView = null;
            // Without a connection, the same intent is used to bind, so the service gets bound for
            // this screen; with a connection, the seek bar is refreshed at once.
            if (!serviceConnected) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Show a short toast, reusing a single Toast instance.
     *
     * @param message The short message to show.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text, and later calls only change its text.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Get a localized ringtone type description.
     *
     * @param type One of RingtoneManager.TYPE_RINGTONE,
     * RingtoneManager.TYPE_NOTIFICATION, or RingtoneManager.TYPE_ALARM.
     *
     * @return The localized description for the type.
     * @throws IllegalArgumentException for unsupported types.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        // Only the three RingtoneManager types are accepted; any other value throws.
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /** Set the total time of the currently playing track. */
    private void setTotalTime(String time) {
        // The view is looked up the first time and then reused.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /** Set the time of the currently playing track. */
    final void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Populate the playlist.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.velmezo.kenziemusicstudio.azan.prayer.time.Audio148184.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio148184_PlaylistManager.class);

        // This expander gets no resources, unlike the direct build in onCreate. It produces an
        // empty list that the manager fills from the resource arrays named in the extras.
        PlaylistExpander expander = new PlaylistExpander(this).setId(PLAYLIST_NAME)
                .setUpdateMode(PlaylistUpdateMode.AUTOMATIC).setPlayOrder(getPlaylistMode())
                .setRepeatMode(getRepeatMode()).setSource(this.getClass().getName());

        Playlist expandedPlaylist = expander.build();
        if (expandedPlaylist != null) {
            Audio148184_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

            // Fill in the playlist from resources in the playlist manager service.
            intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio148184_track_files);
            intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio148184_track_titles);
            intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio148184_track_descriptions);
            intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio148184_track_types);
            intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.FILENAME",
                    PLAYLIST_FILENAME);
            // With this flag the manager saves after expanding, which is why the receiver's
            // expanded branch does not call savePlaylist.
            intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);
            startService(intent);

            // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches the
            // playlist receiver.
            showRefreshProgress();
        }
        else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            // Show the existing playlist again.
            updateListAdapter(getListView());
        }
    }

    /** Set the text of the track title view. */
    final void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so the saved state and the
        // receivers still see the latest title.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Retrieve the repeat mode from shared preferences, or set a default.
     *
     * @return A RepeatMode value.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            // The stored string must name a RepeatMode constant. With no stored value the default
            // name gives OFF.
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        // If no mode was retrieved, use the playlist's or the service's repeat mode, and if neither is
        // available, default to RepeatMode.OFF.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getRepeatMode();
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Retrieve the play order from shared preferences, or set a default.
     *
     * @return A PlayOrder value.
     */
    final PlayOrder getPlaylistMode() {
        PlayOrder mode = null;

        SharedPreferences prefs = getSharedPreferences("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            // This works the same way as getRepeatMode, with SEQUENTIAL as the default order.
            mode = PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
        }

        // If no mode was retrieved, use the playlist's or the service's play order, and if neither is
        // available, default to PlayOrder.SEQUENTIAL.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getPlayOrder();
            }
            else if (audioService != null) {
                mode = audioService.getPlayOrder();
            }
            else {
                mode = PlayOrder.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Save the list position and playlist state in the activity preferences.
     */
    private void savePosition() {
        // Example: if row 12 is first on screen and scrolled 30 pixels up, listIndex 12 and
        // listTop -30 are saved, and setSelectionFromTop in updateListAdapter puts it back at the
        // same spot.
        int index = getListView().getFirstVisiblePosition();

        View row = getListView().getChildAt(0);
        int top = (row == null ? 0 : row.getTop());

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }

        editor.putInt("listIndex", index);
        editor.putInt("listTop", top);

        if (playlist != null) {
            // The player state and current track are stored only when a playlist exists.
            editor.putString("playerState", playlist.getPlayerState().name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        editor.commit();
    }

    /**
     * Check whether the playback service is playing the playlist.
     *
     * @return True if the playback service is playing the Audio148184 playlist, false otherwise.
     */
    final boolean isPlaylistActive() {
        // This is false whenever either side is null, so callers can treat false as "not this
        // screen's playback".
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Return whether the device has a phone service.
     *
     * @return True if there's a phone service, or if the telephony manager is not available.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony manager the device is treated as having a phone.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Build a share intent with text describing what is currently playing.
     *
     * @return A share intent.
     */
    private Intent createShareIntent() {
        String nowPlayingLabel = "";
        // A prepared service provides the text: its title wrapped in listening_to, with the track
        // URI after a space when the item shows it. A blank title or the no-track string gives an
        // empty start.
        if (audioService != null && audioService.isPrepared()) {
            nowPlayingLabel = audioService.getTrackTitle();
            if (nowPlayingLabel == null || nowPlayingLabel.length() <= 0 ||
                    nowPlayingLabel.equals(getString(R.string.no_track))) {
                nowPlayingLabel = "";
            }
            else {
                nowPlayingLabel = getString(R.string.listening_to, nowPlayingLabel);
            }

            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.showsUri()) {
                if (nowPlayingLabel.length() > 0) {
                    nowPlayingLabel += " ";
                }
                nowPlayingLabel += item.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
            // Without a prepared service, the local list's current track is described instead.
            nowPlayingLabel = buildTrackLabel(playlist.getCurrentItem());
        }

        if (nowPlayingLabel.length() == 0) {
            // If nothing described a track, the share text names the app through the theme index
            // that onCreate resolved.
            nowPlayingLabel = getString(R.string.listening_to, ActionBarHelper.getAppName(this, activityIndex));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingLabel);

        return intent;
    }

    /**
     * Show the progress indicator in the refresh item.
     */
    private void showRefreshProgress() {
        // When the menu does not exist yet, the request is remembered and onCreateOptionsMenu
        // carries it out.
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Hide the progress indicator in the refresh item.
     */
    final void hideRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        // The pending request is dropped even when no menu exists.
        startProgressWhenReady = false;
    }

    /**
     * Update the SeekBar based on the current progress in the track, if necessary.
     */
    final void updateSeekBar() {
        // The seek bar is looked up on every call, which restores the reference that onStop
        // cleared.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is disabled whenever the service is not playing this screen's list.
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // Set maximum for the SeekBar.
                    int duration = audioService.getDuration();
                    // Max, progress and both time labels use the service's position units, so they
                    // stay consistent.
                    seekBar.setMax(duration);

                    // Set track title.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    // Set progress indicator position.
                    int currentProgress = audioService.getCurrentPosition();
                    // A position of -1 is shown as the start of the track.
                    if (currentProgress != -1) {
                        seekBar.setProgress(currentProgress);
                        setCurrentTime(TimeFormatter.format(currentProgress));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // Set total duration.
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // progressRunnable is posted once, one second later, and only while the
                        // service is playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on every call and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new ProgressChangeListener2(this));
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Ask the playlist manager service to save the playlist.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.velmezo.kenziemusicstudio.azan.prayer.time.Audio148184.PlaylistManager.action.SAVE",
                null, this, Audio148184_PlaylistManager.class);
        intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        // The list is handed to the manager before the service is started, so the SAVE action
        // writes this screen's list.
        Audio148184_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int itemId = item.getItemId();
        // Entries with item id -1 go to the default handling.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        // onCreateContextMenu stores the row position as the item id, and adding listOffset turns
        // it into a playlist index.
        int trackIndex = listOffset + itemId;
        switch (item.getGroupId()) {
            case RINGTONE_MENU_GROUP_ID:
                if (ringtoneEnabled) {
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_MENU_GROUP_ID:
                if (notificationEnabled) {
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_MENU_GROUP_ID:
                if (alarmEnabled) {
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            case SHARE_MENU_GROUP_ID:
                if (shareEnabled) {
                    Intent intent;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            String label = buildTrackLabel(track);
                            // An empty label falls back to the app name, as createShareIntent
                            // does.
                            if (label.length() == 0) {
                                label = getString(R.string.listening_to,
                                        ActionBarHelper.getAppName(this, activityIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, label);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case TRACK_INFO_MENU_GROUP_ID:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        // The track is remembered before the dialog is shown, because
                        // onPrepareDialog reads it to start the fetch.
                        pendingTrackInfoItem = track;
                        showDialog(TRACK_INFO_DIALOG);
                    }
                }
                break;
            case 11:
                // Download the track into the cache and play it afterwards.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    // Live streams and tracks that cannot be cached are ignored without a message.
                    if (track != null && track.isCacheable() && !track.getType().isLiveStream()) {
                        // A bound cache service is called directly, and the break leaves the
                        // switch so no intent is sent. Without a binding, a DOWNLOAD intent starts
                        // the service.
                        if (cacheService != null) {
                            cacheService.download(track.getUri(), false, true);
                            break;
                        }
                        Intent intent = new Intent("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FROM_URI", track.getUri());
                        intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.AUTOPLAY", true);
                        startService(intent);
                    }
                }
                break;
            case 12:
                // Download the track into the cache without playing it.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isCacheable() && !track.getType().isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(track.getUri(), false, false);
                            break;
                        }
                        Intent intent = new Intent("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FROM_URI", track.getUri());
                        intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; without one, the entry does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        cacheService.cancelDownload(track.getUri());
                    }
                }
                break;
            // Both of these groups play the picked track.
            case 14:
                playTrack(trackIndex);
                break;
            case 15:
                playTrack(trackIndex);
                break;
            case 16:
                // Pause applies only when the picked row is the current track of the list the
                // service is playing.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.setPlayerType(0);
                    audioService.setUserRequested(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop follows the same rule as pause.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.setPlayerType(0);
                    audioService.setUserRequested(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed;
                    // For the playing track, playback seeks to 0 and the cached progress is reset.
                    // For any other track, only the cached progress is reset, which needs the
                    // cache service. The rows redraw only if something changed.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.setPlayerType(0);
                        audioService.setUserRequested(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    else {
                        changed = false;
                    }
                    if (changed) {
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete the cached copy of the track.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        // As with downloads, a bound cache service is called directly; otherwise a
                        // DELETE intent goes to the service.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(track.getUri());
                            break;
                        }
                        Intent intent = new Intent("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FROM_URI", track.getUri());
                        startService(intent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Handled groups return true even when a disabled flag made them do nothing.
        return true;
    }

    /**
     * Callback for creating the context menu of a list row.
     *
     * {@inheritDoc}
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        // Only the list view is registered for context menus, so the menu info is the adapter's
        // kind.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        final int trackIndex = info.position + listOffset;
        // With no playlist or an invalid index, no entries are added.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                // The row position becomes the item id of every entry, and onContextItemSelected
                // reads it back.
                menu.add(TRACK_INFO_MENU_GROUP_ID, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is hidden on devices without telephony, matching the check in
            // setRingtoneFromTrack.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(RINGTONE_MENU_GROUP_ID, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_MENU_GROUP_ID, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_MENU_GROUP_ID, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_MENU_GROUP_ID, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.audio_list);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps the id from its own layout file.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsLayout = controlsStub.inflate();
            if (controlsLayout == null) {
                controlsStub.setVisibility(View.GONE);
            }
            else {
                TextView textView = (TextView) controlsLayout.findViewById(R.id.track_title);
                if (textView != null) {
                    try {
                        textView.setTextColor(ColorUtil.parseColor("#bebebe"));
                    }
                    catch (IllegalArgumentException e) {
                        // Keep the default text color.
                    }
                }
            }
        }

        // Associate our handlers with the playback controls.
        if (playButton == null) {
            // The play, pause, prev and next buttons and the two indicator boxes all report to
            // onClick.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton) findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        View view = findViewById(R.id.indicator_shuffle_box);
        if (view != null) {
            view.setOnClickListener(this);
        }

        view = findViewById(R.id.indicator_repeat_box);
        if (view != null) {
            view.setOnClickListener(this);
        }

        // The theme index is resolved only once, and later uses rely on it.
        if (activityIndex == -1) {
            activityIndex = ActionBarHelper.getThemeIndex(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar, false,
                                     titleHelper.getTitle(this, "list"));
            ActionBarHelper.applyTheme(this, actionBar, activityIndex);
        }

        ListView listView = getListView();
        // The list view is registered so that a long press on a row opens the context menu built
        // in onCreateContextMenu.
        registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageUtil.loadImage(backgroundImage, getResources(),
                                     R.drawable.audio148184_background_image);
        }

        View backgroundFrosting = findViewById(R.id.background_frosting);
        if (backgroundFrosting != null) {
            backgroundFrosting.setBackgroundColor(0x7f333333);
        }

        boolean openToGettingTrackInfoDialog = false;
        if (icicle != null) {
            // These restored keys mirror those written in onSaveInstanceState. A pending info item
            // also marks that the info dialog was in progress.
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            lastTrackHtml = icicle.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                openToGettingTrackInfoDialog = true;
            }

            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

            statusText = icicle.getString("StatusText");
            if (statusText != null) {
                // The title is restored from the saved text before any service event arrives.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = icicle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }

        pendingListSync = false;
        // When the manager is idle, an expandable list is loaded in the background and any other
        // list is built directly. When the manager is busy, its result comes by broadcast, so only
        // the flags are set.
        if (!Audio148184_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.needsExpansion(this,
                    R.array.Audio148184_track_types, R.array.Audio148184_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // Load the saved list in the background; force a reload while track info is shown.
                long maxAge = (showingTrackInfo || openToGettingTrackInfoDialog ?
                        0 : DateUtils.DAY_IN_MILLIS);
                // While track info is shown, the maximum age is 0.
                loadPlaylist(maxAge);
            }
            else {
                // The direct build reads all four resource arrays and takes its modes from
                // preferences.
                playlist = new PlaylistExpander(this).setId(PLAYLIST_NAME)
                        .setResources(this, R.array.Audio148184_track_files,
                                R.array.Audio148184_track_titles, R.array.Audio148184_track_descriptions,
                                R.array.Audio148184_track_types).setUpdateMode(PlaylistUpdateMode.AUTOMATIC)
                        .setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode())
                        .setSource(this.getClass().getName()).build();
                // pendingListSync is false at this point, so showing the list starts no playback.
                updateListAdapter(listView);
            }
        }
        else {
            // After a restart the flags came from the saved state, so they are worked out again
            // only on a fresh start.
            if (icicle == null) {
                playlistIsExpandable = Playlist.needsExpansion(this,
                        R.array.Audio148184_track_types, R.array.Audio148184_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            if (Audio148184_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        ThemeHelper.apply(this);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DETAILS_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field because onPrepareDialog fills it each time the
                // dialog is shown.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogClickListener(this))
                        .setOnCancelListener(new DialogCancelListener(this)).create();
            case TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner goes to TaskCancelListener.
                progressDialog.setOnCancelListener(new TaskCancelListener(this));
                return progressDialog;
            case ABOUT_DIALOG:
                return AboutDialogFactory.createAboutDialog(this);
        }
        return super.onCreateDialog(id);
    }

    /** {@inheritDoc} */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean displayLogo = false;

        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share provider gets an intent built from the playback state at the time the menu is
        // created.
        if (shareProviderEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider shareProvider
                        = (ShareActionProvider) item.getActionProvider();
                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    shareProvider.setShareIntent(createShareIntent());
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        ActionBarHelper.addMenuItems(inflater, menu,
                                     displayLogo);

        // The refresh item is kept only for lists that need expansion, and a spinner request that
        // arrived earlier is carried out now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        LifecycleHelper.onDestroy(this);
        super.onDestroy();

        // A running retriever is cancelled so its result is not delivered to a destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        // The background image's drawables are released when the screen is destroyed.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        int trackIndex = listOffset + position;
        // A negative index is ignored, but the default click handling still runs.
        if (trackIndex >= 0) {
            playTrack(trackIndex);
        }

        super.onListItemClick(list, view, position, id);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so updateListAdapter can restore it once the
                // rebuilt list arrives.
                savePosition();
                expandPlaylist();
                result = true;
                break;
            case R.id.share:
                startActivity(createShareIntent());
                result = true;
                break;
            case R.id.shuffle_mode_on:
                // Shuffle entries return false, so ActionBarHelper and the default handling also
                // see them.
                setPlaylistMode(PlayOrder.SHUFFLE, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlayOrder.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                // Without a playlist the repeat entries do nothing and fall through to the helper.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.goto_current_track:
                if (playlist != null) {
                    AudioService service = audioService;
                    // The list jumps to the current track only when the service is playing this
                    // list; otherwise a toast says there is no current track.
                    if (service != null && playlist.matches(service.getPlaylist()) && playlist.getCurrentIndex() != -1) {
                        getListView().setSelection(playlist.getCurrentIndex());
                        result = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
        }

        // Entries not handled here go to ActionBarHelper, then to the default handling.
        return (result ? true : ActionBarHelper.handleMenuItem(this, item) ||
                super.onOptionsItemSelected(item));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        LifecycleHelper.onPause(this);
        super.onPause();
        // The scroll position is saved on every pause, so the next updateListAdapter restores it.
        savePosition();
        retainedInstance = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DETAILS_DIALOG) {
            // The dialog is filled only while showingTrackInfo is set. Each of the five fields
            // hides its heading, line and text when empty.
            if (showingTrackInfo && trackInfoView != null) {
                View layout;

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                layout = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (layout != null) {
                        layout.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (layout != null) {
                        layout.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                layout = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (layout != null) {
                        layout.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (layout != null) {
                        layout.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                layout = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (layout != null) {
                        layout.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (layout != null) {
                        layout.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                layout = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (layout != null) {
                        layout.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (layout != null) {
                        layout.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                layout = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (layout != null) {
                        layout.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll step is posted to the scroll view, so it runs after the
                            // description text set above has been laid out.
                            scrollView.post(new ScrollToRunnable2(this, scrollView));
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (layout != null) {
                        layout.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == TRACK_INFO_DIALOG) {
            // Start the metadata retriever that fits the track.
            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // A live stream is fetched only when its URI differs from lastTrackHtml; otherwise
                // an empty result is posted at once.
                if (item.getType().isLiveStream()) {
                    if (isDifferentFromLastHtml(item.getUri())) {
                        pendingTrackInfoItem = item;
                        TrackLoadCallback callback = new TrackLoadCallback(this, item);
                        HtmlFetchTask retriever = new HtmlFetchTask(callback);
                        trackInfoTask = retriever;

                        // Start the retriever in a background thread.
                        retriever.execute(item.getUri());
                    }
                    else {
                        postTrackInfo(item, FetchResult.empty());
                    }
                }
                else {
                    pendingTrackInfoItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback(this, item);

                    // Local tracks are read from the app's assets, with the playlist folder as a
                    // prefix. For example, folder "audio" and URI "a.mp3" give "audio/a.mp3", and
                    // an empty folder leaves the URI as it is.
                    if (item.isLocal()) {
                        MetadataLoader retriever = new MetadataLoader(callback);
                        trackInfoTask = retriever;
                        try {
                            String trackFilename = item.getUri();
                            String audioFolder = playlist.getFolder();
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                trackFilename = audioFolder + "/" + trackFilename;
                            }
                            retriever.execute(getAssets().openFd(trackFilename));
                        }
                        catch (IOException e) {
                            // A missing asset clears the pending state, and TrackInfoUpdater2 is
                            // still posted for the track.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new TrackInfoUpdater2(this, item));
                            }
                        }
                    }
                    else {
                        // Other tracks get their metadata from StreamMetadataTask, keyed by URI.
                        StreamMetadataTask retriever = new StreamMetadataTask(callback);
                        trackInfoTask = retriever;
                        retriever.execute(item.getUri());
                    }
                }
            }
            else {
                if (mainHandler != null) {
                    // With no pending item there is nothing to fetch, so an error toast is posted.
                    mainHandler.post(new TrackInfoErrorToast2(this));
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                PlayOrder mode = getPlaylistMode();
                // Any order other than SEQUENTIAL checks the shuffle-on entry.
                MenuItem modeItem = subMenu.findItem(
                    mode == PlayOrder.SEQUENTIAL ?
                            R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                int modeItem = 0;
                switch(mode) {
                    case OFF:
                        modeItem = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeItem = R.id.repeat_mode_all;
                        break;
                    default:
                        modeItem = R.id.repeat_mode_off;
                        break;
                }

                MenuItem modeMenuItem = subMenu.findItem(modeItem);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // For an expandable list, an EXPANDED status triggers a new expansion and a SAVED status
        // reloads a copy up to one day old. Other statuses do nothing.
        if (playlistIsExpandable) {
            LifecycleHelper.onRestart();
            PlaylistStatus status = Audio148184_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // The list state is only kept here; onResume applies it once and then drops it.
        listState = state.getParcelable("listState");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        LifecycleHelper.onResume(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        // retainedInstance stays true until the next onPause.
        retainedInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list state is also kept in the field, and every key written here is read back in
        // onCreate or onRestoreInstanceState.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastTrackHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is refreshed only while the dialog is showing; otherwise the
                // last captured value is saved.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStart() {
        super.onStart();
        LifecycleHelper.onStart(this);

        ActionBarHelper.applyTheme(this, getSupportActionBar(), activityIndex);

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // A bind starts only once per start cycle, because serviceBindRequested blocks a second
        // request while one is pending.
        if (!serviceConnected) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                Intent intent = new Intent("com.velmezo.kenziemusicstudio.azan.prayer.time.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.PLAYER_TYPE", 0);
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and
        // clears the field, so every start registers a fresh one.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velmezo.kenziemusicstudio.azan.prayer.time.broadcast.STATE_CHANGED");
            filter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.broadcast.POSITION_CHANGED");
            filter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.broadcast.TRACK_CHANGED");
            filter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio148184$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velmezo.kenziemusicstudio.azan.prayer.time.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio148184$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velmezo.kenziemusicstudio.azan.prayer.time.Audio148184.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.Audio148184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.Audio148184.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.Audio148184.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.Audio148184.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio148184$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The seek bar reflects the service at once, even before any broadcast arrives.
        updateSeekBar();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistIsExpandable) {
            // Don't save the playlist while it is being saved or expanded.
            if (!Audio148184_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The latest cache sync task is cancelled so it does not outlive the visible screen.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding happens whether the connection completed or is still pending, and both flags
        // are then reset for the next onStart.
        if (serviceConnected || serviceBindRequested) {
            // Unbound when connected or when the bind is still waiting for its connection.
            unbindService(audioServiceConnection);
            serviceConnected = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped, so the next updateSeekBar and setTrackTitle look them up
        // again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();

        LifecycleHelper.onStop(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onUserLeaveHint() {
    }

    // Helpers for the receivers, listeners and tasks that live in separate classes.

    static String formatTime(int position) {
        // Thin wrappers like this one let the separate receiver and listener classes reach private
        // members and the formatter.
        return TimeFormatter.format(position);
    }

    static void refreshListAdapter(Audio148184 activity, ListView listView) {
        activity.updateListAdapter(listView);
    }

    /**
     * Fill the track info fields from the track and the fetched stream metadata.
     */
    static void setTrackInfo(Audio148184 activity, AudioItem item, FetchResult result) {
        // Without metadata, the title is the track's own and the stream details are empty.
        if (result != null && result != FetchResult.empty()) {
            String newline = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                // Example: track "Station" with song "Song" gives "Station", two line separators,
                // then "Song".
                activity.trackInfoTitle = item.getTitle() + newline + newline + result.getSongTitle();
            }
            else {
                activity.trackInfoTitle = item.getTitle();
            }
            // A non-zero stream status counts as online. The listener counts and the bitrate
            // follow, one per line.
            activity.trackInfoShoutcast = new StringBuilder()
                    .append(result.getStreamStatus() != 0
                            ? activity.getString(R.string.metadata_status_online)
                            : activity.getString(R.string.metadata_status_offline))
                    .append(newline)
                    .append(activity.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.getCurrentListeners()), Integer.valueOf(result.getUniqueListeners())))
                    .append(newline)
                    .append(activity.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.getPeakListeners())))
                    .append(newline)
                    .append(activity.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.getMaxListeners())))
                    .append(newline)
                    .append(activity.getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.getBitrate())))
                    .toString();
        }
        else {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared, so onPrepareDialog hides them for every
        // fetched result.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getDescription();
    }

    static boolean hasCachedFile(Audio148184 activity, String uri) {
        // This is true only with a bound cache service, a non-empty URI and an existing file at
        // the path the service returns.
        return activity.cacheService != null && uri != null && uri.length() > 0
                && new File(activity.cacheService.getFilePath(uri)).exists();
    }

    static void postTrackInfo(Audio148184 activity, AudioItem item, FetchResult result) {
        activity.postTrackInfo(item, result);
    }

    /**
     * Hand a new playlist to the playback service, keeping the current track if the service plays the
     * same playlist.
     */
    static void syncServicePlaylist(Audio148184 activity, Playlist newPlaylist) {
        if (activity.audioService != null && newPlaylist != null) {
            // When the service has no list, the new one is simply handed over. When the service's
            // list is the same instance as this screen's list, the index logic is skipped.
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.clearCache();
                if (!servicePlaylist.isSameInstance(activity.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        // A service list that does not match the new one belongs to other
                        // playback, so it is left alone.
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept if it still points at the item being played.
                    // Otherwise the item is looked up in the new list, first as an item and then
                    // by URI. Example: the service is at index 3, but the playing item sits at
                    // index 5 in the new list, so the new list's cursor moves to 5.
                    if (trackIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(trackIndex),
                            activity.audioService.getCurrentItem())) {
                        AudioItem currentItem = activity.audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the service's player state, so rows show the real
                // playback state.
                newPlaylist.setPlayerState(activity.audioService.getState());
            }
            activity.audioService.setPlaylist(newPlaylist);
            activity.audioService.setPlayerType(0);
        }
    }

    static void showPlayPauseButtons(Audio148184 activity, boolean isPlaying) {
        activity.updatePlayPauseButtons(isPlaying);
    }

    static boolean isNewHtml(Audio148184 activity, String html) {
        return activity.isDifferentFromLastHtml(html);
    }

    /**
     * These helpers reset a field and return the reset value, so callers can use them inside
     * expressions.
     */
    static int resetTrackInfoScrollY(Audio148184 activity) {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackInfoItem(Audio148184 activity) {
        activity.pendingTrackInfoItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Audio148184 activity) {
        activity.trackInfoTask = null;
        return null;
    }

    /** Stop the loading indicator and show the current playback time. */
    static void stopLoadingIndicator(Audio148184 activity) {
        if (activity.loadingIndicator != null && activity.currentTimeView != null) {
            activity.loadingIndicator.stop();
            activity.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    static void resetSeekBar(Audio148184 activity) {
        if (activity.seekBar == null) {
            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        }
        if (activity.seekBar != null) {
            activity.seekBar.setProgress(0);
        }
        activity.setCurrentTime("0:00");
    }

    static void startLoadingIndicator(Audio148184 activity) {
        if (activity.loadingIndicator != null) {
            activity.loadingIndicator.start();
        }
    }

    static void updateModeIndicators(Audio148184 activity) {
        activity.updateShuffleIndicator(activity.getPlaylistMode());
        activity.updateRepeatIndicator(activity.getRepeatMode());
    }

    static void playFirstTrack(Audio148184 activity) {
        activity.playTrack(0);
    }

    static boolean clearPendingListSync(Audio148184 activity) {
        activity.pendingListSync = false;
        return false;
    }

    static ListView clearPlaylistView(Audio148184 activity) {
        activity.musicPlaylistView = null;
        return null;
    }

    /** The cover URL of the track whose info is shown. */
    String trackInfoUrl;

    /** The key under which this screen hands its playlist to AudioService. */
    static String getPlaylistKey() {
        // The class's full name serves as the key.
        return Audio148184.class.getName();
    }

    static String getLogTag() {
        return "Audio148184";
    }

    void handleCacheServiceDisconnected() {
        cacheService = null;
    }

    /** Brings the rows' cache states in line with the player and the cache. */
    void updatePlaylistCacheStates() {
        // Each call starts a new task and replaces the reference, so onStop cancels only the most
        // recent one.
        cacheSyncTask = new CacheSyncTask2();
        cacheSyncTask.player = this;
        cacheSyncTask.execute();
    }

    /** Plays the track whose info was fetched, unless the player already plays it. */
    void doPlay(String cacheId) {
        // The id is looked up as a URI, and nothing is played if it is not in the list or is
        // already the current track being played.
        int index = (playlist != null) ? playlist.indexOfUri(cacheId) : -1;
        if (index != -1 && !(isPlaylistActive() && playlist.isCurrentIndex(index) && audioService.isPlaying())) {
            playTrack(index);
        }
    }

    private CacheSyncTask2 cacheSyncTask;

    /**
     * Created once, so updateSeekBar always posts the same runnable object.
     */
    Runnable progressRunnable = new ProgressUpdater2(this);

    /**
     * The connection objects are created with the activity and passed to bindService and
     * unbindService.
     */
    private ServiceConnection audioServiceConnection = new PlayerServiceConnection2(this);
    private ServiceConnection cacheServiceConnection = new CacheServiceConnection2(this);
    private ImageView backgroundImage;
    /**
     * The receivers start and stop this indicator, and ButtonBlinkTask2 is the task handed to it.
     */
    LoadingIndicator loadingIndicator = new LoadingIndicator(new ButtonBlinkTask2(this));
    private TextView totalTimeView;
}
