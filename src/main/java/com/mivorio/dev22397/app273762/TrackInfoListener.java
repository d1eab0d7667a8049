/*
 * Only onTrackInfo must be implemented; onTagCancelled has an empty default body, so overriding it
 * is optional.
 */
package com.mivorio.dev22397.app273762;

/**
 * Told the tags an AssetInfoTask or MetadataTask read: null when the file could not be read. A
 * cancelled lookup tells onTagCancelled instead.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);

    default void onTagCancelled() {
    }
}
