package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache store itself, a map from URL to CacheItem. Its methods are synchronized because the
 * screens' sync tasks use it from background threads too. It travels to AudioCacheSaver and back
 * from AudioCacheLoader as a Parcelable, and both the parcel and the saved file hold the same JSON
 * text; the listener is part of neither.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new HashMap<>();
    private CacheListener listener;

    /** Returns the entry of the URL, creating it first if there is none. */
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /**
     * The listener hears only real changes, so setting the same state again sends no broadcast.
     */
    @Override
    public synchronized void setState(String url, CacheState state) {
        CacheItem item = item(url);
        if (item.state != state) {
            item.state = state;
            if (listener != null) {
                listener.onStateChanged(url, state);
            }
        }
    }

    @Override
    public synchronized void setProgress(String url, int progress) {
        item(url).progress = progress;
    }

    @Override
    public synchronized void setProgress(String url, int progress, CacheState state) {
        item(url).progress = progress;
        setState(url, state);
    }

    @Override
    public synchronized boolean isCached(String url) {
        return getItem(url).cached;
    }

    @Override
    public synchronized void setCached(String url, boolean cached) {
        item(url).cached = cached;
    }

    @Override
    public synchronized int getProgress(String url) {
        return getItem(url).progress;
    }

    @Override
    public synchronized CacheState getState(String url) {
        return getItem(url).state;
    }

    @Override
    public synchronized String getFilePath(String url) {
        return getItem(url).filePath;
    }

    @Override
    public synchronized void setFilePath(String url, String filePath) {
        item(url).filePath = filePath;
    }

    @Override
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * FileDownloader writes into this file beside the cache file and renames it when the download
     * is complete.
     */
    @Override
    public synchronized String getTempPath(String url) {
        String filePath = getFilePath(url);
        return filePath.length() > 0 ? filePath + ".tmp" : "";
    }

    /**
     * The app's folder on external storage, which needs no permission from API 19 on. The screens
     * check ConnectivityUtils.isExternalStorageAvailable() before a download.
     */
    @Override
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.velmezo.kenziemusicstudio.azan.prayer.time/cache").getPath();
    }

    /**
     * The same URL always gets the same file, named after its hash and its last path segment, so
     * a download with overwrite replaces the earlier file instead of leaving it behind.
     */
    @Override
    public String generateFilePath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + (name != null ? "_" + name : "")).getPath();
    }

    /**
     * The file a URL was downloaded to, for the services that play or copy it, null when there is
     * none. A download is only renamed into place once complete.
     */
    static String downloadedFile(String url) {
        File file = new File(EMPTY.generateFilePath(url));
        return file.exists() ? file.getPath() : null;
    }

    @Override
    public synchronized boolean contains(String url) {
        return items.containsKey(url);
    }

    /** Each URL maps to the array [state name, cached, progress, file path]. */
    synchronized String toJson() {
        Map<String, JSONArray> json = new HashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONArray().put(item.state.name()).put(item.cached).put(item.progress).put(item.filePath));
        }
        return new JSONObject(json).toString();
    }

    static AudioCacheMap fromJson(String text) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        JSONObject json = new JSONObject(text);
        for (Iterator<String> urls = json.keys(); urls.hasNext();) {
            String url = urls.next();
            JSONArray fields = json.getJSONArray(url);
            CacheItem item = map.item(url);
            item.state = CacheState.valueOf(fields.getString(0));
            item.cached = fields.getBoolean(1);
            item.progress = fields.getInt(2);
            item.filePath = fields.getString(3);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(toJson());
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            try {
                return fromJson(source.readString());
            } catch (JSONException e) {
                // writeToParcel wrote this text, so it always parses
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
