/*
 * Serves the channels and items tables through a UriMatcher: table maps a URI to its table, query
 * narrows channels/# to one row, and insert and bulkInsert share a private insert that returns a
 * known row instead of adding one. Every write calls notifyChange on the URI it was given, and
 * query registers its cursor on its URI, so open lists reload after a write.
 */
package com.mivorio.dev22397.app273762;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Keeps the feeds of RssContract in SQLite.
 */
public class RssProvider extends ContentProvider {

    private static final int CHANNELS = 1;
    private static final int CHANNEL = 2;
    private static final int ITEMS = 3;

    /**
     * Unmatched URIs give NO_MATCH, which table turns into IllegalArgumentException.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(RssContract.AUTHORITY, "channels", CHANNELS);
        // The # matches digits only, so channels/abc is not matched.
        MATCHER.addURI(RssContract.AUTHORITY, "channels/#", CHANNEL);
        MATCHER.addURI(RssContract.AUTHORITY, "items", ITEMS);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "rss.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                        + " link TEXT UNIQUE, last_update TEXT)");
                db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER,"
                        + " title TEXT, summary TEXT, description TEXT, content TEXT, link TEXT,"
                        + " media_link TEXT, pubdate TEXT, _data TEXT, thumb TEXT, last_update TEXT)");
                // Covers the channel_id and link lookup that insert runs for every item.
                db.execSQL("CREATE INDEX items_channel ON items (channel_id, link)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CHANNELS:
            case CHANNEL:
                return "channels";
            case ITEMS:
                return "items";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // For channels/5, the caller's selection and arguments are replaced by _id=? with "5".
        if (MATCHER.match(uri) == CHANNEL) {
            selection = "_id=?";
            selectionArgs = new String[]{uri.getLastPathSegment()};
        }
        Cursor cursor = helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs,
                null, null, sortOrder);
        // Lets the cursor see notifyChange calls on this URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri row = insert(helper.getWritableDatabase(), uri, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return row;
    }

    /** Writes the items of one refresh at once, and tells the lists once. */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // One transaction: if any row throws, endTransaction rolls back every row and the
        // exception skips notifyChange.
        db.beginTransaction();
        try {
            for (ContentValues row : values) {
                insert(db, uri, row);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        getContext().getContentResolver().notifyChange(uri, null);
        // Counts every given row, whether it was added or matched a known one.
        return values.length;
    }

    /**
     * A channel with a known link, or an item with a known link in its channel (without a link, a known
     * title), is that row.
     */
    private static Uri insert(SQLiteDatabase db, Uri uri, ContentValues values) {
        String table = table(uri);
        // With the third argument "", a non-empty link matches on channel and link alone, and an
        // empty link also needs an equal title. Items with link "" and titles A and B stay two
        // rows; sending A again updates the first.
        String key = "channels".equals(table) ? "link=?" : "channel_id=? AND link=? AND (link<>? OR title=?)";
        // The key values must not be null, since SQLite rejects a null bind argument; RssService's
        // parse always sets title and link.
        String[] keyArgs = "channels".equals(table)
                ? new String[]{values.getAsString("link")}
                : new String[]{values.getAsString("channel_id"), values.getAsString("link"), "", values.getAsString("title")};
        Cursor known = db.query(table, new String[]{"_id"}, key, keyArgs, null, null, null);
        try {
            if (known.moveToFirst()) {
                // A known channel is returned unchanged; a known item is overwritten, including
                // its last_update, which keeps RssService's delete from removing it.
                if (!"channels".equals(table)) {
                    db.update(table, values, key, keyArgs);
                }
                // The existing _id is appended, for example items/42.
                return ContentUris.withAppendedId(uri, known.getLong(0));
            }
        } finally {
            known.close();
        }
        // insertOrThrow throws SQLException on failure rather than returning -1.
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table, null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
