/*
 * Reads tags from the first AssetFileDescriptor passed to execute, using MediaMetadataRetriever on
 * a worker thread. It builds a Metadata value and hands it to a MetadataCallback on the UI thread.
 * A null descriptor or any runtime failure yields Metadata.empty() rather than null, and a
 * cancelled loader never delivers a result.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Retrieves metadata for an audio source in the background.
 */
public final class MetadataLoader extends AsyncTask<AssetFileDescriptor, Void, Metadata> implements BackgroundTask {

    /**
     * Not final, because onCancelled sets it to null.
     */
    private MetadataCallback callback;

    public MetadataLoader(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Metadata doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is used; calling execute with no arguments throws
        // ArrayIndexOutOfBoundsException.
        AssetFileDescriptor afd = params[0];

        if (afd != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Offset and length limit the retriever to this asset's slice, since an
                // AssetFileDescriptor can describe part of a larger file.
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

                // Artist falls back to the album artist tag when the artist tag is missing, which
                // is why the artist key is read twice.
                return new MetadataBuilder()
                        .setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                        .setArtist((retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null)
                                ? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                                : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                        .setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                        .setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                        .setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                        .setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                        .build();
            }
            catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            catch (RuntimeException e) {
                // IllegalArgumentException is itself a RuntimeException, so both handlers only
                // log, and control falls through to the empty result.
                e.printStackTrace();
            } finally {
                try { retriever.release(); } catch (java.io.IOException e) { /* release throws since API 29; nothing is left to free */ }
            }
        }

        return Metadata.empty();
    }

    @Override
    protected void onPostExecute(Metadata metadata) {
        // AsyncTask calls onCancelled instead of this method after a cancel, so the null check
        // mainly covers a loader built with a null callback.
        if (!this.isCancelled() && callback != null) {
            callback.onMetadataLoaded(metadata);
        }
    }

    @Override
    protected void onCancelled() {
        callback = null;
    }
}
