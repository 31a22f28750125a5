package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map as JSON to the app's private file FILENAME and answers SAVED or
 * ERROR with that FILENAME, which AudioCacheSaverReceiver compares with the file it is saving.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.AUDIO_CACHE");
        Intent result = new Intent("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCacheSaver.broadcast.SAVED");
        try {
            FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
            out.write(map.toJson().getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            result.setAction("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCacheSaver.broadcast.ERROR");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FILENAME", filename);
        sendBroadcast(result);
    }
}
