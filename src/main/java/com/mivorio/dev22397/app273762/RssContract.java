/*
 * Names the URIs that RssProvider matches under one authority: all channels, one channel by id,
 * and items.
 */
package com.mivorio.dev22397.app273762;

import android.net.Uri;

/**
 * The feed store of RssProvider: one row per channel (by its link) and the items of each channel.
 */
public final class RssContract {

    public static final String AUTHORITY = "com.mivorio.dev22397.app273762.rss";

    private RssContract() {
    }

    /** _id, title, link, last_update. Inserting a known link gives back that channel's row. */
    public static final class ChannelsTable {
        /**
         * Append a channel's _id, for example channels/3, to query only that channel.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");

        private ChannelsTable() {
        }
    }

    /**
     * _id, channel_id, title, summary, description, content, link, media_link, pubdate, _data,
     * thumb, last_update. An item is keyed by its link (without one, its title) within its channel.
     */
    public static final class ItemsTable {
        /**
         * Items have no per-row URI in the matcher, so callers select them by channel_id.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/items");

        /** The order of the list and the pager alike, so a list position names the same item. */
        public static final String SORT_ORDER = "_id DESC";

        private ItemsTable() {
        }
    }
}
