/*
 * Runs playlist jobs one at a time on the IntentService worker thread, chosen by the intent
 * action. LOAD reads a playlist file and keeps it only if it is young enough. EXPAND builds a new
 * playlist from the current one plus tracks named in four string-array resources. SAVE writes the
 * current playlist to a file. Results live in the static currentPlaylist, so a LOAD or
 * setCurrentPlaylist must precede EXPAND or SAVE in the same process. Every step records its
 * PlaylistStatus in a field and in this class's own private shared preferences, and each outcome
 * is announced by a broadcast.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for expanding and loading a track composition and its tracks.
 */
public class Audio148191_PlaylistManager extends IntentService {

    /**
     * Shared by every instance in the process: LOAD and EXPAND replace it on success, EXPAND and
     * SAVE read it as input, and it stays null until one of them or setCurrentPlaylist stores a
     * playlist.
     */
    static private Playlist currentPlaylist;

    /**
     * Last status set by updateStatus; broadcastError and the NOT_LOADED broadcast send its name,
     * and onDestroy checks it to spare a save in progress.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy, which
     * run on the main thread, read them to cancel the job under way.
     */
    private volatile PlaylistFile file;
    private volatile PlaylistExpander expander;

    /**
     * Set only when onStartCommand sees a CANCEL intent; onHandleIntent checks it after a load and
     * before and after an expand.
     */
    private volatile boolean cancelRequested;

