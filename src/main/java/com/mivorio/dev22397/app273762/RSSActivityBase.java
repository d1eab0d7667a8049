/*
 * Shows one RSS channel's items in a list and keeps them fresh. On create and on resume, loadFeed
 * inserts a channel row for the feed URL and reads its last_update. Unless that date is under five
 * minutes old, or the refresh was forced from the menu, it registers a response receiver, blanks
 * last_update and starts RssService with the URL and channel id. Broadcasts carrying the same URL
 * drive the refresh indicator, and the final one stamps last_update with the current time. A
 * cursor loader for the channel's items feeds swapCursor, tapping or sharing an item builds
 * intents from the subclass's open mode, and onPause unregisters both receivers and stops the
 * service.
 */
package com.mivorio.dev22397.app273762;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

public abstract class RSSActivityBase
        extends MivorioRecyclerActivity
        implements
        LoaderManager.LoaderCallbacks,
        RssItemCallbacks.OnItemOpenListener, RssItemCallbacks.OnItemShareListener {

    /**
     * Integer constants that onItemOpen switches on; values() returns a clone, so callers cannot
     * change the internal array.
     */
    public static final class OpenMode {

        protected OpenMode() {}

        public static final int DETAIL_BROWSER = 1;
        public static final int DETAIL_IN_APP = 2;
        public static final int SYSTEM_BROWSER = 3;

        private static final int[] MODES = new int[]{DETAIL_BROWSER, DETAIL_IN_APP, SYSTEM_BROWSER};

        public static int[] values() {
            return MODES.clone();
        }
    }

    /**
     * Must return one of the OpenMode constants; any other value matches no case in onItemOpen, so
     * a tap does nothing.
     */
    protected abstract int getOpenMode();

    /**
     * Read once in onCreate into feedUrl; a null or empty value disables loadFeed and the item
     * loader, and makes both receivers ignore every URL-checked broadcast.
     */
    protected abstract String getFeedUrl();
    protected abstract boolean isMediaSupported();
    protected abstract String getActivityType();
    protected abstract String getActivityTitle();
    /**
     * Called from hideRefreshing every time, including from onPause even when no refresh was
     * running.
     */
    protected abstract void onRefreshStopped();
    /**
     * Called only for non-forced refreshes that actually start the service, just before the
     * service is started.
     */
    protected abstract void onFeedStarting();
    protected abstract Class<?> getTargetActivityClass();
    protected abstract Intent getUpIntent();

    /**
     * -1 means unset, and onCreate then fills it from ActivityHelper; onItemOpen uses it to look
     * up the list title passed to the detail screen.
     */
    int displayType = -1;
    /**
     * Remembers a showRefreshing request that arrived before the options menu existed, so
     * onCreateOptionsMenu can replay it.
     */
    private boolean refreshPending;
    private MenuItem refreshMenuItem;

    /**
     * Holds this instance's feed URL. Both receivers ignore broadcasts whose URL differs from it.
     */
    private String feedUrl;
    /**
     * Stays -1 until loadFeed finds the inserted channel row and parses its id. It also stays -1
     * if that query returns nothing. The loader selection, the last_update updates and the detail
     * intent all use it.
     */
    private long channelId = -1;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getActivityTitle();
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected String getActivityTypeForAnalytics() {
        return getActivityType();
    }

    private RSSResponseReceiver responseReceiver;
    private RSSStartReceiver startReceiver;

    public class RSSResponseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String extra = intent.getStringExtra("URL");
            boolean starting = intent.getBooleanExtra("STARTING", false);

            // A starting action turns on the indicator without checking the URL.
            if (intent.getAction().equals("com.mivorio.dev22397.app273762.intent.action.FEED_STARTING")) {
                showRefreshing();
            } else {
                // A missing URL extra is treated like a broadcast for another feed and ignored.
                if (extra == null || !extra.equals(feedUrl))
                    return;

                // STARTING false marks the end of processing. The indicator stops, and the
                // receiver removes itself so loadFeed may start another refresh. last_update is
                // then stamped with the current time, which is the value loadFeed's five-minute
                // check reads next time.
                if (!starting) {

                    hideRefreshing();
                    unregisterResponseReceiver();

                    String now = DateParser.now();

                    // Update last_update date in channels db table
                    ContentResolver cr = getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put("last_update", now);
                    cr.update(RssContract.ChannelsTable.CONTENT_URI,
                            values, "_id=?", new String[]{"" + channelId});
                } else {
                    showRefreshing();
                }
            }
        }
    }

    public class RSSStartReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String extra = intent.getStringExtra("URL");
            if (extra == null || !extra.equals(feedUrl))
                return;
            showRefreshing();
        }
    }

    /**
     * The null check keeps the calls from onCreate and onResume to one registration; onPause
     * clears the field so the next onResume registers a new receiver.
     */
    private void registerStartReceiver() {
        if (startReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app273762.intent.action.FEED_STARTING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new RSSStartReceiver();
            registerReceiver(startReceiver, filter);
        }
    }

    /**
     * Setting the field back to null is what lets loadFeed register a new receiver and start the
     * service again.
     */
    protected final void unregisterResponseReceiver() {
        if (responseReceiver != null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    /**
     * Expands the refresh item's action view as a progress indicator. Before onCreateOptionsMenu
     * has found the item, it only sets refreshPending.
     */
    protected final void showRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else
            refreshPending = true;
    }

    /**
     * Collapses the indicator if the menu exists, then always notifies the subclass and clears any
     * pending request.
     */
    protected final void hideRefreshing() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        onRefreshStopped();
        refreshPending = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cached before loadFeed and the receivers compare against it.
        feedUrl = getFeedUrl();

        if (displayType == -1)
            displayType = ActivityHelper.getActivityId(this);

        registerStartReceiver();
        // onResume calls loadFeed again right after this, and that second call does nothing while
        // the response receiver registered here is still in place.
        loadFeed(false);

        // Started after loadFeed, so channelId already holds the channel row's id when
        // onCreateLoader builds its selection.
        if (feedUrl != null && !feedUrl.equals(""))
            getSupportLoaderManager().initLoader(1, null, this);

        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    /**
     * Selects the columns the list and detail screens read, for rows of the current channel only,
     * in the contract's sort order. Loader id 1 is the only one started.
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

        String selection = "channel_id = ?";
        String[] selectionArgs = {Long.toString(channelId)};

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
        // The refresh item only becomes reachable here, so a showRefreshing from an early
        // broadcast is applied now.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (refreshPending)
            showRefreshing();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Does nothing while a response receiver exists, meaning a refresh is already running, or when
     * there is no feed URL. forceRefresh skips the five-minute check and onFeedStarting.
     */
    public final void loadFeed(boolean forceRefresh) {

        if (responseReceiver == null && feedUrl != null && !feedUrl.equals("")) {

            boolean startService = false;
            ContentResolver cr = getContentResolver();
            // Create entry in channels table if it does not exist
            Uri channelUri = null;
            ContentValues initialValues = new ContentValues();
            initialValues.put("title", feedUrl);
            initialValues.put("link", feedUrl);
            // The returned URI is queried next, and its trailing id becomes channelId.
            channelUri = cr.insert(RssContract.ChannelsTable.CONTENT_URI, initialValues);

            String now = DateParser.now();

            Cursor cursor = cr.query(
                    channelUri, null, null,
                    null, null);

            // With no cursor or no row, startService stays false and the else branch below
            // unregisters any receiver.
            if (cursor == null || !cursor.moveToFirst()) {
                startService = false;
            } else {
                channelId = ContentUris.parseId(channelUri);
                // Check last update date. Don't start service if feed was last updated
                // less than five minutes before now
                startService = true;
                // Example: last_update 10:00 gives d1 10:05. At 10:03 or at 10:05, d1 >= d2 and
                // the service is skipped; at 10:06 it starts. An empty or unparsable last_update
                // leaves startService true.
                if (!forceRefresh) {
                    String lastRefresh = cursor.getString(
                            cursor.getColumnIndexOrThrow("last_update"));

                    if (lastRefresh != null && !lastRefresh.equals("")) {
                        Date lastDate = DateParser.parse(lastRefresh);
                        if (lastDate != null) {
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(lastDate);
                            cal.add(Calendar.MINUTE, 5);

                            Date d1 = cal.getTime();
                            Date d2 = DateParser.parse(now);

                            if (d1 != null && d2 != null)
                                if (d1.compareTo(d2) >= 0)
                                    startService = false;
                        }
                    }
                }

                cursor.close();
            }

            if (startService) {

                // Forced refreshes from the menu skip this subclass hook.
                if (!forceRefresh)
                    onFeedStarting();

                IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app273762.intent.action.FEED_PROCESSED");

                filter.addCategory(Intent.CATEGORY_DEFAULT);

                // Registered before the service is started, so the processed broadcast for this
                // URL has a receiver.
                responseReceiver = new RSSResponseReceiver();
                registerReceiver(responseReceiver, filter);

                // Clear last update date in channels table
                ContentValues values = new ContentValues();
                // With last_update empty, an unfinished refresh does not block the next non-forced
                // loadFeed through the five-minute check.
                values.put("last_update", "");
                cr.update(RssContract.ChannelsTable.CONTENT_URI,
                        values, "_id=?", new String[]{"" + channelId});

                Intent intent = new Intent(this, RssService.class);
                intent.putExtra("URL", feedUrl);
                intent.putExtra("CHANNEL_ID", channelId);
                intent.putExtra("MEDIA_SUPPORT", isMediaSupported());
                intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
                // The intent carries the URL, the channel id, the subclass's media flag and
                // REMOVE_ITEMS_NOT_IN_FEED set to false.
                startService(intent);
            } else {
                unregisterResponseReceiver();
            }
        }
    }

    /**
     * Negative positions are ignored. The two detail modes open the subclass's target activity
     * with CLEAR_TOP and differ only in OPEN_LINK_IN_APP. SYSTEM_BROWSER opens the row's link
     * directly and shows a toast if no activity can handle it.
     */
    @Override
    public final void onItemOpen(Cursor cursor, int position) {
        if (position >= 0) {

            Intent intent = null;
            String url = cursor.getString(cursor.getColumnIndexOrThrow("link"));

            switch (getOpenMode()) {

                case OpenMode.DETAIL_BROWSER:
                    intent = new Intent(this, getTargetActivityClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("OPEN_LINK_IN_APP", false);
                    break;

                case OpenMode.DETAIL_IN_APP:
                    intent = new Intent(this, getTargetActivityClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("OPEN_LINK_IN_APP", true);
                    break;

                case OpenMode.SYSTEM_BROWSER:
                    try {
                        IntentUtils.openUrl(this, url);
                    }
                    catch (ActivityNotFoundException anfe) {
                        Toast.makeText(this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }

            if (intent != null) {
                // The extras use the keys RSSContentActivity reads in onCreate. POSITION lands on
                // the tapped row because both loaders filter on the same channel with the same
                // sort order, and ONLY_SHOW_ITEMS_IN_FEED is false here.
                intent.putExtra("POSITION", position);
                intent.putExtra("CHANNELID", channelId);
                intent.putExtra("FEED_LIST_ACTIVITY_TITLE", ActivityHelper.getActivityName(this, displayType));
                intent.putExtra("SUPPRESS_ADMOB", false);
                intent.putExtra("SUPPRESS_ADS", false);
                intent.putExtra("UP_INTENT", getUpIntent());
                intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);

                intent.putExtra("ThemeResourceId", R.style.ActivityTheme_Rss39702);

                try {
                    // The launch goes through AdManager.showInterstitial with an ActivityLauncher
                    // wrapping the intent.
                    AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
                } catch (ActivityNotFoundException e) {
                }
            }
        }
    }

    /**
     * Sends plain text through a chooser. Title T and link L give "T: L", and an empty title gives
     * just L.
     */
    @Override
    public final void onItemShare(Cursor cursor, int position) {
        if (position >= 0) {
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");

            String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            if (!title.equals(""))
                title = title + ": ";

            intent.putExtra(Intent.EXTRA_TEXT, title + link);
            startActivity(Intent.createChooser(intent, getString(R.string.share_using)));
        }
    }

    /**
     * Only loader 1 exists, and its cursor goes straight to the list adapter.
     */
    @Override
    public void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
        Cursor cursor = (Cursor) data;

        switch(loader.getId()) {
            case 1:
                swapCursor(cursor);
                break;
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader loader) {
        // Passing null drops the adapter's reference to the cursor the loader is releasing.
        swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.refresh) {
            // A forced refresh bypasses the five-minute check, but it still does nothing while an
            // earlier refresh holds the response receiver.
            loadFeed(true);
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Removing the response receiver before stopService means a refresh cut short here leaves
     * last_update empty. The loadFeed in onResume then starts the service again without waiting
     * five minutes.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (startReceiver != null) {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }
        unregisterResponseReceiver();
        hideRefreshing();
        stopService(new Intent(this, RssService.class));
    }

    /**
     * Re-registers the start receiver that onPause removed and re-runs the five-minute check.
     */
    @Override
    protected void onResume() {
        super.onResume();
        registerStartReceiver();
        loadFeed(false);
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
