package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the map AudioCacheSaver wrote to FILENAME and answers LOADED with FILENAME and the map
 * as AUDIO_CACHE, or ERROR with FILENAME. A file not written yet loads as an empty map, so the
 * first run still ends in LOADED and the service saves under that name from then on.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FILENAME");
        Intent result = new Intent("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCacheLoader.broadcast.LOADED");
        AudioCacheMap map = new AudioCacheMap();
        File file = getFileStreamPath(filename);
        try {
            if (file.exists()) {
                byte[] data = new byte[(int) file.length()];
                DataInputStream in = new DataInputStream(new FileInputStream(file));
                in.readFully(data);
                in.close();
                map = AudioCacheMap.fromJson(new String(data, "UTF-8"));
            }
            result.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.AUDIO_CACHE", map);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result.setAction("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCacheLoader.broadcast.ERROR");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FILENAME", filename);
        sendBroadcast(result);
    }
}
