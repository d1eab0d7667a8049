/*
 * Exercises the RSS section: list screen Rss39702, fetcher RssService, pager
 * RSSClassicContentActivity, the parser and the content provider. A single HttpServer is shared by
 * the class. Before each test the proxy properties are pointed at it, so the feed URL the app
 * stores is answered with whatever status and feed currently hold, for every path. Screens are
 * opened as the launcher would, and the service intent a screen starts is run by hand through
 * onHandleIntent. settle then advances the main looper and waits real time so loaders deliver
 * their cursors. Parser and provider tests call RssService.parse and the ContentResolver directly.
 */
package com.mivorio.dev22397.app273762;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The RSS section against a feed served on this machine, which the section's own feed URL reaches through the JVM's proxy. */
@RunWith(RobolectricTestRunner.class)
public class RssTest {

    /**
     * Three items, so a loaded list has three rows and the pager three pages.
     */
    static final String RSS = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>News</title>"
            + item("First", 1) + item("Second", 2) + item("Third", 3) + "</channel></rss>";

    /**
     * n gives each item its own link ending, for example item("Second", 2) links to path /2. All
     * items share one pubDate.
     */
    static String item(String title, int n) {
        return "<item><title>" + title + "</title><link>http://rss.example.com/" + n + "</link>"
                + "<description>About " + title + "</description><pubDate>Mon, 01 Jan 2024 10:00:00 +0000</pubDate></item>";
    }

    static HttpServer server;
    /**
     * Volatile because the server thread reads these while tests write them on the test thread.
     */
    static volatile int status;
    static volatile String feed;

    @BeforeClass
    public static void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // Every path gets the same body and status, whatever the request.
            byte[] body = feed.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    @Before
    public void proxy() {
        // PodcastServer.stop clears these same properties, so they are set again before every test
        // rather than once for the class.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
        // Reset so a failing status or page set by one test cannot reach the next.
        status = 200;
        feed = RSS;
    }

