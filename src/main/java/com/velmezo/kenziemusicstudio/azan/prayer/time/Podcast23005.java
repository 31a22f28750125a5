/*
 * Shows one podcast's episodes as a list and drives playback, downloads, sharing and sound
 * settings for them. The playlist is built straight from resource arrays or, when those need
 * expansion, loaded or expanded by a playlist manager service whose results come back through
 * receivers registered in onStart. The audio and audio cache services are bound in onStart, and
 * the bindings, receivers and cache task are released in onStop. The playlist field is shared by
 * the adapter, context menu, receivers and service calls, and before a track starts the audio
 * service is given this playlist and player type 2. Track info runs as a progress dialog that
 * starts a background fetch, then a result dialog filled from fields that survive recreation.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Build;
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
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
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
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Podcast23005
    extends SherlockListActivity
    implements View.OnClickListener {

    /**
     * Static, so one helper serves every instance of this screen; here it only supplies the action
     * bar title in onCreate.
     */
    private static TitleHelper titleHelper = new TitleHelper();
    
    /**
     * Set when playback should begin once the playlist and adapter are ready; updateListAdapter
     * acts on it and clears it, and onCreate resets it to false.
     */
    boolean startPlaybackPending;
    /**
     * Added to each list position to turn it into a playlist index, both for taps and for context
     * menu entries.
     */
    private int positionOffset;
    
    /**
     * Last text shown in the track title view; saved and restored across recreation so an error
     * message survives rotation.
     */
    private String statusText;
    
    /**
     * List scroll state taken in onRestoreInstanceState and applied once in onResume, then
     * cleared.
     */
    private Parcelable listState;
    
    private ImageView backgroundImage;

    boolean showingTrackInfo;

    /**
     * True when the resource track list has to be expanded through the playlist manager; it
     * decides whether onRestart reloads and onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its refresh item; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Set when the spinner was requested before the refresh menu item existed; onCreateOptionsMenu
     * shows it then and clears it.
     */
    private boolean refreshPending;
    private MenuItem refreshMenuItem;

    /**
     * Theme index, -1 until onCreate looks it up; also used to find the app name for share text.
     */
    int activityIndex = -1;
    private int rotation = -1;

    /**
     * Default play mode, read again from preferences on each onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * One toast reused for repeat-mode messages, so quick taps replace its text instead of
     * queueing new toasts.
     */
    private Toast toast = null;

    /**
     * Together with bindingInProgress this stops duplicate bindService calls and tells onStop
     * whether an unbind is due.
     */
    boolean audioServiceBound = false;
    private boolean bindingInProgress = false;

    /**
     * Set in onRetainNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;

    /**
     * Per-group switches checked in onContextItemSelected; only share starts enabled, so the
     * ringtone, notification and alarm groups do nothing while these stay false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * When false, onCreateOptionsMenu removes the share item; the context menu share entry depends
     * on shareAllowed instead.
     */
    private boolean shareMenuEnabled = false;

    boolean contextMenuEnabled = false;
    /**
     * Static switch that lets onCreateContextMenu offer the download entries.
     */
    private static boolean downloadMenuEnabled = true;
    
    /**
     * This screen's playlist; null until it is built, loaded or expanded, and replaced by
     * PlaylistManagerReceiver when the manager finishes.
     */
    Playlist playlist;
    /**
     * Created on the main thread, so runnables posted to it update the UI there.
     */
    private final Handler handler = new Handler();

    Runnable pendingRunnable = new PendingActionRunnable(this);

    CacheRefreshTask cacheTask;

    CacheStore cacheStore;

    /**
     * Builds share text of the form title (album, artist, date) URI, wrapped in the listening_to
     * string. Only the parts that are present appear, separated by commas, and the parentheses are
     * left out when none is present; the date is parsed and shown as an abbreviated date. Example:
     * title "Ep 1", no album, artist "A" and a date give "Ep 1 (A, short date) uri". An item
     * without a title falls back to its URI alone, and a null item leaves the description empty
     * inside the string.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        
        if (item != null) {
            description = item.getTitle();
            
            if (description != null && description.length() > 0) {
                String album = item.getAlbum();
                String artist = item.getArtist();
                String date = item.getDate();

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasDate = (date != null && date.length() > 0);

                if (hasAlbum || hasArtist || hasDate) {
                    description = description + " (";
                    if (hasAlbum) {
                        description = description + album;
                        if (hasArtist) {
                            description = description + ", " + artist;
                        }
                        if (hasDate) {
                            description = description + ", " +
                                          DateUtils.formatDateTime(this,
                                              DateParser.parse(date).getTime(),
                                              DateUtils.FORMAT_SHOW_DATE |
                                              DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        description = description + artist;
                        if (hasDate) {
                            description = description + ", " +
                                          DateUtils.formatDateTime(this,
                                              DateParser.parse(date).getTime(),
                                              DateUtils.FORMAT_SHOW_DATE |
                                              DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        description = description + 
                                      DateUtils.formatDateTime(
                                          this,
                                          DateParser.parse(date).getTime(),
                                          DateUtils.FORMAT_SHOW_DATE |
                                          DateUtils.FORMAT_ABBREV_ALL);
                    }
                    description = description + ")";
                }

                if (description.length() > 0) {
                    description = description + " ";
                }
                description = description + item.getUri();
            }
            else {
                // Without a title only the URI describes the item; a null or empty URI leaves the
                // description empty.
                description = item.getUri();
                if (description == null || description.length() <= 0) {
                    description = "";
                }
                else {
                    description = item.getUri();
                }
            }
        }
        
        return getString(R.string.listening_to, description);
    }

    /**
     * Runs checks in order: mounted external storage, a playlist, an item at index, an item that
     * is not a live stream, and for ringtones a device with a phone radio. Each failed check ends
     * with a long toast. When all pass, the item, the playlist folder and the RingtoneManager type
     * go to SetRingtoneService, whose reply reaches SetRingtoneReceiver. An unknown type makes
     * getSoundTypeName throw, but only on the storage and live-stream failure paths that name the
     * type.
     */
    private void setItemAsSound(int index, int type) {
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, 
                          getString(R.string.unable_to_set_no_external_storage,
                              getSoundTypeName(type)),
                          Toast.LENGTH_LONG).show();
            return;
        }
        
        if (playlist == null) {
            Toast.makeText(this,
                          R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        
        AudioItem audioItem = null;
        if (playlist.isValidIndex(index)) {
            audioItem = playlist.getItem(index);
        }

        if (audioItem == null) {
            Toast.makeText(this,
                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        
        if (audioItem.getType().isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
        }
        
        int phoneType = TelephonyManager.PHONE_TYPE_NONE;
        boolean wifiDevice = false;
        TelephonyManager tm;

        // When no telephony service is returned the device is not treated as Wi-Fi only, so a
        // ringtone is still allowed.
        tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            phoneType = tm.getPhoneType();
            // PHONE_TYPE_NONE means the device has no voice radio, so it has no incoming calls to
            // ring for.
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                wifiDevice = true;
            }else {
                wifiDevice = false;
            }
        }
        
        if (wifiDevice && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        
        String folder = playlist.getFolder();
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }
    
    /**
     * Asks the playlist manager to load the saved playlist file, accepting it only if it is no
     * older than maxFileAge milliseconds. onCreate passes one day on a fresh start and 0 when a
     * track-info dialog is being restored; onRestart passes one day. The result comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxFileAge) {
        Intent intent = new Intent(
            "com.velmezo.kenziemusicstudio.azan.prayer.time.Podcast23005.PlaylistManager.action.LOAD", null, this,
            Podcast23005_PlaylistManager.class);
        
        intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.FILENAME",
                        "Podcast23005_playlist.json");
        intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxFileAge);

        startService(intent);
    }

    /**
     * Creates the adapter on first use and afterwards swaps in the current playlist and cache
     * service, then restores the scroll position that savePlaybackState stored. If playback was
     * requested before the playlist was ready, track 0 starts when the service is stopped, or
     * paused on a different playlist; a service playing or paused on this playlist is left alone.
     * The pending flag is cleared only once both the playlist and the service exist.
     */
    void updateListAdapter(ListView listView) {
        if (listView == null) {
            return;
        }
        
        ListAdapter listAdapter = this.getListAdapter();
        if (listAdapter == null) {
            listAdapter = new PodcastListAdapter(this, playlist, audioCacheService);
            this.setListAdapter(listAdapter);
        } else {
            // An adapter already set is taken to be the PodcastListAdapter created in the branch
            // above.
            PodcastListAdapter adapter = (PodcastListAdapter) listAdapter;
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                // A null cache service leaves the adapter's earlier store in place; onStop clears
                // it explicitly.
                if (audioCacheService != null) {
                    adapter.setCacheStore(audioCacheService);
                }
            }
        }

        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults of 0 put the list at the top when nothing was saved.
            int index = prefs.getInt("listIndex", 0);
            int top = prefs.getInt("listTop", 0);
            getListView().setSelectionFromTop(index, top);
        }
    
        if (startPlaybackPending && playlist != null && audioService != null) {
            boolean isAudioServicePlaylist = playlist.matches(audioService.getPlaylist());
            boolean startPlayback;
            
            startPlayback = audioService.isStopped();
            if (!startPlayback) {
                if (audioService.isPaused() && !isAudioServicePlaylist) {
                    startPlayback = true;
                }
            }
    
            if (startPlayback) {
                playTrack(0);
            }
            startPlaybackPending = false;
        }
    }

    // Carries the current track position over to a newly loaded playlist and hands it to the service.
    void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing to hand over before the service is bound or without a new list.
        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist existingPlaylist = audioService.getPlaylist();
        if (existingPlaylist != null) {
            Playlist.clearCache();
            // When the service still holds this screen's own playlist object, only the repeat mode
            // is copied below. Otherwise the new list must describe the same playlist, or the
            // method returns without touching the service.
            if (!existingPlaylist.isSameInstance(playlist)) {
                if (!existingPlaylist.matches(newPlaylist)) {
                    return;
                }
                // The service list's index is reused only if it still points at the item the
                // service is playing; otherwise that item is looked up in the new list, first as
                // an item and then by URI. Example: the service list says 4 but is playing the
                // item found at 6 in the new list, so 6 becomes current.
                int index = existingPlaylist.getCurrentIndex();
                if (index == -1 ||
                    !AudioItem.isSame(existingPlaylist.getItem(index),
                                      audioService.getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        index = newPlaylist.indexOf(item);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(item.getUri());
                        }
                    } else {
                        index = -1;
                    }
                }

                // An index of -1 or out of range leaves the new list's own current index.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }

            // The new list takes the service's repeat mode, which replaces the OFF that the
            // receivers set before calling this.
            newPlaylist.setRepeatMode(audioService.getRepeatMode());
        }

        // Also reached when the service had no playlist at all, so a first load is handed over
        // unchanged.
        audioService.setPlaylist(newPlaylist);
        audioService.setPlayerType(2);
    }
    
    /**
     * Item whose info is being fetched; saved across recreation so the progress dialog can start
     * the fetch again.
     */
    AudioItem trackInfoItem;
    
    /**
     * Running fetch; cancelled in onDestroy and cleared when results are shown.
     */
    TrackInfoTask infoTask;
    
    /**
     * Text shown by the track info dialog, filled by setTrackInfo and saved in
     * onSaveInstanceState.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Scroll offset of the info dialog, saved so the description reopens at the same place.
     */
    int trackInfoScrollY;
    
    private View trackInfoView;

    /**
     * URI that hasNewHtml compares against to decide whether a live stream needs a new fetch;
     * volatile makes a write on one thread visible to reads on others.
     */
    volatile String lastHtml;
    
    /**
     * True for any non-null URI other than lastHtml; a null URI never asks for a fetch.
     */
    boolean hasNewHtml(String uri) {
        return uri == null ? false :
               !uri.equals(lastHtml);
    }
    
    /**
     * Called when a fetch finishes; clears the running task and pending item, then posts the
     * display step to the main thread.
     */
    void showTrackInfo(AudioItem item, FetchResult result) {
        infoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new ShowTrackInfoRunnable(this, item, result));
        }
    }

    /**
     * Fills the dialog fields from the item and, when the fetch returned data, from the stream's
     * now-playing title and listener figures. Example: song title "Live" makes the title the item
     * title, two line separators, then "Live". The status line reads online for any non-zero
     * stream status. Artist, album and year are always cleared here, so the dialog hides those
     * rows.
     */
    void setTrackInfo(AudioItem item, FetchResult result) {
        // A reference comparison: only the object returned by FetchResult.empty() counts as no
        // result.
        if (result != null && result != FetchResult.empty()) {
            String newline = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackTitle = item.getTitle() + newline + newline + result.getSongTitle();
            } else {
                trackTitle = item.getTitle();
            }
            trackShoutcast = new StringBuilder()
                .append(result.getStreamStatus() != 0 ?
                        getString(R.string.metadata_status_online) :
                        getString(R.string.metadata_status_offline))
                .append(newline)
                .append(getString(R.string.metadata_current_listeners,
                        Integer.valueOf(result.getCurrentListeners()),
                        Integer.valueOf(result.getUniqueListeners())))
                .append(newline)
                .append(getString(R.string.metadata_peak_listeners,
                        Integer.valueOf(result.getPeakListeners())))
                .append(newline)
                .append(getString(R.string.metadata_max_listeners,
                        Integer.valueOf(result.getMaxListeners())))
                .append(newline)
                .append(getString(R.string.metadata_bitrate,
                        Integer.valueOf(result.getBitrate())))
                .toString();
        } else {
            trackTitle = item.getTitle();
            trackShoutcast = "";
        }
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.getDescription();
    }

    /**
     * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE in the
     * named preferences file, and shows the optional text in the reused toast. Null or empty text
     * shows nothing, which is what the options menu passes.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        
        SharedPreferences prefs = 
            getSharedPreferences("com.velmezo.kenziemusicstudio.azan.prayer.time.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the value is stored before this method returns.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this,
                                "",
                                Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }
    
    /**
     * Marks trackIndex as current, then starts the service's play action with that index. The item
     * is read from the list adapter, so an adapter must be set and trackIndex must be one of its
     * positions. Progress stored for the item's URI is sent as SEEK_TO so playback resumes there;
     * a negative value leaves it out. Nothing starts while the service is unbound.
     */
    void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = (AudioItem)
            getListAdapter().getItem(trackIndex);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.setPlayerType(2);
            audioService.setUserRequested(true);

            String action = audioService.getPlayAction();
            Intent intent = new Intent(action, null, this, audioService.getClass());
            intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.TRACK_INDEX", trackIndex);

            if (audioCacheService != null) {
                int seekTo = audioCacheService.getProgress(item.getUri());
                if (seekTo >= 0) {
                    intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.SEEK_TO", seekTo);
                }
            }

            startService(intent);

            // Cleared so that setStatusText looks the view up again.
            trackTitleView = null;

            // The play intent also serves as the bind intent; bindingInProgress stops
            // bindAudioService from binding a second time.
            if (!audioServiceBound) {
                bindingInProgress = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private TextView trackTitleView;
    
    /**
     * Keeps the text for instance state and shows it in the track title view, which is looked up
     * lazily; onStop and playTrack clear the cached view.
     */
    void setStatusText(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Looks up the elapsed-time view lazily; AudioServiceReceiver calls this on each position
     * update.
     */
    void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * True only when the cache service is bound, the URI is non-empty, and a file exists at the
     * cache path for it.
     */
    boolean isDownloaded(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 &&
               new File(audioCacheService.getFilePath(uri)).exists();
    }
    
    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Builds a playlist with this screen's fixed id, manual updates, the screen's play order,
     * repeat off and the episode screen as source, publishes it as the manager's current playlist,
     * and asks the manager to fill it from the four resource arrays and save it afterwards. Unlike
     * onCreate, the arrays are not set on the builder; they travel as intent extras. The spinner
     * starts now and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status. If the builder
     * returns null, a toast appears and the list is rebound with the playlist the screen already
     * had.
     */
    final void expandPlaylist() {
        Intent intent = new Intent(
            "com.velmezo.kenziemusicstudio.azan.prayer.time.Podcast23005.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Podcast23005_PlaylistManager.class);

        Playlist playlist = new PlaylistExpander(this).
            setId("Podcast23005/podcast_playlist_613059_341420_23005").
            setUpdateMode(PlaylistUpdateMode.MANUAL).
            setPlayOrder(getPlaylistOrder()).
            setRepeatMode(RepeatMode.OFF).
            setSource("com.velmezo.kenziemusicstudio.azan.prayer.time.Podcast23005_Episode").
            build();
        
        boolean expanded = playlist != null;
        if (expanded) {
            Podcast23005_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.FILES_RES_ID",
                            R.array.Podcast23005_track_files);
            intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.TITLES_RES_ID",
                            R.array.Podcast23005_track_titles);
            intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            R.array.Podcast23005_track_descriptions);
            intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            R.array.Podcast23005_track_types);
            intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.FILENAME",
                            "Podcast23005_playlist.json");
            intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            true);
            startService(intent);
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }
    }

    /**
     * Play order applied whenever this screen builds or reloads its playlist, and read by the
     * shuffle box.
     */
    final PlayOrder getPlaylistOrder() {
        PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        
        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.getPlayOrder();
            }
            else if (audioService != null) {
                playOrder = audioService.getPlayOrder();
            }
            else {
                playOrder = PlayOrder.SEQUENTIAL;
            }
        }
        
        return playOrder;
    }

    /**
     * Stores the first visible row and its pixel offset, which updateListAdapter restores, and the
     * playlist's player state name and current index, in this activity's private preferences.
     * Example: with row 12 at the top scrolled 30 pixels up, listIndex is 12 and listTop is -30.
     */
    private void savePlaybackState() {
        int firstVisibleItem = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        
        // An empty list has no child, so the offset falls back to 0.
        int top = (v == null) ? 0 : v.getTop();

        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisibleItem);
                editor.putInt("listTop", top);

                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when the service is bound and holds a playlist matching this screen's; receivers
     * and the prev and next buttons use it to choose between driving the service and moving the
     * local cursor.
     */
    final boolean isPlayingThisPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Chooses the share text in order: the service's now-playing title and item URI while it is
     * prepared, else the playlist's current item through describeTrack, else the app name. A title
     * equal to the no_track string is left out. Returns a plain-text ACTION_SEND intent.
     */
    private Intent buildShareIntent() {
        String description = "";
        boolean playing = (audioService != null &&
                           audioService.isPrepared());
        if (playing) {
            String nowPlaying = audioService.getTrackTitle();
            if (nowPlaying != null && nowPlaying.length() > 0 &&
                !nowPlaying.equals(getString(R.string.no_track))) {
                description = getString(R.string.listening_to, nowPlaying);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
                if (description.length() > 0) {
                    description = description + " ";
                }
                description = description + item.getUri();
            }
        } else if (playlist == null || playlist.getCurrentIndex() == -1) {
            description = "";
        } else {
            description = describeTrack(playlist.getCurrentItem());
        }

        if (description.length() == 0) {
            description = getString(R.string.listening_to, ActionBarHelper.getAppName(this, activityIndex));
        }

        Intent shareIntent =
            new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
            description);
        return shareIntent;
    }

    /**
     * Swaps the refresh item for a spinner; before the options menu exists it records the request
     * so onCreateOptionsMenu can show it later.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(
                R.layout.actionbar_indeterminate_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Restores the refresh item and drops any pending request; called from onStop as well as after
     * expansion.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshPending = false;
    }

    /**
     * Asks the manager to write the current playlist to the playlist file; the playlist itself
     * travels through the manager's static current playlist, not the intent, and the manager
     * answers with PLAYLIST_SAVED.
     */
    final void savePlaylist() {
        Intent intent = new Intent(
            "com.velmezo.kenziemusicstudio.azan.prayer.time.Podcast23005.PlaylistManager.action.SAVE", null,
            this, Podcast23005_PlaylistManager.class);
        intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.FILENAME",
                        "Podcast23005_playlist.json");
        Podcast23005_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * From Android 13 on, registers with RECEIVER_NOT_EXPORTED so other apps cannot send to these
     * receivers; older releases have no such flag and use the plain call.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Binds AudioService with the START action and player type 2 unless a binding exists or is
     * pending. The flag is set before bindService so a repeat call from onStart or a receiver
     * returns early.
     */
    final void bindAudioService() {
        if (audioServiceBound || bindingInProgress) {
            return;
        }

        bindingInProgress = true;

        final Intent service =
            new Intent("com.velmezo.kenziemusicstudio.azan.prayer.time.audio.action.START", null, this,
                       AudioService.class);
        service.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.PLAYER_TYPE", 2);

        bindService(service, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }
    
    /**
     * Handles the player buttons. Play, pause and stop go to the service only while it is bound.
     * Previous and next go to the service only while it plays this playlist; otherwise they move
     * this playlist's current index and redraw the list. The repeat box cycles off, one track, all
     * tracks, then off again.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        
        int id = view.getId();
        
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands over this screen's playlist first so the service plays this screen's
                // current index; with no playlist the index sent is 0.
                audioService.setPlaylist(playlist);
                audioService.setPlayerType(2);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                           audioService.getClass());
                intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.PLAYER_TYPE", 2);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this,
                             audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                             audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null,
                             this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    // Moves only the local cursor; the service is not told because it is not
                    // playing this list.
                    playlist.moveToPrevious();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null,
                             this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.advance(TrackAdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle_box) {
            boolean shuffleSet = getPlaylistOrder() ==
                                 PlayOrder.SEQUENTIAL;
            PlayOrder which =
                shuffleSet ? PlayOrder.SHUFFLE : PlayOrder.SEQUENTIAL;
            String toastText =
                getString(shuffleSet ? R.string.audio_shuffle_is_on :
                                       R.string.audio_shuffle_is_off);
        } else if (id == R.id.indicator_repeat_box) {
            // Without a playlist the cycle starts from OFF, so the first tap selects repeat one
            // track.
            RepeatMode mode = playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;

            switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                               getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                               getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF,
                                  getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs the action chosen in the menu that onCreateContextMenu built. The group id names the
     * action and the item id holds the list position. Groups 1 to 3 set sounds, 4 shares, 6
     * fetches track info, 11 and 12 download with and without autoplay, 13 cancels, 14 and 15
     * play, 16 to 18 pause, stop and rewind, and 19 deletes the cached file. Any other group goes
     * to the superclass; each listed group returns true even when a guard skipped its action.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        AudioItem audioItem;
        Intent intent;
        
        int id = item.getItemId();
        
        // An id of -1 goes to the superclass before the group is looked at.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        
        // The item id holds the raw list position from onCreateContextMenu; adding positionOffset
        // turns it into a playlist index.
        int index = id + positionOffset;
        
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneAllowed) {
                    setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (notificationAllowed) {
                    setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (alarmAllowed) {
                    setItemAsSound(index, RingtoneManager.TYPE_ALARM);
                }
                break;
            case 4:
                if (shareAllowed) {
                    intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String description = null;
                            description = describeTrack(audioItem);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to,
                                    ActionBarHelper.getAppName(this, activityIndex));
                            }
                            intent = new Intent(
                                android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT,
                                description);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        // Dialog 3 is the progress dialog, and onPrepareDialog starts the fetch
                        // for trackInfoItem.
                        showDialog(3); // getting track info
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null &&
                        audioItem.isCacheable() &&
                        !audioItem.getType().isLiveStream()) {
                            // A bound cache service downloads directly; otherwise a DOWNLOAD
                            // intent is sent. Group 11 passes true both as download's third
                            // argument and as the AUTOPLAY extra, and group 12 passes false in the
                            // same places; with autoplay, the later DOWNLOADED broadcast starts
                            // playback in AudioCacheServiceReceiver.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.getUri(), false, true);
                            } else {
                                intent = new Intent(
                                    "com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FROM_URI",
                                                audioItem.getUri());
                                intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null &&
                        audioItem.isCacheable() &&
                        !audioItem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.getUri(), false, false);
                            } else {
                                intent = new Intent(
                                    "com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FROM_URI",
                                                audioItem.getUri());
                                intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; unlike download and delete there is no
                // intent fallback.
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.getUri());
                    }
                }
                break;
            case 14: { // stream
                    // Stream and play both go through playTrack, which resumes at any stored
                    // progress.
                    playTrack(index);
                }
                break;
            case 15: // play
                playTrack(index);
                break;
            case 16: { // pause
                    if (audioService != null && playlist != null) {
                        boolean shouldPause;
                        // Pause and stop act only when the row is the service's current track in
                        // this playlist; otherwise nothing is sent.
                        shouldPause = playlist.matches(audioService.getPlaylist()) &&
                                      playlist.isCurrentIndex(index);
                        if (shouldPause) {
                            audioService.setPlayerType(2);
                            audioService.setUserRequested(true);
                            startService(new Intent(audioService.getPauseAction(), null, this,
                                         audioService.getClass()));
                        }
                    }
                }
                break;
            case 17: { // stop
                    if (audioService != null && playlist != null) {
                        boolean shouldStop;
                        shouldStop = playlist.matches(audioService.getPlaylist()) &&
                                     playlist.isCurrentIndex(index);
                        if (shouldStop) {
                            audioService.setPlayerType(2);
                            audioService.setUserRequested(true);
                            startService(new Intent(audioService.getStopAction(), null, this,
                                         audioService.getClass()));
                        }
                    }
                }
                break;
            case 18: { // rewind
                    if (audioService != null && playlist != null) {
                        boolean shouldRewind;
                        // Rewind seeks the service to 0 when the row is the playing track; for any
                        // other row it only resets the stored progress, which playTrack would
                        // otherwise send as SEEK_TO. The list redraws only when something was
                        // reset.
                        shouldRewind = playlist.matches(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(index);
                        boolean zapped = false;
                        if (shouldRewind) {
                            audioService.setPlayerType(2);
                            audioService.setUserRequested(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            zapped = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            zapped = true;
                        }
                        
                        if (zapped) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.getUri());
                        }
                        else {
                            intent = new Intent("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                            intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FROM_URI",
                                            audioItem.getUri());
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the action bar, background and list, restores track-info and refresh state, then
     * obtains a playlist. If the manager is idle, an expandable playlist is loaded from its saved
     * file, and any other is built at once from the resource arrays and bound. While the manager
     * is busy, its result arrives later through PlaylistManagerReceiver and only the spinner is
     * restored here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // activityIndex is -1 only before the first theme lookup.
        if (activityIndex == -1) {
            activityIndex = ActionBarHelper.getThemeIndex(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar, false, titleHelper.getTitle(this, "list"));
            ActionBarHelper.applyTheme(this, actionBar, activityIndex);
        }  

        ListView listView = getListView();
        // Registration makes a long press on a row call onCreateContextMenu.
        registerForContextMenu(listView);
        
        boolean restoring = false;

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageUtil.loadImage(backgroundImage, getResources(),
                          R.drawable.podcast23005_background_image);
        }

        View view = findViewById(R.id.background_frosting);
        if (view != null) {
            // translucent dark grey
            view.setBackgroundColor(0x7F333333);
        }

        Bundle state = savedInstanceState;
        
        if (state != null) {
            showingTrackInfo =
                state.getBoolean("ShowingTrackInfo");

            lastHtml =
                state.getString("LastBad7Html");

            trackInfoItem =
                state.getParcelable("GettingTrackInfo");

            // True when a track-info fetch or dialog was in progress before recreation.
            restoring = trackInfoItem != null || showingTrackInfo;

            trackTitle =
                state.getString("TrackInfoTitle");
            trackAlbum =
                state.getString("TrackInfoAlbum");
            trackArtist =
                state.getString("TrackInfoArtist");
            trackYear =
                state.getString("TrackInfoYear");
            trackShoutcast =
                state.getString("TrackInfoShoutcast");
            trackDescription =
                state.getString("TrackInfoDescription");
            trackInfoScrollY =
                state.getInt("TrackInfoScrollY", 0);

            statusText =
                state.getString("StatusText");
            // Shows a saved status or error message again in the title view.
            if (statusText != null) {
                setStatusText(statusText);
            }

            refreshPending =
                state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                state.getBoolean("NeedRefreshAction");
            playlistExpandable =
                state.getBoolean("PlaylistIsExpandable");
        }

        // Reset on each creation; nothing later in onCreate sets it.
        startPlaybackPending = false;

        if (!Podcast23005_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                Playlist.needsExpansion(this, R.array.Podcast23005_track_types,
                                    R.array.Podcast23005_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start accepts a file up to one day old; restoring a track-info dialog
                // passes 0 instead.
                loadPlaylist(!showingTrackInfo && !restoring ?
                                DateUtils.DAY_IN_MILLIS : 0);
            } else {
                playlist = new PlaylistExpander(this).
                    setId("Podcast23005/podcast_playlist_613059_341420_23005").
                    setResources(this, R.array.Podcast23005_track_files,
                            R.array.Podcast23005_track_titles,
                            R.array.Podcast23005_track_descriptions,
                            R.array.Podcast23005_track_types).
                    setUpdateMode(PlaylistUpdateMode.MANUAL).
                    setPlayOrder(getPlaylistOrder()).
                    setRepeatMode(RepeatMode.OFF).
                    setSource("com.velmezo.kenziemusicstudio.azan.prayer.time.Podcast23005_Episode").
                    build();
                updateListAdapter(listView);
            }
        } else {
            // Only a fresh start recomputes expandability while the manager is busy; a restored
            // screen keeps its saved flags.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.needsExpansion(this, R.array.Podcast23005_track_types,
                                        R.array.Podcast23005_track_files);
                needRefreshAction = playlistExpandable;
            }
            
            if (Podcast23005_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout =
            (LinearLayout) findViewById(R.id.contentLayout);
        LifecycleHelper.onCreate(this, contentLayout);
        
        ThemeHelper.apply(this);

        // Records the display rotation at creation time.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Builds the long-press menu for a valid row. Rows that are remote, downloadable and not
     * cached get download, cancel and stream entries, and service-based pause/stop/rewind. Other
     * rows get play/pause/stop based on the playlist's player state, plus delete when cached.
     * Without a cache service only track info and share are offered.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        AdapterView.AdapterContextMenuInfo adapterInfo =
            (AdapterView.AdapterContextMenuInfo) menuInfo;
        
        // Menu items store the raw list position as their id; onContextItemSelected adds
        // positionOffset again.
        int selected = adapterInfo.position + positionOffset;
        
        // A row without a valid playlist index gets no header and no entries.
        if (playlist != null && playlist.isValidIndex(selected)) {
            AudioItem item = playlist.getItem(selected);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, adapterInfo.position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                if (item != null && item.isCacheable() && !item.isLocal() &&
                    !audioCacheService.isCached(item.getUri())) {
                    if (downloadMenuEnabled) {
                        boolean download = false;
                        if (audioCacheService != null) {
                            CacheState state = audioCacheService.getState(item.getUri());
                            // Download entries appear only when the file is not queued,
                            // downloading, downloaded or playing; download-and-play is also hidden
                            // while streaming. Example: a STREAMING item shows Download but not
                            // Download and play.
                            download = (state != CacheState.QUEUED &&
                                        state != CacheState.DOWNLOADING &&
                                        state != CacheState.DOWNLOADED &&
                                        state != CacheState.PLAYING);
                        }
                        if (download) {
                            if (audioCacheService.getState(item.getUri()) != CacheState.STREAMING) {
                                menu.add(11,
                                    adapterInfo.position,
                                    0,
                                    R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12,
                                adapterInfo.position,
                                0,
                                R.string.audio_context_menu_download);
                        }
                    }
                    boolean cancel = false;
                    if (audioCacheService != null) {
                        CacheState state = audioCacheService.getState(item.getUri());
                        // Cancel appears only while the file is actually downloading.
                        cancel = state == CacheState.DOWNLOADING;
                    }
                    if (cancel) {
                        menu.add(13,
                            adapterInfo.position,
                            0,
                            R.string.audio_context_menu_cancel_download);
                    }

                    boolean stream = false;
                    if (audioCacheService != null) {
                        CacheState state = audioCacheService.getState(item.getUri());
                        // Stream is offered only when the item is not streaming, downloading,
                        // downloaded or playing.
                        stream = (state != CacheState.STREAMING &&
                                  state != CacheState.DOWNLOADING &&
                                  state != CacheState.DOWNLOADED &&
                                  state != CacheState.PLAYING);
                    }
                    if (stream) {
                        menu.add(14,
                            adapterInfo.position,
                            0,
                            R.string.audio_context_menu_stream);
                    }

                    // For remote rows, pause, stop and rewind follow the live service state, and
                    // only when the row is the service's current track in this playlist.
                    boolean playPause =
                        audioService != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(selected);

                    if (playPause && audioService.isPlaying()) {
                        menu.add(16,
                            adapterInfo.position,
                            0,
                            R.string.audio_context_menu_pause);
                    }
                    if (playPause && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17,
                            adapterInfo.position,
                            0,
                            R.string.audio_context_menu_stop);
                        // Rewind appears once the service has moved past position 0; for a row
                        // that is not playing it depends on the stored progress instead.
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18,
                                adapterInfo.position,
                                0,
                                R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(item.getUri()) > 0) {
                        menu.add(18,
                            adapterInfo.position,
                            0,
                            R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    boolean playPause =
                        audioService != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(selected);
                    
                    // Cached or local rows use the playlist's player state rather than asking the
                    // service.
                    PlayerState playerState = playlist.getPlayerState();
                    
                    // Play is offered unless this exact row is playing; a row that is only
                    // preparing still offers play.
                    if (!playPause || playerState != PlayerState.Playing ) {
                       menu.add(15,
                           adapterInfo.position,
                           0,
                           R.string.audio_context_menu_play);
                    }
                    if (playPause) {
                        if (playerState == PlayerState.Playing ||
                            playerState == PlayerState.Preparing) {
                            menu.add(16,
                               adapterInfo.position,
                               0,
                               R.string.audio_context_menu_pause);
                        }
                        if (playerState != PlayerState.Stopped) {
                            menu.add(17,
                                adapterInfo.position,
                                0,
                                R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18,
                                adapterInfo.position,
                                0,
                                R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        if (audioCacheService.getProgress(item.getUri()) > 0) {
                            menu.add(18,
                                adapterInfo.position,
                                0,
                                R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete appears only for items with a cached copy.
                    if (item != null && audioCacheService.isCached(item.getUri())) {
                        menu.add(19,
                            adapterInfo.position,
                            0,
                            R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is added for every valid row while shareAllowed is set, even with no cache
            // service bound.
            if (shareAllowed) {
                menu.add(4, adapterInfo.position, 0,
                         R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * Creates each managed dialog once; the framework keeps it and calls onPrepareDialog before
     * each show. The inflated track-info layout is kept in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach its views.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        
        switch(id) {
            case 2: { // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView =
                    inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).
                    setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok,
                        new TrackInfoOkListener(this)).
                    setOnCancelListener(new TrackInfoCancelListener(this)).
                    create();
                }
                break;
            case 0: // about
                dialog = AboutDialogFactory.createAboutDialog(this);
                break;
            case 3: { // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new GettingTrackInfoCancelListener(this));
                }
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        
        return dialog;
    }

    /**
     * Inflates the menu, wires or removes the share provider, and keeps the refresh item only when
     * a refresh action is needed, storing it so the spinner can be attached. A spinner requested
     * before the menu existed is shown here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();

        int resId = R.menu.podcast_list_options_menu;

        inflater.inflate(resId, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem =
                menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareActionProvider =
                    (ShareActionProvider) shareItem.getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    // The share intent is built when the menu is created, so it reflects the track
                    // at that moment; invalidateOptionsMenu after a playlist change rebuilds it.
                    shareActionProvider.setShareIntent(buildShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        ActionBarHelper.addMenuItems(inflater, menu, true);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels any running track-info fetch and drops the references to the service and background
     * image.
     */
    @Override
    protected void onDestroy() {
        LifecycleHelper.onDestroy(this);
        
        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        
        this.audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Opens the episode screen for the tapped row with CLEAR_TOP, so an episode screen already in
     * the task is brought back instead of stacking a second one. The playlist is handed over
     * through the manager's static current playlist, and the start is deferred until
     * LifecycleHelper runs it.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int index = position + positionOffset;
        // A negative index opens nothing.
        if (index >= 0) {
            Intent intent = new Intent(this, Podcast23005_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);

            Podcast23005_PlaylistManager.setCurrentPlaylist(playlist);
            LifecycleHelper.runWhenReady(this, new StartActivityRunnable(this, intent));
        }
        
        super.onListItemClick(l, v, position, id);
    }
    
    /**
     * Handles the options menu; items not handled here go to ActionBarHelper and then the
     * superclass. Repeat items count as handled only while a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                                 audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first because expansion rebinds the list and
                // updateListAdapter restores it from preferences.
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                startActivity(buildShareIntent());
                handled = true;
                break;
            case R.id.shuffle_mode_on: {
                    PlayOrder which = PlayOrder.SHUFFLE;
                }
                break;
            case R.id.shuffle_mode_off: {
                    PlayOrder which = PlayOrder.SEQUENTIAL;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // Opens the episode screen at the current track only when the service plays this
                // playlist and a current index exists; every other case shows a toast.
                if (playlist != null && audioService != null) {
                    boolean mine = playlist.matches(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (!mine || index == -1) {
                        Toast.makeText(this, R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, Podcast23005_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast23005_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            default:
                break;
        }
        
        return handled ? true :
               ActionBarHelper.handleMenuItem(this, item) ? true :
               super.onOptionsItemSelected(item);
    }
    
    /**
     * Saves scroll and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        LifecycleHelper.onPause(this);
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }
    
    /**
     * For dialog 2, fills each info row from the saved fields, hiding the heading, rule and text
     * of any empty field, and restores the description scroll. For dialog 3, starts the fetch:
     * live streams fetch HTML only when the URI differs from lastHtml, bundled items read metadata
     * from the asset, and other items read stream metadata. A missing asset posts an error
     * display, and no pending item posts the no-info display.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) { // track info
            // Nothing is filled until a result has arrived and the layout exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;
                
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackTitle == null || trackTitle.length() <= 0) {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                    else {
                        tv.setText(trackTitle);
                    }
                }
                
                View heading = trackInfoView.findViewById(
                    R.id.artist_heading);
                View line = trackInfoView.findViewById(
                    R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                
                heading = trackInfoView.findViewById(
                    R.id.album_heading);
                line = trackInfoView.findViewById(
                    R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                
                heading = trackInfoView.findViewById(
                    R.id.year_heading);
                line = trackInfoView.findViewById(
                    R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                
                heading = trackInfoView.findViewById(
                    R.id.shoutcast_heading);
                line = trackInfoView.findViewById(
                    R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(
                    R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                
                heading = trackInfoView.findViewById(
                    R.id.description_heading);
                line = trackInfoView.findViewById(
                    R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(
                    R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackDescription);
                        tv.setVisibility(View.VISIBLE);

                        ScrollView scrollView = 
                            (ScrollView) trackInfoView.findViewById(
                                R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved scroll is applied after the text view has been
                            // laid out.
                            scrollView.post(new TrackInfoScrollRunnable(this, scrollView));
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) { // getting track info
            AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.getType().isLiveStream()) {
                    if (hasNewHtml(item.getUri())) {
                        trackInfoItem = item;
                        LiveStreamInfoCallback callback =
                            new LiveStreamInfoCallback(this, item);
                        HtmlFetchTask task = new HtmlFetchTask(callback);
                        infoTask = task;
                        task.execute(new String[] {item.getUri()});
                    }
                    else {
                        // The same URI as the last fetch shows the dialog with an empty result
                        // instead of fetching again.
                        showTrackInfo(item, FetchResult.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackMetadataCallback callback = new TrackMetadataCallback(this, item);
                        
                    if (item.isLocal()) {
                        MetadataLoader task =
                            new MetadataLoader(callback);
    
                        infoTask = task;
    
                        try {
                            String filename = item.getUri();
                            // Bundled files sit under the playlist's asset folder when one is set;
                            // example: folder "audio" and URI "ep1.mp3" open "audio/ep1.mp3".
                            String folder = playlist.getFolder();
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }

                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(filename)});

                        } catch(IOException e) {
                            // On failure the pending state is cleared and the error display is
                            // posted through the handler.
                            e.printStackTrace();
                            
                            infoTask = null;
                            trackInfoItem = null;
                            
                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnable(this, item));
                            }
                        }
                    }
                    else {
                        StreamMetadataTask task =
                            new StreamMetadataTask(callback);
                        infoTask = task;
                        task.execute(new String[] {item.getUri()});
                    }
                }
            } else if (handler != null) {
                handler.post(new NoTrackInfoRunnable(this));
            }
        }
    }
    
    /**
     * Shows the go-to-current-track item only when the service plays this playlist and it has a
     * current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);
        if (currentTrackItem != null ) {
            if (playlist != null && audioService != null) {
                boolean playingThis = playlist.matches(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                boolean enabled = (playingThis && index != -1);
                currentTrackItem.setVisible(enabled);
            }
            else {
                currentTrackItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * For expandable playlists, resumes from the manager's last recorded status: EXPANDED runs the
     * expansion again and SAVED reloads the file with a one-day age limit; any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        
        if (playlistExpandable) {
            LifecycleHelper.onRestart();
            PlaylistStatus status = Podcast23005_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Kept until onResume applies it to the list.
        listState = savedInstanceState.getParcelable("listState");
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        LifecycleHelper.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }
    
    /**
     * Saves the list scroll, the pending track-info item, the dialog text and scroll, and the
     * refresh flags under the keys onCreate reads back. The dialog scroll is read from the live
     * view and written only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listState);
        
        // Written only while a fetch is pending, so a restore starts it again through the progress
        // dialog.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                                      refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction",
                                      needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable",
                                      playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }
    
    /**
     * Binds the audio and cache services and registers the four receivers, each step guarded by a
     * flag or null check so a repeated start does not bind or register twice; onStop undoes each
     * step. Broadcasts therefore reach this screen only between onStart and onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        LifecycleHelper.onStart(this);

        ActionBar actionBar = this.getSupportActionBar();
        ActionBarHelper.applyTheme(this, actionBar, activityIndex);

        playerType = PodcastPreferences.getDefaultPlayMode(this);
        
        bindAudioService();

        // onStop unbinds when either audioCacheBound or audioCacheBinding is set.
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;

            final Intent cacheIntent = new Intent(
                    "com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.action.START",
                    null, this, AudioCacheService.class);
            bindService(cacheIntent,
                audioCacheConnection,
                Context.BIND_AUTO_CREATE);
        }

        if (audioCacheReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.broadcast.DELETED");
            filter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.broadcast.LOADED");
            filter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new Podcast23005$AudioCacheServiceReceiver(this);
            if (audioCacheReceiver != null) {
                registerAppReceiver(audioCacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = 
                new IntentFilter("com.velmezo.kenziemusicstudio.azan.prayer.time.broadcast.STATE_CHANGED");
            filter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.broadcast.POSITION_CHANGED");
            filter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.broadcast.TRACK_CHANGED");
            filter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Podcast23005$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter(
                "com.velmezo.kenziemusicstudio.azan.prayer.time.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Podcast23005$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerAppReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter(
                "com.velmezo.kenziemusicstudio.azan.prayer.time.Podcast23005.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.Podcast23005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.Podcast23005.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.Podcast23005.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.Podcast23005.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new Podcast23005$PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerAppReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds both services, detaches the cache store from the adapter, unregisters
     * all four receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Podcast23005_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        
        if (audioServiceBound || bindingInProgress) {
            // Unbinds even while a binding is only pending, so a connection still on its way is
            // released too.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindingInProgress = false;
        }
        
        PodcastListAdapter adapter = (PodcastListAdapter) getListAdapter();
        if (adapter != null) {
            // The adapter loses its cache store before the cache service is unbound.
            adapter.setCacheStore(null);
        }
        
        if (audioCacheBound || audioCacheBinding) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
        }
        
        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        // AudioServiceReceiver checks seekBar for null before using it.
        seekBar = null;

        hideRefreshProgress();

        LifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * Playback position bar updated by AudioServiceReceiver; null after onStop.
     */
    SeekBar seekBar;
    TextView currentTimeView;
    private Podcast23005$AudioServiceReceiver audioServiceReceiver;

    boolean audioCacheBound;
    private boolean audioCacheBinding;

    private Podcast23005$AudioCacheServiceReceiver audioCacheReceiver;
    private Podcast23005$SetRingtoneReceiver ringtoneReceiver;
    private Podcast23005$PlaylistManagerReceiver playlistReceiver;
    /**
     * Bound cache service; null while unbound, when download and delete fall back to intents and
     * cancel is unavailable.
     */
    AudioCacheService audioCacheService;
    
    /**
     * Each connection is created once per activity and passed to both bindService and
     * unbindService, which need the same instance.
     */
    private ServiceConnection audioCacheConnection =
        new AudioCacheServiceConnection(this);

    private LoadingIndicator progressListener =
        new LoadingIndicator(new LoadingIndicatorListener(this));

    /**
     * Bound audio service; null until it connects and after onDestroy, and playback actions check
     * it for null before use.
     */
    AudioService audioService;
    
    private ServiceConnection audioServiceConnection =
        new PodcastServiceConnection(this);
}
