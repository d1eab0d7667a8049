/*
 * doInBackground, off the main thread, points a MediaMetadataRetriever at the first argument,
 * reads the title, artist, album and year, and releases the retriever on every path. onPostExecute
 * or onCancelled then reports to the listener on the main thread.
 */
package com.mivorio.dev22397.app273762;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an episode's audio: a file on the device (its path) or on the web (its URL).
 */
public class MetadataTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    public MetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Web URLs go through the overload that takes request headers, here an empty map;
            // anything else is opened as a local path.
            if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        // The catch is there because release is declared to throw IOException.
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing more to release
        }
    }

    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // Absent tags become "", so a TrackInfo from read never has null fields.
        return value == null ? "" : value;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }

    @Override
    protected void onCancelled() {
        // After a cancel, AsyncTask skips onPostExecute, so this is the listener's only call.
        listener.onTagCancelled();
    }
}
