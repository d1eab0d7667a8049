/*
 * Pages through feed items with one RSSContentFragment per cursor row. Each fragment gets the
 * row's title, link, the body chosen by getItemContent, a relative publication date and the
 * open-in-app flag. RSSContentActivity owns the cursor, pager and adapter fields read here, and it
 * calls getOptionsMenuRes each time the menu is built.
 */
package com.mivorio.dev22397.app273762;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

public class RSSClassicContentActivity extends RSSContentActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_details_main);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "RSS Content";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[]{};
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return true;
    }

    public final class ClassicPagerAdapter extends ContentPagerAdapter {

        public ClassicPagerAdapter(Context context, FragmentManager fm) {
            super(context, fm);
        }

        @Override
        public final Fragment getFragment(Cursor cursor) {

            String title =
                    cursor.getString(cursor.getColumnIndexOrThrow("title"));

            String link =
                    cursor.getString(cursor.getColumnIndexOrThrow("link"));

            String data =
                    getItemContent(cursor);

            String pubDate = cursor.getString(
                    cursor.getColumnIndexOrThrow("pubdate"));

            String formattedDate = "";

            // formattedDate stays empty when pubdate is null, empty or unparsable; otherwise it is
            // the item date expressed relative to the current moment.
            if (pubDate != null && !pubDate.equals("")) {
                Date itemDate = DateParser.parse(pubDate);
                Date curDate = new Date();
                if (itemDate != null) {
                    formattedDate = DateParser.relative(itemDate, curDate);
                }
            }

            return RSSContentFragment.newInstance(title, link, data, formattedDate, openLinkInApp);

        }
    }

    @Override
    protected final ContentPagerAdapter createAdapter() {
        return new ClassicPagerAdapter(this, getSupportFragmentManager());
    }

    @Override
    protected final ViewPager getPager() {
        // The cast requires the R.id.pager view in rss_details_main to be a WebViewPager, or it
        // throws ClassCastException.
        return (WebViewPager) findViewById(R.id.pager);
    }

    /**
     * Picks the menu with refresh only when links open in the app and the page shown has a
     * non-empty link. Before the loader delivers, the cursor is null, so the no-refresh menu is
     * chosen.
     */
    @Override
    protected final int getOptionsMenuRes() {
        String itemLink = "";
        Cursor cursor = pagerAdapter.getCursor();
        if (cursor != null && viewPager != null
                && cursor.moveToPosition(viewPager.getCurrentItem())) {
            itemLink =
                    cursor.getString(cursor.getColumnIndexOrThrow("link"));
        }
        if (openLinkInApp && !itemLink.equals(""))
            return R.menu.rss_content_options_menu;
        return R.menu.rss_content_options_menu_no_refresh;
    }
}
