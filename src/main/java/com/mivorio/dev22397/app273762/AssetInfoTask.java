package com.mivorio.dev22397.app273762;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an episode shipped in the app's assets; the descriptor is closed when done.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptors[0].getFileDescriptor(), descriptors[0].getStartOffset(), descriptors[0].getLength());
            return MetadataTask.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            MetadataTask.release(retriever);
            try {
                descriptors[0].close();
            } catch (IOException e) {
                // nothing more to release
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }

    @Override
    protected void onCancelled() {
        listener.onTagCancelled();
    }
}
