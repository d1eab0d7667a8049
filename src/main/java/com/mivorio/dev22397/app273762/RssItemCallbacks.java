/*
 * Two listeners, each handed the list's cursor and the tapped row's position: one opens the item,
 * one shares it.
 */
package com.mivorio.dev22397.app273762;

import android.database.Cursor;

/**
 * What a feed list does with a row: the cursor stands at the row's position.
 */
public interface RssItemCallbacks {

    interface OnItemOpenListener {
        void onItemOpen(Cursor cursor, int position);
    }

    interface OnItemShareListener {
        void onItemShare(Cursor cursor, int position);
    }
}
