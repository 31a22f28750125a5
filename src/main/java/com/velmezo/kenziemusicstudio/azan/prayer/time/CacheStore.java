package com.velmezo.kenziemusicstudio.azan.prayer.time;

/**
 * The URL-keyed cache entries: state, cached flag, file path and progress, which is the playback
 * position in ms (-1 when none is kept). Setters create the entry of an unknown URL; getters give
 * NONE, -1, "" or an empty item for one.
 */
interface CacheStore {
    void setListener(CacheListener listener);

    void setState(String url, CacheState state);

    void setProgress(String url, int progress);

    void setProgress(String url, int progress, CacheState state);

    boolean isCached(String url);

    void setCached(String url, boolean cached);

    int getProgress(String url);

    CacheState getState(String url);

    String getFilePath(String url);

    void setFilePath(String url, String filePath);

    CacheItem getItem(String url);

    String getTempPath(String url);

    String getDirectory();

    String generateFilePath(String url);

    boolean contains(String url);
}
