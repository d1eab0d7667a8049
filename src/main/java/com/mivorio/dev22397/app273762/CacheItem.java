/*
 * Holds one cache entry as public mutable fields whose defaults mean nothing is known: no path,
 * not downloaded, status NONE and progress -1, which is also what empty returns. Each status
 * carries a string resource id that becomes text only when a Context is given.
 */
package com.mivorio.dev22397.app273762;

import android.content.Context;

/**
 * One entry of the audio cache index. Entries are kept under the episode's URI, which is also
 * fileName, the key a lookup of the index takes.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE(R.string.cache_status_none),
        QUEUED(R.string.cache_status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.cache_status_downloaded),
        READY(R.string.cache_status_ready),
        CANCELLED(R.string.cache_status_cancelled),
        ERROR(R.string.cache_status_error),
        PLAYING(R.string.cache_status_playing),
        PAUSED(R.string.cache_status_paused),
        STOPPED(R.string.cache_status_stopped),
        STREAMING(R.string.cache_status_streaming);

        /**
         * A string resource id, so the text follows the device language at each getLabel call.
         */
        private final int label;

        CacheStatus(int label) {
            this.label = label;
        }

        /**
         * The text the episode screens show for this status.
         */
        public String getLabel(Context context) {
            return context.getString(label);
        }
    }

    /** The episode's URI, the key of this entry in the index. */
    public String fileName = "";
    /** Where the downloaded file is kept; empty until a download is started. */
    public String path = "";
    /** True while the downloaded file is kept. */
    public boolean downloaded;
    /**
     * Starts as NONE so an entry from empty reads as not cached.
     */
    public CacheStatus status = CacheStatus.NONE;
    /** The played position in milliseconds, -1 when there is none. */
    public int progress = -1;

    /**
     * An entry for an episode the index doesn't hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
