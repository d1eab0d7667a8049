/*
 * Declares the two per-row lookups, both keyed by the episode URI, plus the callback type through
 * which status changes are reported.
 */
package com.mivorio.dev22397.app273762;

/**
 * What the episode lists read of the audio cache for each row: the played position and the cache
 * status of an episode, both looked up by the episode's URI.
 */
public interface CacheIndex {
    int getProgress(String fromUri);

    CacheItem.CacheStatus getStatus(String fromUri);

    /**
     * Told of each change of an episode's cache status.
     */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
    }
}
