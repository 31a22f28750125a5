/*
 * Shows file download progress, cancellation and errors from the file downloader on the episode
 * screen. Each branch acts only when the broadcast's FROM_URI extra is non-empty and equals the
 * episode's current URI. Progress updates both the status text and a download bar that is looked
 * up lazily and stored in the episode's downloadProgress field; the cancel and error branches hide
 * that bar. The episode registers this receiver in onStart and unregisters it in onStop.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast23005_Episode$FileDownloaderReceiver extends BroadcastReceiver
{
    /**
     * The screen that every branch updates; set once in the constructor.
     */
    final Podcast23005_Episode episode;

    public Podcast23005_Episode$FileDownloaderReceiver(Podcast23005_Episode episode)
    {
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if("com.velmezo.kenziemusicstudio.azan.prayer.time.FileDownloader.broadcast.PROGRESS".equals(action))
        {
            String fromUri = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FROM_URI");
            if(fromUri != null &&
                fromUri.length() > 0)
            {
                String currentUri = episode.getCurrentUri();
                if(fromUri.equals(currentUri))
                {
                    // Both extras default to 0. A missing or zero TOTAL_BYTES means the length is
                    // unknown, and the else branch then shows only the bytes read.
                    long bytesRead = intent.getLongExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.PROGRESS_BYTES", 0);
                    long contentLength = intent.getLongExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.TOTAL_BYTES", 0);
                    if(contentLength > 0)
                    {
                        // The formatted text uses downloading_x_of_y_bytesize as its pattern, with
                        // bytes read and total length.
                        episode.setStatusText(TimeFormatter.formatDownloadProgress(
                            context,
                            bytesRead,
                            contentLength,
                            context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Max and progress both take the kilobyte values from
                        // TimeFormatter.toKilobytes, so the bar compares like with like.
                        int progressInKBytes = TimeFormatter.toKilobytes(bytesRead);
                        int lengthInKBytes = TimeFormatter.toKilobytes(contentLength);
                        if(episode.downloadProgress == null)
                        {
                            episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                        }
                        if(episode.downloadProgress != null)
                        {
                            episode.downloadProgress.setMax(lengthInKBytes);
                            episode.downloadProgress.setProgress(progressInKBytes);
                            // Example: 512 of 2048 KB keeps the bar VISIBLE; once a broadcast
                            // reports 2048 of 2048 it becomes GONE, so the bar disappears on the
                            // final progress report.
                            episode.downloadProgress.setVisibility(progressInKBytes < lengthInKBytes ?
                                View.VISIBLE :
                                View.GONE);
                        }
                    }
                    else
                    {
                        episode.setStatusText(TimeFormatter.formatDownloaded(
                            context,
                            bytesRead,
                            context.getString(R.string.downloading_x_bytesize)));
                    }
                    // The menu is refreshed on every progress broadcast so the download and cancel
                    // items follow the cache state.
                    episode.updateMenuItems();
                }
            }
        }
        else if("com.velmezo.kenziemusicstudio.azan.prayer.time.FileDownloader.broadcast.CANCELLED".equals(action))
        {
            String fromUri = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FROM_URI");
            if(fromUri != null &&
                fromUri.length() > 0)
            {
                String currentUri = episode.getCurrentUri();
                if(fromUri.equals(currentUri))
                {
                    // The status is set to CANCELLED before the bar is hidden; the bar is looked
                    // up here when it has not been fetched yet.
                    episode.updateStatus(CacheState.CANCELLED);
                    if(episode.downloadProgress == null)
                    {
                        episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                    }
                    if(episode.downloadProgress != null)
                    {
                        episode.downloadProgress.setVisibility(View.GONE);
                    }
                    episode.updateMenuItems();
                }
            }
        }
        else if("com.velmezo.kenziemusicstudio.azan.prayer.time.FileDownloader.broadcast.ERROR".equals(action))
        {
            String fromUri = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FROM_URI");
            if(fromUri != null &&
                fromUri.length() > 0)
            {
                String currentUri = episode.getCurrentUri();
                if(fromUri.equals(currentUri))
                {
                    String errorMessage = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.ERROR_MESSAGE");
                    // A non-empty error message is shown through the error_message string;
                    // otherwise updateStatus shows the generic ERROR label.
                    if(errorMessage != null &&
                        errorMessage.length() > 0)
                    {
                        episode.setStatusText(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        episode.updateStatus(CacheState.ERROR);
                    }

                    // The bar is hidden on error as on cancel, so a failed download leaves no
                    // partial bar behind.
                    if(episode.downloadProgress == null)
                    {
                        episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                    }
                    if(episode.downloadProgress != null)
                    {
                        episode.downloadProgress.setVisibility(View.GONE);
                    }

                    episode.updateMenuItems();
                }
            }
        }
    }
}
