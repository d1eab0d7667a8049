/*
 * Configures RSSActivityBase for this feed through its overrides: the feed URL and title come from
 * resources, the open mode is in-app detail, the target activity is RSSClassicContentActivity,
 * media is off, and the refresh hooks do nothing.
 */
package com.mivorio.dev22397.app273762;

import android.content.Intent;
import android.view.Menu;

/**
 * The RSS section: the items of its feed; an item opens in the pager, its link in the app.
 */
public class Rss39702 extends RSSActivityBase {

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Builds a new checker on each call, unlike the list screens' shared static one.
        return new MivorioActivity.ParentChecker().isReachable(this, "material");
    }

    @Override
    protected int getOpenMode() {
        return OpenMode.DETAIL_IN_APP;
    }

    @Override
    protected String getFeedUrl() {
        return getString(R.string.Rss39702_feed_url);
    }

    @Override
    protected boolean isMediaSupported() {
        return false;
    }

    @Override
    protected String getActivityType() {
        return "RSS";
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Rss39702_activity_title);
    }

    /**
     * Nothing further happens when a refresh stops or a feed starts.
     */
    @Override
    protected void onRefreshStopped() {
    }

    @Override
    protected void onFeedStarting() {
    }

    @Override
    protected Class<?> getTargetActivityClass() {
        return RSSClassicContentActivity.class;
    }

    @Override
    protected Intent getUpIntent() {
        // CLEAR_TOP with SINGLE_TOP returns to the existing list instance instead of stacking a
        // new one above it.
        return new Intent(this, Rss39702.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.rss_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
}
