/*
 * Base for detail screens that page through one channel's items. onCreate reads the extras the
 * list screen sets, builds the pager from the subclass's getPager and createAdapter, then starts
 * loader 1. When its cursor arrives, the adapter is swapped and the pager jumps to the start
 * position. Subclasses choose the menu resource, and this class adds a share item and handles Up
 * and share selections.
 */
package com.mivorio.dev22397.app273762;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public abstract class RSSContentActivity extends MivorioActivity
        implements LoaderManager.LoaderCallbacks, ViewPager.OnPageChangeListener {

    protected abstract int getOptionsMenuRes();
    protected abstract ContentPagerAdapter createAdapter();
    protected abstract ViewPager getPager();

    protected ViewPager viewPager;
    protected ContentPagerAdapter pagerAdapter;

    String feedTitle = "";
    boolean openLinkInApp = false;
    int selectedIndex = -1;

    /**
     * Stays 0 when the intent has no extras; with extras but no CHANNELID it becomes -1.
     */
    private long channelId = 0;
    /**
     * Stays -1 without extras; with extras but no POSITION it becomes 0.
     */
    private int startPosition = -1;
    private boolean suppressAdMob;
    private boolean suppressAds;
    private Intent upIntent;
    private boolean onlyShowFeedItems = false;

    /**
     * Falls back from content to description to summary, treating null and empty alike, and never
     * returns null. Example: empty content, null description and summary S return S; all three
     * missing return "".
     */
    protected static String getItemContent(Cursor cursor) {
        String data =
                cursor.getString(cursor.getColumnIndexOrThrow("content"));

        if (data == null || data.equals(""))
            data =
                    cursor.getString(cursor.getColumnIndexOrThrow("description"));

        if (data == null || data.equals(""))
            data =
                    cursor.getString(cursor.getColumnIndexOrThrow("summary"));

        if (data == null)
            data = "";

        return data;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return feedTitle;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onClick(View view) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            startPosition = bundle.getInt("POSITION", 0);
            channelId = bundle.getLong("CHANNELID", -1);
            feedTitle = bundle.getString("FEED_LIST_ACTIVITY_TITLE");
            openLinkInApp = bundle.getBoolean("OPEN_LINK_IN_APP", false);
            suppressAdMob = bundle.getBoolean("SUPPRESS_ADMOB", false);
            suppressAds = bundle.getBoolean("SUPPRESS_ADS", false);
            upIntent = bundle.getParcelable("UP_INTENT");
            onlyShowFeedItems = bundle.getBoolean("ONLY_SHOW_ITEMS_IN_FEED", false);
        }

        // getString returns null when the title extra is absent, so it is reset to "" for the
        // toolbar and analytics.
        if (feedTitle == null)
            feedTitle = "";

        setToolbarTitle(feedTitle);

        viewPager = getPager();

        // Keeps two pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(2);
        pagerAdapter = createAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);

        // The pager and adapter are set up first so the delivered cursor reaches them.
        getSupportLoaderManager().initLoader(1, null, this);

        if (!suppressAds) {
            findViewById(R.id.contentAdLayout);
            AdManager.loadAds(suppressAdMob);
        }
    }

    /**
     * When onlyShowFeedItems is set and the preferences hold a date under the channel id, only
     * rows whose last_update is at or after it are kept. Example: channel 7 with stored value D
     * gives "channel_id = ? AND last_update >= ?" with args {"7", D}. Without a stored value, all
     * of the channel's rows are selected.
     */
    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {

        String[] projection = {
                "_id",
                "title",
                "summary",
                "description",
                "content",
                "link",
                "media_link",
                "pubdate",
                "_data",
                "thumb"};

        String channelIdString = Long.toString(channelId);
        String selection = "channel_id = ?";
        String[] selectionArgs = {channelIdString};

        String lastRefresh = null;

        if (onlyShowFeedItems) {
            SharedPreferences s = getSharedPreferences("com.mivorio.dev22397.app273762.RssRefreshDates", 0);
            if (s != null)
                lastRefresh = s.getString(channelIdString, null);
            if (lastRefresh != null) {
                selection += " AND last_update >= ?";
                selectionArgs = new String[]{channelIdString, lastRefresh};
            }
        }

        return new android.support.v4.content.CursorLoader(
                this,
                RssContract.ItemsTable.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                RssContract.ItemsTable.SORT_ORDER);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu depends on the current page through getOptionsMenuRes, and the added
        // share item uses R.id.share, which onOptionsItemSelected handles.
        getMenuInflater().inflate(getOptionsMenuRes(), menu);
        MenuItem shareMenuItem = menu.add(
                0,
                R.id.share,
                0,
                R.string.options_menu_share);
        if (shareMenuItem != null) {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        if (!suppressAds) {
            findViewById(R.id.contentAdLayout);
            AdManager.loadAds(suppressAdMob);
        }
    }

    @Override
    public final void onPageScrolled(int i, float v, int pixels) {
    }

    @Override
    public final void onPageSelected(int i) { }

    @Override
    public final void onPageScrollStateChanged(int i) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
        Cursor cursor = (Cursor) data;

        switch(loader.getId()) {
            case 1:
                // Every delivery moves the pager back to startPosition without animation.
                if (pagerAdapter != null)
                    pagerAdapter.swapCursor(cursor);
                if (viewPager != null)
                    viewPager.setCurrentItem(startPosition, false);
                break;
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader loader) {
        pagerAdapter.swapCursor(null);

    }

    /**
     * Up launches upIntent through AdManager.showInterstitial when the list screen passed one,
     * otherwise the superclass handles it. Share builds "title: link" from the current page and
     * starts it directly rather than through a chooser. It returns true even when nothing is sent
     * because the cursor is missing or empty.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == android.R.id.home) {
            if (upIntent != null) {
                AdManager.showInterstitial(this, new ActivityLauncher(this, upIntent));
                return true;
            }
            return super.onOptionsItemSelected(item);
        } else {
            if (itemId != R.id.share) {
                return super.onOptionsItemSelected(item);
            }
        }

        int index = viewPager.getCurrentItem();

        Cursor cursor = pagerAdapter.getCursor();

        // Get selected item link and title
        String title = "";
        String link = "";

        Intent intent = null;

        if (index >= 0 && cursor != null && cursor.getCount() > 0) {

            cursor.moveToPosition(index);

            title = cursor.getString(
                    cursor.getColumnIndexOrThrow("title"));

            link = cursor.getString(
                    cursor.getColumnIndexOrThrow("link"));

            intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");

            if (!title.equals(""))
                title += ": ";

            intent.putExtra(android.content.Intent.EXTRA_TEXT, title + link);
        }

        if (intent != null)
            startActivity(intent);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
