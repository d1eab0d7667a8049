/*
 * Runs each request on IntentService's worker thread: onHandleIntent fetches with
 * HttpURLConnection, parse reads the whole document into ContentValues, and store writes them
 * through RssProvider's bulkInsert, with broadcasts before and after. parse walks the pull parser
 * once and uses column and text for each field; text consumes an element through its end tag. Any
 * exception from the fetch, parse or store reaches the one catch.
 */
package com.mivorio.dev22397.app273762;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Xml;
import android.widget.Toast;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the feed at the URL extra, reads its items (RSS or Atom) and writes them to the channel
 * CHANNEL_ID. It sends FEED_STARTING when it begins and FEED_PROCESSED (STARTING false) when it is
 * done; a feed that can't be had or read is shown as a toast and the stored items stay as they were.
 */
public class RssService extends IntentService {

    static final String FEED_STARTING = "com.mivorio.dev22397.app273762.intent.action.FEED_STARTING";
    static final String FEED_PROCESSED = "com.mivorio.dev22397.app273762.intent.action.FEED_PROCESSED";

    public RssService() {
        super("RssService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        broadcast(new Intent(FEED_STARTING).putExtra("URL", url));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Any status other than 200 becomes an IOException, for example "HTTP 404", which
                // the catch shows.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                // Parsing finishes before store starts, so a feed that fails to parse writes
                // nothing.
                List<ContentValues> items = parse(connection.getInputStream(), intent.getBooleanExtra("MEDIA_SUPPORT", false));
                store(channelId, items, intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false));
            } finally {
                connection.disconnect();
            }
        } catch (final Exception e) {
            // onHandleIntent runs off the main thread, so the toast is posted to the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Toast.makeText(RssService.this, getString(R.string.rss_feed_error, e.getMessage()), Toast.LENGTH_LONG).show();
                }
            });
        }
        // Sent after the catch, so receivers hear FEED_PROCESSED whether the refresh worked or
        // not.
        broadcast(new Intent(FEED_PROCESSED).putExtra("URL", url).putExtra("STARTING", false));
    }

    private void broadcast(Intent intent) {
        sendBroadcast(intent.setPackage(getPackageName()));
    }

    /**
     * Writes the items last first, so that with ItemsTable.SORT_ORDER the feed's first item leads and
     * items new to the feed come before the ones already kept.
     */
    private void store(long channelId, List<ContentValues> items, boolean removeOthers) {
        // One stamp for the whole refresh; the delete compares last_update as text and removes
        // rows whose stamp sorts before this one.
        String refresh = DateParser.now();
        ContentValues[] rows = new ContentValues[items.size()];
        for (int i = 0; i < rows.length; i++) {
            // Feed items A, B, C become rows C, B, A, so new ids rise toward A and _id DESC lists
            // A, B, C. When X is already kept and the feed is N, X, the update keeps X's _id, so N
            // gets the highest id and leads.
            rows[i] = items.get(rows.length - 1 - i);
            rows[i].put("channel_id", channelId);
            rows[i].put("last_update", refresh);
        }
        getContentResolver().bulkInsert(RssContract.ItemsTable.CONTENT_URI, rows);
        if (removeOthers) {
            // Items the feed no longer lists keep an older stamp and are removed; an empty feed
            // removes every item of the channel.
            getContentResolver().delete(RssContract.ItemsTable.CONTENT_URI, "channel_id=? AND last_update<?",
                    new String[]{Long.toString(channelId), refresh});
        }
        // The refresh stamp is kept per channel, under the channel id written as a decimal key.
        getSharedPreferences("com.mivorio.dev22397.app273762.RssRefreshDates", 0).edit()
                .putString(Long.toString(channelId), refresh).apply();
    }

    /**
     * The items of an RSS (item) or Atom (entry) feed, in the feed's order, with title and link never
     * null. Throws if the text is not a feed.
     */
    static List<ContentValues> parse(InputStream in, boolean mediaSupport) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces on, getName gives local names such as encoded or RDF, and getNamespace
        // lets column tell the content elements apart.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, null);
        List<ContentValues> items = new ArrayList<ContentValues>();
        ContentValues item = null;
        int itemDepth = 0;
        boolean feed = false;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String name = parser.getName();
            if (event == XmlPullParser.START_TAG) {
                if (parser.getDepth() == 1) {
                    feed = name.equals("rss") || name.equals("feed") || name.equals("RDF");
                } else if (name.equals("item") || name.equals("entry")) {
                    item = new ContentValues();
                    itemDepth = parser.getDepth();
                    item.put("title", "");
                    item.put("link", "");
                } else if (item == null || parser.getDepth() != itemDepth + 1) {
                    continue;
                } else if (name.equals("link") && parser.getAttributeValue(null, "href") != null) {
                    String rel = parser.getAttributeValue(null, "rel");
                    if (rel == null || rel.equals("alternate")) {
                        item.put("link", parser.getAttributeValue(null, "href"));
                    } else if (rel.equals("enclosure") && mediaSupport) {
                        item.put("media_link", parser.getAttributeValue(null, "href"));
                    }
                } else if (name.equals("enclosure") && mediaSupport) {
                    item.put("media_link", parser.getAttributeValue(null, "url"));
                } else {
                    String column = column(name, parser.getNamespace());
                    if (column != null) {
                        // text moves the parser to this element's end tag, so the loop never sees
                        // that end tag.
                        item.put(column, text(parser).trim());
                    }
                }
            } else if (event == XmlPullParser.END_TAG && item != null && parser.getDepth() == itemDepth) {
                items.add(item);
                item = null;
            }
        }
        // Checked after the loop, so a non-feed throws even when items were found; a feed with no
        // items gives an empty list.
        if (!feed) {
            throw new IOException("not a feed");
        }
        return items;
    }

    /**
     * The element's text, or its markup when it holds elements (Atom's xhtml content), up to its end tag.
     */
    private static String text(XmlPullParser parser) throws Exception {
        StringBuilder text = new StringBuilder();
        int depth = parser.getDepth();
        for (int event = parser.next(); event != XmlPullParser.END_TAG || parser.getDepth() > depth; event = parser.next()) {
            if (event == XmlPullParser.TEXT) {
                // Direct text comes back with entities decoded, so an escaped RSS description
                // becomes real markup; text inside child elements is re-encoded because it goes
                // back into markup.
                text.append(parser.getDepth() > depth ? TextUtils.htmlEncode(parser.getText()) : parser.getText());
            } else if (event == XmlPullParser.START_TAG) {
                text.append('<').append(parser.getName());
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    text.append(' ').append(parser.getAttributeName(i)).append("=\"")
                            .append(TextUtils.htmlEncode(parser.getAttributeValue(i))).append('"');
                }
                // An empty element ends here, its end tag taken with it: <br/>, not <br></br>.
                text.append(parser.isEmptyElementTag() && parser.next() == XmlPullParser.END_TAG ? "/>" : ">");
            } else if (event == XmlPullParser.END_TAG) {
                text.append("</").append(parser.getName()).append('>');
            }
        }
        return text.toString();
    }

    /**
     * The column of an item's element: RSS's and Atom's names for the same thing share one. Content is
     * Atom's content or content:encoded only.
     */
    private static String column(String element, String namespace) {
        switch (element) {
            case "title":
            case "summary":
            case "description":
            case "link":
                return element;
            case "content":
                // With namespaces on, a tag with no namespace gives "", so a plain RSS content
                // element matches neither case and is skipped.
                return namespace.equals("http://www.w3.org/2005/Atom") ? "content" : null;
            case "encoded":
                return namespace.equals("http://purl.org/rss/1.0/modules/content/") ? "content" : null;
            case "pubDate":
            case "published":
            case "updated":
            case "date":
                // All four date names share pubdate, so the last one in an item wins, for example
                // updated when it follows published.
                return "pubdate";
            default:
                return null;
        }
    }
}