    public Audio148191_PlaylistManager() {
        super("Audio148191_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Loads filename into a new PlaylistFile kept in the file field so a CANCEL can reach it, and
     * returns a Playlist only when the load was neither cancelled nor failed and the file is
     * fresh; every other path returns null with the reason left in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        file = new PlaylistFile();
        if (file == null) return playlist;

        try {
            // The clock is read before loading, so the age is measured from the moment the load
            // starts and a slow read does not add to it.
            long now = System.currentTimeMillis();

            file.load(this, filename);
            // A cancelled or failed load throws nothing and sets no status here, so the status
            // stays LOADING and null is returned.
            if (!file.isCancelled() && !file.isFailed()) {
                long age = now - file.timestamp;
                // A maxAgeMillis of zero or less accepts any age; otherwise age must lie in
                // 0..maxAgeMillis. With the one-day default of 86,400,000 ms, a file stamped two
                // hours ago (age 7,200,000) is FRESH, while one stamped 25 hours ago or in the
                // future (negative age) is STALE.
                if ((maxAgeMillis <= 0) || (age >= 0 && age <= maxAgeMillis)) {
                    playlist = file.toPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                } else {
                    updateStatus(PlaylistStatus.STALE); //too old
                }
            }
        } catch (FileNotFoundException fnfe) {
            updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Returns the status last persisted by updateStatus, or UNKNOWN if none was stored yet; a
     * stored string naming no PlaylistStatus constant would make valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.velmezo.kenziemusicstudio.azan.prayer.time.Audio148191.PlaylistManager", MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlistNew) {
        Audio148191_PlaylistManager.currentPlaylist = playlistNew;
    }

    /**
     * Writes playlist to filename and broadcasts PLAYLIST_SAVED with the filename; a null
     * playlist, a null or empty filename, or an IOException instead sets ERROR_SAVING and
     * broadcasts an error that carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean errored = false;

        if ((playlist == null)
                || (filename == null) || ("".equals(filename))) {
            errored = true;
        } else {
            updateStatus(PlaylistStatus.SAVING);

            // Kept in the file field so a CANCEL arriving during the save can mark it, whereas
            // onDestroy leaves it alone while the status is SAVING.
            file = new PlaylistFile(playlist);
            if (file == null) return;

            try {
                file.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction("com.velmezo.kenziemusicstudio.azan.prayer.time.Audio148191.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);

            } catch (IOException ioe) {
                ioe.printStackTrace();
                errored = true;
            }
        }

        if (errored) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the field and writes the same name under STATUS; commit stores it synchronously on the
     * calling thread before the caller goes on to broadcast.
     */
    private void updateStatus(PlaylistStatus statusNew) {
        status = statusNew; //we own status var, so thread-safe

        SharedPreferences prefs = getSharedPreferences("com.velmezo.kenziemusicstudio.azan.prayer.time.Audio148191.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", statusNew.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status name, so callers set the failing status
     * first; the filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.velmezo.kenziemusicstudio.azan.prayer.time.Audio148191.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    /**
     * These helpers read the persisted status, not the field, so any component can ask whether a
     * job is under way without reaching the service; the answer is simply the last value written.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus statusLocal = readStatus(contextWrapper);
        return (statusLocal == PlaylistStatus.LOADING)
                || (statusLocal == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus statusLocal = readStatus(contextWrapper);
        return (statusLocal == PlaylistStatus.SAVING)
                || (statusLocal == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A file still pending or running is marked cancelled unless a save is in progress, while
        // the expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) { //keep file saving going on
            if ((file != null) && (file.isPending() || file.isRunning())) {
                file.state = CancellationState.CANCELLED;
            }
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles each queued intent in turn on the worker thread and branches on its action; an
     * unknown action or CANCEL does nothing here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.velmezo.kenziemusicstudio.azan.prayer.time.Audio148191.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports the job while the file
                // is read.
                updateStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is 24*60*60*1000 = 86,400,000 ms, one day; a caller
                // can pass 0 or less to accept a file of any age.
                long maxAgeMilli = intent.getLongExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.MAX_AGE_MILLISECS", (24 * 60 * 60 * 1000));

                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlistLocal = loadPlaylist(filename, maxAgeMilli);

                    //ignore results if cancel was requested
                    if (cancelRequested || (file != null && file.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // A cancel during the load wins over any result, so even a playlist that
                        // loaded fine is dropped and not stored.
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                      // The STATUS extra carries the reason for a null result: STALE, NOT_FOUND,
                      // ERROR_LOADING, or still LOADING when the file reported a failure without
                      // throwing.
                      if (playlistLocal == null) {
                            Intent intentLocal = new Intent();
                            intentLocal.setAction("com.velmezo.kenziemusicstudio.azan.prayer.time.Audio148191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            intentLocal.addCategory(Intent.CATEGORY_DEFAULT);
                            intentLocal.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.STATUS", status.name());
                            intentLocal.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(intentLocal);
                        } else {
                            if (playlistLocal != null) {
                                Intent intentLocal = new Intent();
                                intentLocal.setAction("com.velmezo.kenziemusicstudio.azan.prayer.time.Audio148191.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                intentLocal.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored as the shared playlist before the broadcast, so a
                                // receiver can fetch it with getCurrentPlaylist.
                                Audio148191_PlaylistManager.currentPlaylist = playlistLocal;
                                intentLocal.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(intentLocal);
                            }
                        }
                    }
                }
            } else if ("com.velmezo.kenziemusicstudio.azan.prayer.time.Audio148191.PlaylistManager.action.EXPAND".equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                // The source is the playlist from an earlier LOAD, EXPAND or setCurrentPlaylist;
                // without one the expand fails at once with no playlist id in the error.
                Playlist playlistSource = Audio148191_PlaylistManager.currentPlaylist;
                if (playlistSource == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = playlistSource.getId();

                    // Each resource id defaults to 0, which names no resource, so callers must
                    // supply all four or getStringArray throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descsResId = intent.getIntExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag set and a filename other than empty; a null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpand = (!"".equals(filename) &&
                            intent.getBooleanExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    Playlist playlistLocal = null;
                    Resources resources;

                    // A CANCEL that arrived before this point skips the build entirely.
                    if (cancelRequested) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistSource.getId());
                    } else if (playlistSource != null && (resources = getResources()) != null) {
                        // Stored in the field before building so a CANCEL during the build can
                        // reach it through expander.cancel.
                        expander = new PlaylistExpander(playlistSource.getId(), playlistSource.getTitle());

                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descsResId);
                            String[] types = resources.getStringArray(typesResId);

                            // The new playlist keeps the source's id, title, description, tracks,
                            // timestamp and source, and the four resource arrays are handed
                            // together to addTracks.
                            playlistLocal = ((expander.setDescription(playlistSource.getDescription())).setTracks(playlistSource.getTracks())).setTimestamp(playlistSource.getTimestamp())
                                    .setSource(playlistSource.getSource()).addTracks(files, titles, descriptions, types)
                                    .build();
                        }
                    }

                    // Checked after the build so a cancel that lands during it drops the result
                    // even when build returned a playlist.
                    boolean cancelled = expander != null && expander.isCancelled();
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlistLocal != null) {
                            updateStatus(PlaylistStatus.EXPANDED);

                            if (playlistLocal != null) {
                                Intent intentLocal = new Intent();
                                intentLocal.setAction("com.velmezo.kenziemusicstudio.azan.prayer.time.Audio148191.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                intentLocal.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaces the shared playlist, so a later EXPAND adds to this
                                // result rather than to the original.
                                Audio148191_PlaylistManager.currentPlaylist = playlistLocal;
                                intentLocal.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.PLAYLIST_ID", playlistLocal.getId());
                                sendBroadcast(intentLocal);
                            }

                            // The save runs after the EXPANDED broadcast and moves the status on
                            // through SAVING to SAVED or ERROR_SAVING.
                            if (saveAfterExpand) {
                                savePlaylist(playlistLocal, filename);
                            }

                        } else if (!cancelRequested) { // a cancel before the expand was reported above
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            } else if ("com.velmezo.kenziemusicstudio.azan.prayer.time.Audio148191.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is stored before the inputs are checked, so even an invalid request shows
                // as saving until savePlaylist sets ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);

                Playlist playlistLocal = Audio148191_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.FILENAME");

                savePlaylist(playlistLocal, filename);

            } else if ("com.velmezo.kenziemusicstudio.azan.prayer.time.Audio148191.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can reach
     * the job the worker is running; the intent still goes to super and is queued, where
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) &&
                "com.velmezo.kenziemusicstudio.azan.prayer.time.Audio148191.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelRequested = true;

            if (file != null) {
                file.state = CancellationState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // After the running jobs are marked, stopSelf asks for the service to be destroyed,
            // which triggers the cancellation pass in onDestroy.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

} //end Audio148191_PlaylistManager class
