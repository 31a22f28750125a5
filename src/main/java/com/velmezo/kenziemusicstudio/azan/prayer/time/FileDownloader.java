package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one intent at a time. The body goes to a ".tmp" file beside
 * TO_PATH that is renamed once complete, so an error or a cancel leaves no file behind. It sends
 * DOWNLOADING once the server has answered with an acceptable type, PROGRESS (read for the episode
 * screen) at most twice a second, and then DOWNLOADED, CANCELLED or ERROR.
 */
public class FileDownloader extends IntentService {

    /**
     * URLs whose CANCEL has arrived. onStartCommand adds them on the main thread while the worker
     * is busy with the download, and the worker removes them when it reaches the CANCEL intent.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ("com.velmezo.kenziemusicstudio.azan.prayer.time.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Intent result(String action, String fromUri) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FROM_URI", fromUri);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FROM_URI");
        if ("com.velmezo.kenziemusicstudio.azan.prayer.time.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelled.remove(fromUri);
            return;
        }
        String toPath = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.TO_PATH");
        File file = new File(toPath);
        File temp = new File(toPath + ".tmp");
        String error = null;
        // Without OVERWRITE a file already at TO_PATH is kept as the download.
        if (intent.getBooleanExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.OVERWRITE", false) || !file.exists()) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
                connection.setRequestProperty("Accept", intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.ACCEPT_HEADER"));
                List<String> unacceptable = intent.getStringArrayListExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.UNACCEPTABLE_MIME_TYPES");
                // The type is compared without its parameters, so "text/html; charset=utf-8" is text/html.
                String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = "HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
                } else if (unacceptable.contains(type)) {
                    error = "unacceptable type " + type;
                } else {
                    sendBroadcast(result("com.velmezo.kenziemusicstudio.azan.prayer.time.FileDownloader.broadcast.DOWNLOADING", fromUri)
                            .putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.TO_PATH", toPath));
                    long total = connection.getContentLength();
                    long bytes = 0;
                    long sent = 0;
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(temp);
                    byte[] buffer = new byte[8192];
                    int count;
                    while (!cancelled.contains(fromUri) && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        bytes += count;
                        if (System.currentTimeMillis() - sent >= 500) {
                            sent = System.currentTimeMillis();
                            sendBroadcast(result("com.velmezo.kenziemusicstudio.azan.prayer.time.FileDownloader.broadcast.PROGRESS", fromUri)
                                    .putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.PROGRESS_BYTES", bytes)
                                    .putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.TOTAL_BYTES", total));
                        }
                    }
                    out.close();
                }
                connection.disconnect();
            } catch (IOException e) {
                error = e.toString();
            }
        }

        if (error != null) {
            temp.delete();
            sendBroadcast(result("com.velmezo.kenziemusicstudio.azan.prayer.time.FileDownloader.broadcast.ERROR", fromUri)
                    .putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.ERROR_MESSAGE", error));
        } else if (cancelled.contains(fromUri)) {
            temp.delete();
            sendBroadcast(result("com.velmezo.kenziemusicstudio.azan.prayer.time.FileDownloader.broadcast.CANCELLED", fromUri));
        } else {
            // Without a new download there is no temp file, and the file at TO_PATH stays.
            temp.renameTo(file);
            sendBroadcast(result("com.velmezo.kenziemusicstudio.azan.prayer.time.FileDownloader.broadcast.DOWNLOADED", fromUri)
                    .putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.TO_PATH", toPath)
                    .putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.AUTOPLAY",
                            intent.getBooleanExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.AUTOPLAY", false)));
        }
    }
}