    /** Opens the section from the launcher's row. */
    static ActivityController<Rss39702> openList() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView rows = (ListView) launcher.findViewById(R.id.list);
        int row = Arrays.asList(launcher.getParentClassNamesArray()).indexOf(Rss39702.class.getName());
        rows.performItemClick(null, row, row);
        // Returns the controller, not the screen, so a test can pause and resume the list.
        return Robolectric.buildActivity(Rss39702.class, shadowOf(launcher).getNextStartedActivity()).setup();
    }

    /** Runs the service the screen started, as the system would hand it the intent; false if none was. */
    static boolean runService(Activity screen) {
        // Null when the screen started no service, as when a recent refresh is skipped.
        Intent intent = shadowOf(screen).getNextStartedService();
        if (intent == null) {
            return false;
        }
        // onHandleIntent runs on the test thread, so the fetch and the provider writes are
        // complete before settle runs.
        Robolectric.buildService(RssService.class, intent).create().get().onHandleIntent(intent);
        // An always-true condition still runs seven rounds, because it is not checked until the
        // round counter passes 5.
        settle(() -> true);
        return true;
    }

    /** Lets the loaders' background work and the main looper run until done holds (or a few seconds pass). */
    static void settle(BooleanSupplier done) {
        // Up to 300 rounds. Each advances the main looper's clock by 20 ms and then sleeps 10 ms
        // of real time so loader threads can finish. After 300 rounds it returns without failing,
        // and the caller's assertion reports the state.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (i > 5 && done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt becomes an unchecked failure instead of being swallowed.
                throw new IllegalStateException(e);
            }
        }
    }

    static RecyclerView rows(Activity list) {
        return (RecyclerView) list.findViewById(R.id.recycler);
    }

    static String rowTitle(Activity list, int position) {
        // findViewHolderForAdapterPosition gives null for rows not laid out, so the position must
        // be on screen.
        View row = rows(list).findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(R.id.title)).getText().toString();
    }

    /** The list with the feed loaded. */
    static Rss39702 loadedList() {
        Rss39702 list = openList().get();
        assertTrue(runService(list));
        // Waits until the loader has delivered all three items of RSS.
        settle(() -> rows(list).getAdapter().getItemCount() == 3);
        return list;
    }

    /** Taps the list's row and opens the pager from the intent it started. */
    static RSSClassicContentActivity openPager(Rss39702 list, int position) {
        rows(list).findViewHolderForAdapterPosition(position).itemView.performClick();
        // The pager is built from the intent the row click started, so it gets the channel and
        // position the list sends.
        RSSClassicContentActivity pager = Robolectric.buildActivity(RSSClassicContentActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        // Waits until the pager's cursor holds all three items.
        settle(() -> pager.pagerAdapter.getCount() == 3);
        return pager;
    }

    static View page(RSSClassicContentActivity pager) {
        // Asks the adapter for the fragment at the current position, whose view holds the shown
        // page.
        Fragment fragment = (Fragment) pager.pagerAdapter.instantiateItem(pager.viewPager, pager.viewPager.getCurrentItem());
        return fragment.getView();
    }

    static String pageTitle(RSSClassicContentActivity pager) {
        return ((TextView) page(pager).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void listFetchesAndShowsTheFeedsItems() {
        Rss39702 list = loadedList();
        assertEquals(3, rows(list).getAdapter().getItemCount());
        assertEquals("First", rowTitle(list, 0));
        assertEquals("Third", rowTitle(list, 2));
    }

    @Test
    public void refreshWithinFiveMinutesIsSkippedThenFetchesAgain() {
        ActivityController<Rss39702> controller = openList();
        Rss39702 list = controller.get();
        assertTrue(runService(list));

        // The first fetch has just stamped the channel, so a resume within five minutes starts no
        // service.
        controller.pause().resume();
        assertNull(shadowOf(list).getNextStartedService());

        ContentValues old = new ContentValues();
        old.put("last_update", "2000-01-01T00:00:00Z");
        // A null selection backdates every channel's last_update, so the next resume finds it well
        // over five minutes old and fetches again.
        list.getContentResolver().update(RssContract.ChannelsTable.CONTENT_URI, old, null, null);
        controller.pause().resume();
        assertTrue(runService(list));
    }

    @Test
    public void tappedItemOpensInThePagerAndSwipingShowsTheNext() {
        // Row 1 opens the pager on page 1, the item titled Second.
        RSSClassicContentActivity pager = openPager(loadedList(), 1);
        assertEquals(1, pager.viewPager.getCurrentItem());
        assertEquals("Second", pageTitle(pager));

        pager.viewPager.setCurrentItem(2);
        // Settling lets the pager create the fragment for page 2 before its title is read.
        settle(() -> true);
        assertEquals("Third", pageTitle(pager));
    }

    @Test
    public void shareSendsTitleAndLinkFromBothScreens() {
        Rss39702 list = loadedList();
        // The list's share button wraps a SEND intent in a chooser, with text "title: link".
        rows(list).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(list).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Second: http://rss.example.com/2", send.getStringExtra(Intent.EXTRA_TEXT));

        RSSClassicContentActivity pager = openPager(list, 1);
        // The pager's share menu starts SEND directly, with no chooser around it.
        shadowOf(pager).clickMenuItem(R.id.share);
        send = shadowOf(pager).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Second: http://rss.example.com/2", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theItemsLinkOpens() {
        RSSClassicContentActivity pager = openPager(loadedList(), 0);
        // Tapping the page title loads the item's link into the page's own WebView.
        page(pager).findViewById(R.id.title).performClick();
        WebView web = (WebView) page(pager).findViewById(R.id.webView1);
        assertEquals("http://rss.example.com/1", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void itemsWithoutLinksOrWithNestedElementsEachListAndShowTheirContent() {
        // None of these items has a link. The first has escaped HTML in content:encoded and a
        // media:content, the second nests media:title inside media:content, and the third has only
        // an Atom xhtml content. Page 0 must show the unescaped HTML. Page 2 must show the div
        // without its namespace and with the ampersand escaped again.
        feed = "<rss xmlns:content=\"http://purl.org/rss/1.0/modules/content/\" xmlns:media=\"http://search.yahoo.com/mrss/\""
                + " xmlns:atom=\"http://www.w3.org/2005/Atom\"><channel><title>News</title><item><title>First</title>"
                + "<description>About First</description><content:encoded>&lt;p&gt;Full&lt;/p&gt;</content:encoded>"
                + "<media:content url=\"http://m.example.com/1.jpg\"/></item><item><title>Second</title><description>About Second"
                + "</description><media:content url=\"http://m.example.com/2.jpg\"><media:title>M</media:title></media:content></item>"
                + "<item><title>Third</title><atom:content type=\"xhtml\"><div xmlns=\"http://www.w3.org/1999/xhtml\">A &amp;<br/>"
                + "<a href=\"http://a.example.com/\">B</a></div></atom:content></item></channel></rss>";
        RSSClassicContentActivity pager = openPager(loadedList(), 0);
        assertEquals(3, pager.pagerAdapter.getCount());
        assertEquals("<p>Full</p>", pageContent(pager));
        pager.viewPager.setCurrentItem(2);
        settle(() -> true);
        assertEquals("<div>A &amp;<br/><a href=\"http://a.example.com/\">B</a></div>", pageContent(pager));
    }

    static String pageContent(RSSClassicContentActivity pager) {
        // A page's HTML is taken from the WebView's last loadDataWithBaseURL call.
        return shadowOf((WebView) page(pager).findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void aFeedThatFailsShowsItsErrorAndLeavesTheList() {
        Rss39702 list = loadedList();
        // Two failures: a 404, and a 200 whose body is HTML rather than a feed. Each must toast
        // its reason and leave the three rows already loaded.
        for (String[] failure : new String[][]{{"404", "HTTP 404"}, {"200", "not a feed"}}) {
            status = Integer.parseInt(failure[0]);
            feed = "<html><body>gone</body></html>";
            // The refresh item starts a fetch even though the list fetched moments ago, unlike a
            // resume.
            shadowOf(list).clickMenuItem(R.id.refresh);
            assertTrue(runService(list));
            assertEquals("Could not load the feed: " + failure[1], ShadowToast.getTextOfLatestToast());
            assertEquals(3, rows(list).getAdapter().getItemCount());
            assertEquals("First", rowTitle(list, 0));
        }
    }

    @Test
    public void pagerOnAnEmptyChannelBuildsItsMenuAndUpDoesNotShare() {
        // No channel or item has id 99, so the pager's cursor is empty.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RSSClassicContentActivity.class)
                .putExtra("CHANNELID", 99L).putExtra("OPEN_LINK_IN_APP", true);
        RSSClassicContentActivity pager = Robolectric.buildActivity(RSSClassicContentActivity.class, intent).setup().get();
        // Waits for the empty cursor, then rebuilds the menu so it is built with no item to share.
        settle(() -> pager.pagerAdapter.getCursor() != null);
        pager.invalidateOptionsMenu();
        settle(() -> true);

        // Up finishes the screen and starts nothing, so no share intent appears.
        shadowOf(pager).clickMenuItem(android.R.id.home);
        assertNull(shadowOf(pager).getNextStartedActivity());
        assertTrue(pager.isFinishing());
    }

    @Test
    public void parserReadsRssAndAtom() throws Exception {
        // Content comes from CDATA and the enclosure url becomes media_link. An item without a
        // title or link gets empty strings for both, not missing values.
        List<ContentValues> rss = RssService.parse(new ByteArrayInputStream((
                "<rss xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel><title>C</title><item>"
                + "<title>A</title><link>http://a.example.com/</link><description>D</description>"
                + "<content:encoded><![CDATA[<p>Full</p>]]></content:encoded><enclosure url=\"http://a.example.com/a.mp3\"/>"
                + "</item><item><description>No title</description></item></channel></rss>").getBytes("UTF-8")), true);
        assertEquals(2, rss.size());
        assertEquals("A", rss.get(0).getAsString("title"));
        assertEquals("http://a.example.com/", rss.get(0).getAsString("link"));
        assertEquals("D", rss.get(0).getAsString("description"));
        assertEquals("<p>Full</p>", rss.get(0).getAsString("content"));
        assertEquals("http://a.example.com/a.mp3", rss.get(0).getAsString("media_link"));
        assertEquals("", rss.get(1).getAsString("title"));
        assertEquals("", rss.get(1).getAsString("link"));

        // The rel=self link is passed over for the plain link, and the title inside source does
        // not replace the entry's title. The escaped html content is decoded, and updated becomes
        // a pubdate that DateParser can read.
        List<ContentValues> atom = RssService.parse(new ByteArrayInputStream((
                "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>F</title><entry><title>E</title>"
                + "<link rel=\"self\" href=\"http://e.example.com/self\"/><link href=\"http://e.example.com/e\"/>"
                + "<summary>S</summary><content type=\"html\">&lt;b&gt;C&lt;/b&gt;</content>"
                + "<updated>2024-01-02T03:04:05Z</updated><source><title>Elsewhere</title></source></entry></feed>").getBytes("UTF-8")), false);
        assertEquals(1, atom.size());
        assertEquals("E", atom.get(0).getAsString("title"));
        assertEquals("http://e.example.com/e", atom.get(0).getAsString("link"));
        assertEquals("S", atom.get(0).getAsString("summary"));
        assertEquals("<b>C</b>", atom.get(0).getAsString("content"));
        assertNotNull(DateParser.parse(atom.get(0).getAsString("pubdate")));
    }

    @Test
    public void providerGivesTheKnownChannelAndKeysItemsToTheirChannel() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri a = resolver.insert(RssContract.ChannelsTable.CONTENT_URI, channel("http://a.example.com/feed"));
        Uri b = resolver.insert(RssContract.ChannelsTable.CONTENT_URI, channel("http://b.example.com/feed"));
        // Inserting a channel whose link is already stored returns the existing row's URI instead
        // of adding a second row.
        assertEquals(a, resolver.insert(RssContract.ChannelsTable.CONTENT_URI, channel("http://a.example.com/feed")));
        assertTrue(!a.equals(b));

        // Two items with the same channel and link: the second insert replaces the first, so one
        // row titled New remains.
        for (String title : new String[]{"Old", "New"}) {
            ContentValues item = new ContentValues();
            item.put("channel_id", a.getLastPathSegment());
            item.put("title", title);
            item.put("link", "http://a.example.com/1");
            resolver.insert(RssContract.ItemsTable.CONTENT_URI, item);
        }
        Cursor items = resolver.query(RssContract.ItemsTable.CONTENT_URI, null, "channel_id = ?",
                new String[]{a.getLastPathSegment()}, null);
        assertEquals(1, items.getCount());
        items.moveToFirst();
        assertEquals("New", items.getString(items.getColumnIndexOrThrow("title")));
        items.close();
        // Items are keyed to their channel, so channel b, which has none, gets an empty cursor.
        items = resolver.query(RssContract.ItemsTable.CONTENT_URI, null, "channel_id = ?",
                new String[]{b.getLastPathSegment()}, null);
        assertEquals(0, items.getCount());
        items.close();
    }

    static ContentValues channel(String link) {
        ContentValues values = new ContentValues();
        // The title is only filled with the link so the row has one.
        values.put("title", link);
        values.put("link", link);
        return values;
    }
}
