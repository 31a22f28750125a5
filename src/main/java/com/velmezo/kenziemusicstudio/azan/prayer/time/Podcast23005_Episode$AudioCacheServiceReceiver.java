/*
 * Reacts to broadcasts from the audio cache service and shows their effect on the episode screen
 * it was built with. Every branch except LOADED first checks that the broadcast's URI extra is
 * non-empty and equals the episode's getCurrentUri(), so events for other tracks are ignored. It
 * reads and writes the episode's package-visible fields (downloadProgress, audioCacheService,
 * audioService, playlist, handler, trackIndex) directly and calls its update methods. The episode
 * creates and registers it in onStart and unregisters it in onStop, so it only runs while the
 * screen is started.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast23005_Episode$AudioCacheServiceReceiver extends BroadcastReceiver
{
    /**
     * The screen whose views, services and track index every branch reads and updates; set once in
     * the constructor.
     */
    final Podcast23005_Episode episode;

    public Podcast23005_Episode$AudioCacheServiceReceiver(Podcast23005_Episode episode)
    {
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // LOADED carries a file name instead of a URI, and only the cache file named
        // Podcast23005_cache.dat triggers a menu refresh; that is the same name the episode saves
        // in onStop.
        if("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.broadcast.LOADED".equals(action))
        {
            String filename = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FILENAME");
            if(filename != null &&
                filename.equals("Podcast23005_cache.dat"))
            {
                episode.updateMenuItems();
            }
        }
        else if("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.broadcast.DOWNLOADING".equals(action))
        {
            // For DOWNLOADING only the menu items are refreshed; the byte counts and the download
            // bar are handled by the file downloader receiver's PROGRESS branch.
            String fromUri = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FROM_URI");
            if(fromUri != null &&
                fromUri.length() > 0)
            {
                String currentUri = episode.getCurrentUri();
                if(fromUri.equals(currentUri))
                {
                    episode.updateMenuItems();
                }
            }
        }
        else if("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.broadcast.DOWNLOADED".equals(action) ||
            "com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
        {
            // DOWNLOADED and ALREADY_IN_CACHE are handled the same way: hide the download bar,
            // refresh the menu, then either start playback or mark the file as downloaded.
            String fromUri = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FROM_URI");
            if(fromUri != null &&
                fromUri.length() > 0)
            {
                String currentUri = episode.getCurrentUri();
                if(fromUri.equals(currentUri))
                {
                    // The bar is looked up lazily, so a null field is retried here; if the layout
                    // has no such view nothing is hidden and the rest still runs.
                    if(episode.downloadProgress == null)
                    {
                        episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                    }
                    if(episode.downloadProgress != null)
                    {
                        episode.downloadProgress.setVisibility(View.GONE);
                    }
                    episode.updateMenuItems();

                    // AUTOPLAY defaults to false, so a broadcast without the extra only marks the
                    // file as downloaded. The episode's "download and play" menu path sends
                    // AUTOPLAY true when it goes through the service intent.
                    boolean autoplay = intent.getBooleanExtra(
                        "com.velmezo.kenziemusicstudio.azan.prayer.time.extra.AUTOPLAY",
                        false);
                    if(autoplay)
                    {
                        Intent playIntent = new Intent("com.velmezo.kenziemusicstudio.azan.prayer.time.audio.action.PLAY",
                            null,
                            episode.getApplicationContext(),
                            AudioService.class);

                        // The status is set to PLAYING before the service is started, so the
                        // screen does not wait for the service's own state broadcast.
                        episode.updateStatus(CacheState.PLAYING);
                        if(currentUri != null &&
                            episode.audioCacheService != null &&
                            episode.playlist != null)
                        {
                            // -1 stands for "no bound audio service". With a position, the cache
                            // stores it together with the state, so the saved progress follows the
                            // player; otherwise only the state is written.
                            final int currentPosition = episode.audioService != null ?
                                episode.audioService.getCurrentPosition() :
                                -1;
                            if(currentPosition != -1)
                            {
                                episode.audioCacheService.setProgress(currentUri, currentPosition, CacheState.PLAYING);
                            }
                            else
                            {
                                episode.audioCacheService.setState(currentUri, CacheState.PLAYING);
                            }
                        }
                        // Track index and player type 2 match what startPlayback sends; the audio
                        // service receiver applies state broadcasts only when their player type is
                        // 2.
                        playIntent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.TRACK_INDEX", episode.trackIndex);
                        playIntent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.PLAYER_TYPE", 2);
                        // startPlaybackService both starts the service and binds it when the
                        // episode is not yet bound.
                        episode.startPlaybackService(playIntent);
                    }
                    else
                    {
                        // Without autoplay the same cache bookkeeping is done as above, with
                        // DOWNLOADED in place of PLAYING.
                        episode.updateStatus(CacheState.DOWNLOADED);
                        if(currentUri != null &&
                            episode.audioCacheService != null &&
                            episode.playlist != null)
                        {
                            final int currentPosition = episode.audioService != null ?
                                episode.audioService.getCurrentPosition() :
                                -1;
                            if(currentPosition != -1)
                            {
                                episode.audioCacheService.setProgress(currentUri, currentPosition, CacheState.DOWNLOADED);
                            }
                            else
                            {
                                episode.audioCacheService.setState(currentUri, CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            }
        }
        else if("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.broadcast.DELETED".equals(action))
        {
            String fromUri = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FROM_URI");
            if(fromUri != null &&
                fromUri.length() > 0)
            {
                String currentUri = episode.getCurrentUri();
                if(fromUri.equals(currentUri))
                {
                    // The deleted status text is set right away, a DeleteReminder is posted on the
                    // episode's handler after 4500 ms when the handler exists, and a long toast is
                    // shown.
                    episode.setStatusText(context.getString(R.string.status_deleted));
                    if(episode.handler != null)
                    {
                        episode.handler.postDelayed(new DeleteReminder(this), 4500L);
                    }
                    Toast.makeText(
                        episode,
                        context.getString(R.string.downloaded_file_deleted),
                        Toast.LENGTH_LONG).show();
                }
            }
        }
        else if("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.broadcast.CANCELLED".equals(action))
        {
            String fromUri = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FROM_URI");
            if(fromUri != null &&
                fromUri.length() > 0)
            {
                String currentUri = episode.getCurrentUri();
                if(fromUri.equals(currentUri))
                {
                    // Only status and menu change here; the download bar is hidden by the file
                    // downloader receiver's own CANCELLED branch.
                    episode.updateStatus(CacheState.CANCELLED);
                    episode.updateMenuItems();
                }
            }
        }
        else if("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.broadcast.ERROR".equals(action))
        {
            String fromUri = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FROM_URI");
            if(fromUri != null &&
                fromUri.length() > 0)
            {
                String currentUri = episode.getCurrentUri();
                if(fromUri.equals(currentUri))
                {
                    String errorMessage = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.ERROR_MESSAGE");
                    // A non-empty error message is formatted into the error_message string;
                    // without one, updateStatus shows the generic ERROR label.
                    if(errorMessage != null &&
                        errorMessage.length() > 0)
                    {
                        episode.setStatusText(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        episode.updateStatus(CacheState.ERROR);
                    }
                    episode.updateMenuItems();
                }
            }
        }
        else if("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.broadcast.STATUS_CHANGE".equals(action))
        {
            // STATUS_CHANGE names the file with the FILE extra rather than FROM_URI, but the same
            // empty and current-URI checks apply.
            String uri = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FILE");
            if(uri != null &&
                uri.length() > 0)
            {
                String currentUri = episode.getCurrentUri();
                if(uri.equals(currentUri))
                {
                    String stateString = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.STATUS");
                    if(stateString != null)
                    {
                        // valueOf throws IllegalArgumentException for a name that is not a
                        // CacheState constant; a missing STATUS extra is skipped before the call.
                        CacheState state = CacheState.valueOf(stateString);
                        episode.updateStatus(state);
                        episode.updateMenuItems();
                    }
                }
            }
        }
    }
}
