package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists.<br>
 * An Intent with a specified action is passed to {@link android.content.Context#startService(android.content.Intent)} to perform the required action.<br>
 * It writes the result of the action it was asked to perform to SharedPreferences and broadcasts a status update.
 */
public class Podcast23005_PlaylistManager extends IntentService {

    /**
     * The current playlist.<br>
     * It is static, so it is kept when the service is destroyed and created again, and other classes can get access to it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistFile playlistFile;
    private volatile PlaylistExpander playlistExpander;

    // For status notifications
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Set when a cancel request has been received
    private volatile boolean cancelled;

    /**
     * Returns the current {@link Playlist}.
     *
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        // May be null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
        return currentPlaylist;
    }

    // Checks the age of the file against the maximum age
    // Writes the resulting status
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        final long functionStartTimeMillisecs = System.currentTimeMillis();
        Playlist loadedPlaylist = null;
        // The playlistFile field is replaced here so that a cancel from onStartCommand or
        // onDestroy reaches the file being opened now, not an earlier one.
        if ((this.playlistFile = new PlaylistFile()) != null) {
            try {
                this.playlistFile.load(this, filename);
                // Returns null without writing a status, so it stays LOADING. A cancelled file
                // then becomes CANCELLED_LOADING in onHandleIntent, while a file that
                // failed ends as PLAYLIST_NOT_LOADED carrying LOADING.
                if (this.playlistFile.isCancelled() || this.playlistFile.isFailed()) return loadedPlaylist;
                // The timestamp is subtracted from System.currentTimeMillis(), so it must be in
                // milliseconds since the epoch.
                final long ageMillisecs = (functionStartTimeMillisecs - this.playlistFile.timestamp);
                // A max age of zero or less turns the check off. A negative age, meaning a
                // timestamp later than now, counts as stale. For example, with the one day default
                // and a file saved 25 hours ago, 90000000 > 86400000 gives STALE and nothing is
                // read.
                if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
                    writeStatus(PlaylistStatus.STALE);
                }
                else {
                    loadedPlaylist = this.playlistFile.toPlaylist(this);
                    writeStatus(PlaylistStatus.FRESH);
                }
            }
            catch (final FileNotFoundException e) {
                writeStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e) {
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null for stale, missing, unreadable or cancelled files. The written status tells these
        // cases apart.
        return loadedPlaylist;
    }

    /**
     * Reads the latest status of the {@link Podcast23005_PlaylistManager} from the SharedPreferences of the given
     * {@link android.content.ContextWrapper}.
     *
     * @param contextWrapper this should match the current {@link android.content.Context}, e.g. an {@link android.app.Activity}
     * @return the latest status
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences name and the "STATUS" key must match writeStatus, or readers never see
        // the service's status.
        final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.velmezo.kenziemusicstudio.azan.prayer.time.Podcast23005.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            // The stored string must be a PlaylistStatus name, because valueOf accepts nothing
            // else.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sets the {@link #currentPlaylist} field.
     *
     * @param playlist the new value for the field
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Saves the playlist to the given file, writes the status and broadcasts the result.
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Null or empty input still ends in ERROR_SAVING plus an ERROR broadcast, so callers
        // always get a reply.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            writeStatus(PlaylistStatus.SAVING);
            if ((this.playlistFile = new PlaylistFile(playlist)) != null) {
                try {
                    this.playlistFile.save(this, filename);
                    writeStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction("com.velmezo.kenziemusicstudio.azan.prayer.time.Podcast23005.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
                    // Returns so the error path below runs only when save throws.
                    return;
                }
                catch (final IOException e) {
                    e.printStackTrace();
                }
            }
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // Sets the "status" field to "status" and writes the value to this class's shared preferences under the STATUS key.
    private void writeStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences("com.velmezo.kenziemusicstudio.azan.prayer.time.Podcast23005.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so the status is stored before any broadcast that
                // follows and receivers calling readStatus see it.
                editor.commit();
            }
        }
    }

    // Broadcasts the fact an operation on the playlist specified by the parameters failed or was cancelled.
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.velmezo.kenziemusicstudio.azan.prayer.time.Podcast23005.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status field, so writeStatus must run before every broadcastError call.
        intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Tells whether the current {@link Podcast23005_PlaylistManager} is expanding the playlist or not.
     *
     * @param contextWrapper this should match the current {@link android.content.Context}, e.g. an {@link android.app.Activity}
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Tells whether the current {@link Podcast23005_PlaylistManager} is either loading or expanding the playlist or not.
     *
     * @param contextWrapper this should match the current {@link android.content.Context}, e.g. an {@link android.app.Activity}
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Tells whether the current {@link Podcast23005_PlaylistManager} is either saving or expanding the playlist or not.
     *
     * @param contextWrapper this should match the current {@link android.content.Context}
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    public Podcast23005_PlaylistManager() {
        super("Podcast23005_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cancel loading
        // Do not interrupt saving
        if (status != PlaylistStatus.SAVING) {
            if ((this.playlistFile != null) && (this.playlistFile.isRunning() || this.playlistFile.isPending())) this.playlistFile.state = CancellationState.CANCELLED;
        }

        if ((this.playlistExpander != null) && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) this.playlistExpander.cancel();

        super.onDestroy();
    }

    /**
     * Loads, expands (if necessary) and or saves depending on the action Intent passed to {@link android.content.Context#startService(android.content.Intent)}
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.velmezo.kenziemusicstudio.azan.prayer.time.Podcast23005.PlaylistManager.action.LOAD".equals(action)) {
                writeStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.FILENAME");
                // defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                Playlist loadedPlaylist = null;
                if ((filename == null) || ("".equals(filename))) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel from onStartCommand takes priority over a successful load, so a
                    // cancelled request never replaces the current playlist.
                    if ((cancelled) || ((this.playlistFile != null) && (this.playlistFile.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))) {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.velmezo.kenziemusicstudio.azan.prayer.time.Podcast23005.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending the broadcast so receivers calling
                            // getCurrentPlaylist get the new playlist.
                            Podcast23005_PlaylistManager.currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.velmezo.kenziemusicstudio.azan.prayer.time.Podcast23005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.STATUS", this.status.name());
                        broadcastIntent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if ("com.velmezo.kenziemusicstudio.azan.prayer.time.Podcast23005.PlaylistManager.action.EXPAND".equals(action)) {
                writeStatus(PlaylistStatus.EXPANDING);
                // The static field is read once so a change made during expansion does not mix two
                // playlists.
                final Playlist condensedPlaylist = currentPlaylist;
                if (condensedPlaylist != null) {
                    // Kept for error broadcasts, since the expanded playlist may not exist.
                    String originalPlaylistId = condensedPlaylist.getId();
                    final int filesResId = intent.getIntExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent.getIntExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A null filename keeps the flag, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (("".equals(filename)) ? false : intent
                            .getBooleanExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Playlist expandedPlaylist = null;
                    // Skips the work when a cancel arrived before this intent began. The flag is
                    // never cleared, and onStartCommand stops the service after setting it.
                    if (cancelled) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, condensedPlaylist.getId());
                    }
                    else if (condensedPlaylist != null) {
                        final Resources r = getResources();
                        if (r != null) {
                            this.playlistExpander = new PlaylistExpander(condensedPlaylist.getId(), condensedPlaylist.getTitle());
                            if (this.playlistExpander != null) {
                                final String[] files = r.getStringArray(filesResId);
                                final String[] titles = r.getStringArray(titlesResId);
                                final String[] descriptions = r.getStringArray(descriptionsResId);
                                final String[] types = r.getStringArray(typesResId);
                                // The arrays are passed in the order of the FILES, TITLES,
                                // DESCRIPTIONS and TRACK_TYPES extras.
                                expandedPlaylist = this.playlistExpander.setTracks(condensedPlaylist.getTracks()).setDescription(condensedPlaylist.getDescription()).setLink(condensedPlaylist.getLink()).setImageUrl(condensedPlaylist.getImageUrl()).addTracks(files,	titles, descriptions, types).build();
                            }
                        }
                    }
                    // Checked before the result, so a cancel during expansion is reported even if
                    // expand returned a playlist.
                    if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                    else if (expandedPlaylist != null) {
                        writeStatus(PlaylistStatus.EXPANDED);
                        // Broadcast the fact the playlist has been expanded
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.velmezo.kenziemusicstudio.azan.prayer.time.Podcast23005.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers see the expanded
                            // playlist.
                            Podcast23005_PlaylistManager.currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                            sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // Runs only after the EXPANDED broadcast, so listeners get the
                            // expansion even if saving fails.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else if (!cancelled) { // a cancel before the expand was reported above
                        writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                }
                else {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.velmezo.kenziemusicstudio.azan.prayer.time.Podcast23005.PlaylistManager.action.SAVE".equals(action)) {
                writeStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist is now. If it is null, the result is
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.velmezo.kenziemusicstudio.azan.prayer.time.Podcast23005.PlaylistManager.action.CANCEL".equals(action)) { // Ignore cancellation intents - onStartCommand handles it
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // IntentService queues intents and handles them one at a time, so a CANCEL handled in
        // onHandleIntent would wait for the current job. Handled here on the main thread, it
        // reaches the running job at once.
        if ((intent != null) && ("com.velmezo.kenziemusicstudio.azan.prayer.time.Podcast23005.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.playlistFile != null) this.playlistFile.state = CancellationState.CANCELLED;
            if (this.playlistExpander != null) this.playlistExpander.cancel();
            // Stopping leads to onDestroy, which cancels again by its own rules.
            stopSelf();
        }

        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
