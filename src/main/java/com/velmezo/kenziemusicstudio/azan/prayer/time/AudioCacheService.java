/*
 * Keeps a cache store of downloaded audio files and hands the actual work to three other services:
 * FileDownloader for downloads, AudioCacheSaver for writing the store to a file, and
 * AudioCacheLoader for reading it back. Each job is started with startService, and its result
 * comes back as a broadcast to one of the three receivers registered in onCreate. Those receivers
 * update cacheStore or the loading and saving fields, then send this service's own AudioCache
 * broadcasts. The CacheStore methods pass through to whichever store is current and return fixed
 * defaults once onDestroy has set it to null. Switching cache files saves the loaded file first
 * and loads the new one only after the saver reports back.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {

    private final Handler mainHandler = new Handler();

    /**
     * The current store that every CacheStore method passes through to. The loader receiver
     * replaces it with the store read from disk, and onDestroy sets it to null.
     */
    CacheStore cacheStore = new AudioCacheMap();
    CacheListener listener;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;



    /**
     * Name of the cache file whose contents are in cacheStore. It stays empty until a load
     * finishes, and while it is empty switchCache loads directly without saving first.
     */
    String loadedCacheFile = "";
    /**
     * Name of the file with a load in flight, or empty. It is used to drop a second request for
     * the same file and to match loader broadcasts, so a result for any other name is ignored.
     */
    String loadingFile;
    /**
     * Same role as loadingFile, but for saves. It starts as null and becomes empty in onCreate;
     * equals(null) is false, so the first save is never blocked.
     */
    String savingFile;
    /**
     * File that switchCache wants to load once the save of the current file finishes; empty means
     * no switch is waiting.
     */
    String pendingFile = "";
    boolean loading;
    boolean saving;

    /**
     * Re-broadcasts the downloader's progress event under this service's own action. Every
     * broadcast below also carries the DEFAULT category, so receiving filters need that category
     * to match.
     */
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FROM_URI", fromUri);
        intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FROM_URI", fromUri);
        intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.TO_PATH", toPath);
        intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FROM_URI", fromUri);
        intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra, used when neither the downloader nor the saver or
     * loader supplied a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FILE", "");
        sendBroadcast(intent);
    }
    final void broadcastFileError(String file) {
        Intent intent = new Intent();
        intent.setAction("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FILE", file);
        sendBroadcast(intent);
    }
    /**
     * The same value goes into both FROM_URI and FILE, so listeners keyed on either extra see the
     * failing URL.
     */
    final void broadcastErrorMessage(String file, String errMsg) {
        Intent intent = new Intent();
        intent.setAction("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.ERROR_MESSAGE", errMsg);
        intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FROM_URI", file);
        intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FILE", file);
        sendBroadcast(intent);
    }

    /**
     * The state is sent as its enum name string; a receiver rebuilds it with CacheState.valueOf.
     */
    final void broadcastStatusChange(String file, CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.STATUS", status.name());
        intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FILE", file);
        sendBroadcast(intent);
    }

    final void broadcastSaved(String cacheFile) {
        Intent intent = new Intent();
        intent.setAction("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.broadcast.SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FILENAME", cacheFile);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String cacheFile) {
        Intent intent = new Intent();
        intent.setAction("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FILENAME", cacheFile);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(String cacheFile) {
        Intent intent = new Intent();
        intent.setAction("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FILENAME", cacheFile);
        sendBroadcast(intent);
    }

    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /**
     * On API 33 and above, receivers must declare whether they are exported. RECEIVER_NOT_EXPORTED
     * limits delivery to broadcasts from this app. Older versions have no such flag and use the
     * two-argument call.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Returns true when the file is already on disk or a download was started. It returns false
     * for a null or empty URL, a null store, or no connectivity; in the offline case the entry's
     * state is not changed.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay) {
        if(cacheStore != null && url != null && url.length() > 0) {
            // Already downloaded and still on disk: report it instead of downloading again
            if (!overwrite && cacheStore.isCached(url)) {
                // An entry can be marked cached while its file is missing. Only an existing file
                // short-circuits here; otherwise control falls through and downloads it again.
                // With overwrite true, this check is skipped entirely.
                String localFile = cacheStore.getFilePath(url);
                if (new File(localFile).exists()) {
                    cacheStore.setState(url, CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FROM_URI", url);
                    intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.TO_PATH", localFile);
                    intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                    return true;
                }
            }
            // ConnectivityUtils.context is assigned in onCreate, which runs before any
            // onStartCommand or bind call reaches this method.
            if (ConnectivityUtils.isConnected()) {
                // The state is set to QUEUED before the download service starts, so cancelDownload
                // leaves this entry alone until the downloader reports DOWNLOADING.
                cacheStore.setState(url, CacheState.QUEUED);
                File file = new File(cacheStore.getDirectory());
                // Creates the cache directory on demand; the returned flag is ignored, because
                // mkdirs also returns false when the directory already exists.
                file.mkdirs();

                String fileName = cacheStore.generateFilePath(url);
                // The generated path is stored first and then read back for TO_PATH, so the intent
                // carries whatever path the store actually holds.
                cacheStore.setFilePath(url, fileName);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FROM_URI", url);
                intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.TO_PATH", cacheStore.getFilePath(url));
                intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.OVERWRITE", overwrite);

                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                startService(intent);
                return true;
            }
        }
        return false;
    }

    public final void cancelDownload(String fileUrl) {
        if(cacheStore != null && fileUrl != null && fileUrl.length() > 0) {
            CacheState state = cacheStore.getState(fileUrl);
            // The first test adds nothing, so in effect only an entry in DOWNLOADING gets a cancel
            // request. QUEUED, READY and every other state are left as they are.
            if (state != CacheState.QUEUED && state == CacheState.DOWNLOADING) {
                // Cancels go to FileDownloader as a CANCEL action keyed by FROM_URI. The outcome
                // arrives later as a CANCELLED broadcast to FileDownloaderReceiver.
                Intent intent = new Intent("com.velmezo.kenziemusicstudio.azan.prayer.time.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FROM_URI", fileUrl);
                startService(intent);
            }
        }
    }

    /**
     * Returns true for any URL the store marks cached, even when its path is empty and nothing is
     * deleted. It returns false for uncached, null or empty URLs.
     */
    public final boolean deleteCachedFile(String fileUrl) {
        boolean result = false;
        if(cacheStore != null && fileUrl != null && fileUrl.length() > 0) {
            if(cacheStore.isCached(fileUrl)) {
                result = true;
                String localFile = cacheStore.getFilePath(fileUrl);
                if (localFile != null && localFile.length() > 0) {
                    File file = new File(localFile);
                    // An existing file is deleted off this call through FileDeleteTask, so the
                    // result here does not mean the file is gone yet. DeleteCallback gets the URL
                    // and path for the follow-up.
                    if (file.exists()) {
                        FileDeleteTask task = new FileDeleteTask(new DeleteCallback(AudioCacheService.this, fileUrl, localFile));
                        task.execute(localFile);
                    } else {
                        cacheStore.setCached(fileUrl, false);
                        cacheStore.setState(fileUrl, CacheState.READY);
                    }
                }
            }
        }
        return result;
    }

    /**
     * A second save of the file already being saved is dropped. The cast requires cacheStore to be
     * an AudioCacheMap at runtime; any other CacheStore would throw ClassCastException here.
     */
    final void saveCache(String filename) {
        if(filename != null && filename.length() > 0 && cacheStore != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.AUDIO_CACHE", (AudioCacheMap)cacheStore);
            intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FILENAME", filename);
            saving = true;
            savingFile = filename;
            startService(intent);
        }
    }

    /**
     * A second load of the file already loading is dropped. A direct load of the pending file also
     * clears pendingFile, so the saver receiver won't load it again.
     */
    final void loadCache(String filename) {
        if(filename != null && filename.length() > 0 && cacheStore != null && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FILENAME", filename);
            loading = true;
            loadingFile = filename;
            startService(intent);
            if(filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Example: loadedCacheFile is a.dat and filename is b.dat. pendingFile becomes b.dat and a.dat
     * is saved; when the SAVED, CANCELLED or ERROR broadcast for a.dat arrives, the saver receiver
     * calls loadCache("b.dat"). If a.dat is already being saved, saveCache drops the call, but
     * b.dat still loads when that save reports back.
     */
    public final void switchCache(String filename) {
        if(filename != null && filename.length() > 0) {
            if(loadedCacheFile == null || loadedCacheFile.length() == 0) {
                loadCache(filename);
            } else if(!filename.equals(loadedCacheFile)) {
                pendingFile = filename;
                saveCache(loadedCacheFile);
            } else {
                pendingFile = "";
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string. START and SET_ITEM do nothing beyond starting the
        // service, and unknown actions are ignored.
        String action = intent.getAction();
        if(action.equals("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.action.START")) {

        } else if(action.equals("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FILENAME");
            // A missing or empty FILENAME falls back to the same default cache file name used by
            // LOAD_CACHE below, so save and load meet on one file.
            if(filename == null || filename.length() == 0) {
                filename = "com.velmezo.kenziemusicstudio.azan.prayer.time_cache.dat";
            }
            saveCache(filename);
        } else if(action.equals("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FILENAME");
            if(filename == null || filename.length() == 0) {
                filename = "com.velmezo.kenziemusicstudio.azan.prayer.time_cache.dat";
            }
            loadCache(filename);
        } else if(action.equals("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.action.SET_ITEM")) {

        } else if(action.equals("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.AUTOPLAY", false);
            download(url, overwrite, autoplay);
        } else if(action.equals("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FROM_URI");
            deleteCachedFile(url);
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated unless more start
        // intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        // AudioCacheMap.EMPTY is compared by reference; a store that is null or that shared
        // instance is replaced with a fresh map.
        if(cacheStore == null || cacheStore == AudioCacheMap.EMPTY) {
            cacheStore = new AudioCacheMap();
        }
        // The listener is attached only to this initial store. A store that arrives later from the
        // loader gets its own listener in AudioCacheLoaderReceiver.
        cacheStore.setListener(new ServiceCacheListener(this));
        ConnectivityUtils.context = getApplicationContext();

        //Register broadcast receivers
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velmezo.kenziemusicstudio.azan.prayer.time.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver(this);
            if(downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver(this);
            if(saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // Registration clears the saving and loading markers, so a new service instance
                // never drops a request as a duplicate of a job from before.
                saving = false;
                savingFile = "";
            }
        }

        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if(loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this instance.
        return new ServiceBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before cacheStore is set to null below, because their
        // onReceive methods use service.cacheStore without a null check.
        if(downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile here means the save below can't be dropped as a duplicate, even
            // when a save of the same file was still in flight.
            saving = false;
            savingFile = "";
        }
        if(loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // This final save must come before cacheStore is set to null, because saveCache does
        // nothing without a store and puts the store itself into the intent. If no file was ever
        // loaded, the empty name makes it do nothing.
        saveCache(loadedCacheFile);
        if(cacheStore != null) {
            cacheStore.setListener(null);
        }
        cacheStore = null;
    }

    /**
     * From here on each CacheStore method forwards to cacheStore. When it is null (after
     * onDestroy), setters do nothing and getters return defaults: false, -1, NONE, an empty
     * string, or CacheItem.empty().
     */
    @Override
    public final void setState(String fileUrl, CacheState state) {
        if(cacheStore != null) {
            cacheStore.setState(fileUrl, state);
        }
    }

    @Override
    public final void setProgress(String fileUrl, int progress) {
        if(cacheStore != null) {
            cacheStore.setProgress(fileUrl, progress);
        }
    }

    @Override
    public final void setProgress(String fileUrl, int progress, CacheState state) {
        if(cacheStore != null) {
            cacheStore.setProgress(fileUrl, progress, state);
        }
    }

    @Override
    public final boolean isCached(String fileUrl) {
        return cacheStore != null ? cacheStore.isCached(fileUrl) : false;
    }

    @Override
    public final void setCached(String fileUrl, boolean cached) {
        if(cacheStore != null) {
            cacheStore.setCached(fileUrl, cached);
        }
    }

    @Override
    public final int getProgress(String fileUrl) {
        return cacheStore != null ? cacheStore.getProgress(fileUrl) : -1;
    }

    @Override
    public final CacheState getState(String fileUrl) {
        return cacheStore != null ? cacheStore.getState(fileUrl) : CacheState.NONE;
    }

    @Override
    public final String getFilePath(String fileUrl) {
        return cacheStore != null ? cacheStore.getFilePath(fileUrl) : "";
    }

    @Override
    public final void setFilePath(String fileUrl, String filePath) {
        if(cacheStore != null) {
            cacheStore.setFilePath(fileUrl, filePath);
        }
    }

    @Override
    public final CacheItem getItem(String fileUrl) {
        return cacheStore != null ? cacheStore.getItem(fileUrl) : CacheItem.empty();
    }

    @Override
    public final String getTempPath(String fileUrl) {
        return cacheStore != null ? cacheStore.getTempPath(fileUrl) : "";
    }

    @Override
    public final String getDirectory() {
        return cacheStore != null ? cacheStore.getDirectory() : "";
    }

    @Override
    public final String generateFilePath(String url) {
        return cacheStore != null ? cacheStore.generateFilePath(url) : "";
    }

    @Override
    public final boolean contains(String fileUrl) {
        return cacheStore != null ? cacheStore.contains(fileUrl) : false;
    }

    /**
     * Turns FileDownloader broadcasts into store updates. Events for URLs the current store
     * doesn't contain are ignored, for example those still running when a loaded cache replaced
     * the store.
     */
    public static class FileDownloaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // DOWNLOADING is tested with a separate if; the chain below is tried after it. Each
            // broadcast has one action, so at most one branch matches.
            if("com.velmezo.kenziemusicstudio.azan.prayer.time.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && service.cacheStore.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.TO_PATH");
                    service.cacheStore.setState(fromUri, CacheState.DOWNLOADING);
                    service.broadcastDownloading(fromUri, toPath);
                }
            }

            if("com.velmezo.kenziemusicstudio.azan.prayer.time.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && service.cacheStore.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.TO_PATH");
                    // The entry is marked cached before its state moves to DOWNLOADED, so
                    // listeners told of the new state already see it as cached. AUTOPLAY is passed
                    // on as given.
                    service.cacheStore.setCached(fromUri, true);
                    service.cacheStore.setState(fromUri, CacheState.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.AUTOPLAY", false);
                    service.broadcastDownloaded(fromUri, toPath, autoplay);
                }
            } else if("com.velmezo.kenziemusicstudio.azan.prayer.time.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && service.cacheStore.contains(fromUri)) {
                    // A cancel only updates the state; unlike the other outcomes, no AudioCache
                    // broadcast follows.
                    service.cacheStore.setState(fromUri, CacheState.CANCELLED);
                }
            } else if("com.velmezo.kenziemusicstudio.azan.prayer.time.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && service.cacheStore.contains(fromUri)) {
                    service.cacheStore.setState(fromUri, CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.ERROR_MESSAGE");
                    // The specific error message is used when the downloader sent a non-empty one;
                    // otherwise the generic error, which has no URL, is sent.
                    if(errorMessage != null && errorMessage.length() > 0) {
                        service.broadcastErrorMessage(fromUri, errorMessage);
                    } else {
                        service.broadcastError();
                    }
                }
            }
        }

        public FileDownloaderReceiver(AudioCacheService audiocacheservice) {
            super();
            service = audiocacheservice;
        }
    }

    /**
     * Ends a save started by saveCache. Only a broadcast whose FILENAME equals savingFile counts,
     * so results for other files leave the state unchanged.
     */
    public static class AudioCacheSaverReceiver extends BroadcastReceiver {
         final AudioCacheService service;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheFile = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FILENAME");
                // Each of the three outcomes clears the saving markers and then starts the pending
                // load. A switch therefore goes ahead even when the save of the old file was
                // cancelled or failed.
                if(cacheFile != null && cacheFile.equals(service.savingFile)) {
                    service.broadcastSaved(cacheFile);
                    service.saving = false;
                    service.savingFile = "";

                    if(service.pendingFile != null && service.pendingFile.length() > 0) {
                        service.loadCache(service.pendingFile);
                        // loadCache has already cleared pendingFile when it matched; this line
                        // covers the case where loadCache dropped the call because that file was
                        // already loading.
                        service.pendingFile = "";
                    }
                }
            } else if("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheFile = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FILENAME");
                if(cacheFile != null && cacheFile.equals(service.savingFile)) {
                    service.broadcastCancelled(cacheFile);
                    service.saving = false;
                    service.savingFile = "";

                    if(service.pendingFile != null && service.pendingFile.length() > 0) {
                        service.loadCache(service.pendingFile);
                        service.pendingFile = "";
                    }
                }
            } else if("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheFile = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FILENAME");
                if(cacheFile != null && cacheFile.equals(service.savingFile)) {
                    service.broadcastError();
                    service.saving = false;
                    service.savingFile = "";

                    if(service.pendingFile != null && service.pendingFile.length() > 0) {
                        service.loadCache(service.pendingFile);
                        service.pendingFile = "";
                    }
                }
            }
        }

        public AudioCacheSaverReceiver(AudioCacheService audiocacheservice) {
            super();
            service = audiocacheservice;
        }
    }

    /**
     * Ends a load started by loadCache. Only a broadcast matching loadingFile is applied.
     */
    public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheFile = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FILENAME");
                if(cacheFile != null && cacheFile.equals(service.loadingFile)) {
                    service.loadedCacheFile = cacheFile;
                    // On success the whole store is replaced by the AudioCacheMap in the
                    // broadcast, and loadedCacheFile records its name for the next switchCache or
                    // onDestroy save.
                    service.cacheStore = (AudioCacheMap)intent.getParcelableExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.AUDIO_CACHE");

                    if(cacheFile.equals(service.pendingFile)) {
                        service.pendingFile = "";
                    }

                    // The new store gets a listener built from this receiver, not the
                    // ServiceCacheListener set in onCreate.
                    service.cacheStore.setListener(new LoaderCacheListener(this));
                    service.broadcastLoaded(cacheFile);
                    service.loading = false;
                    service.loadingFile = "";
                }
            } else if("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheFile = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FILENAME");
                if(cacheFile != null && cacheFile.equals(service.loadingFile)) {
                    // A cancelled or failed load clears only the loading markers. cacheStore and
                    // loadedCacheFile keep the previously loaded cache.
                    service.broadcastCancelled(cacheFile);
                    service.loading = false;
                    service.loadingFile = "";
                }
            } else if("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheFile = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FILENAME");
                if(cacheFile != null && cacheFile.equals(service.loadingFile)) {
                    service.broadcastError();
                    service.loading = false;
                    service.loadingFile = "";
                }
            }
        }

        public AudioCacheLoaderReceiver(AudioCacheService audiocacheservice) {
            super();
            service = audiocacheservice;
        }
    }
}
