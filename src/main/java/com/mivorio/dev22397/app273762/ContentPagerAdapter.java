/*
 * The pages follow a cursor that swapCursor replaces; getItem moves the cursor to the requested
 * row before calling the subclass's getFragment, so that method reads the row at the cursor's
 * current position.
 */
package com.mivorio.dev22397.app273762;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * One page for each row of a cursor; getFragment builds the page of the row the cursor stands at.
 */
public abstract class ContentPagerAdapter extends FragmentStatePagerAdapter {

    private Cursor cursor;

    public ContentPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
    }

    public abstract Fragment getFragment(Cursor cursor);

    @Override
    public Fragment getItem(int position) {
        cursor.moveToPosition(position);
        return getFragment(cursor);
    }

    @Override
    public int getCount() {
        // With no cursor yet, the pager shows no pages.
        return cursor == null ? 0 : cursor.getCount();
    }

    /** New rows rebuild the pages. */
    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop every page after notifyDataSetChanged, so a swapped
        // cursor never leaves old fragments showing.
        return POSITION_NONE;
    }

    public void swapCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    public Cursor getCursor() {
        return cursor;
    }
}
