package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and storage checks the cache code makes without a Context at hand. The network check
 * uses the application context that AudioCacheService stores here in onCreate.
 */
final class ConnectivityUtils {

    static Context context;

    private ConnectivityUtils() {
    }

    static boolean isConnected() {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /** The cache directory is on external storage, so downloads need it mounted. */
    static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
