/*
 * Holds a podcast section's tracks as AudioItems with a current index, and moves through them by
 * the repeat and shuffle modes. PlaylistBuilder makes a playlist from resource arrays: it reads
 * each feed entry's RSS over HTTP and parses it with an XmlPullParser into episodes. Its build()
 * then copies the collected fields and items into a new Playlist. PlaylistLoader stores a Playlist
 * as JSON in an app-private file and reads it back. The builder and loader work in the calling
 * thread and keep volatile started, finished and cancel flags, so another thread can watch or stop
 * a run.
 */
package com.mivorio.dev22397.app273762;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The episodes of a podcast section, with the one being played (the current index) and how play
 * goes on at the end of a track (repeat and shuffle).
 *
 * A section's resource arrays list its tracks: a file, title, description and track type each.
 * The track types are asset, local, remote and live (see AudioItem.MediaType), and feed: the file
 * of a feed entry is the URL of a podcast's RSS feed. A playlist with a feed entry is expandable:
 * reading the feed takes the network, so the playlist manager expands it in the background (each
 * feed entry is replaced by the feed's episodes) and keeps the result in a playlist file.
 */
public class Playlist {

    private static final String TAG = "Playlist";
    /**
     * Compared case-insensitively after trimming, both in isExpandable and in addTracks.
     */
    static final String FEED_TRACK_TYPE = "feed";

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why play moves on: the listener asked, or the track came to its end. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** How the playlist was made: by hand, from the section's resource arrays. */
    public enum PlaylistOrigin { MANUAL }

    /**
     * build() and fromJson always fill these text fields with non-null strings, using empty
     * strings for missing values.
     */
    public String id = "";
    public String title = "";
    public String description = "";
    public String author = "";
    public String imageUrl = "";
    public String link = "";
    public String category = "";
    public String sourceUrl = "";
    public String fileType = "";
    public String sortOrder = "";
    /** The asset folder of the playlist's asset tracks: the id up to its last '/'. */
    public String folder = "";
    /** The episode screen that shows this playlist's tracks, and a part of its name. */
    public String ownerClassName = "";
    public String ownerName = "";
    public PlaylistOrigin origin = PlaylistOrigin.MANUAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The player's state while the player holds this playlist. */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Always -1 or a valid index of items, because every setter either checks it or derives it
     * from the list size.
     */
    private int currentIndex = -1;
    private final Random random = new Random();

    /** Whether the playlist's debug log is on. */
    public static boolean isLoggingEnabled() {
        // Follows the log level set for the "Playlist" tag, on at DEBUG or more verbose.
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    /** True when the section's tracks include a feed, which only the playlist manager can expand. */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        // Pairs are read up to the shorter array, and a feed type with an empty file does not
        // count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (FEED_TRACK_TYPE.equalsIgnoreCase(types[i].trim()) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    private void setId(String id) {
        this.id = id == null ? "" : id;
        // For example "podcasts/news" gives the folder "podcasts", and an id without '/' gives an
        // empty folder.
        int slash = this.id.lastIndexOf('/');
        folder = slash < 0 ? "" : this.id.substring(0, slash);
    }

    /** After setId: without an episode screen the owner's name is the section's, the folder. */
    private void setOwner(String className) {
        ownerClassName = className == null ? "" : className;
        // For "a.b.EpisodeActivity" the owner name is "EpisodeActivity". With no class name it
        // falls back to folder, so setId must run first.
        ownerName = ownerClassName.length() > 0 ? ownerClassName.substring(ownerClassName.lastIndexOf('.') + 1) : folder;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The track at index, or null when there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index, such as 5 in a three-track list, clears the current track to -1
        // instead of failing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never current, so no row matches when nothing is playing.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The place of this very item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares by identity, not by equals, so an equal copy of a track is not found.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /** The first track with this uri, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match, so duplicate uris after it are never reported.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist (the same id), though maybe another copy of it. */
    public boolean isSameAs(Playlist other) {
        // Compares ids only, so two loads of one file are the same playlist even though matches()
        // tells them apart.
        return other != null && id.equals(other.id);
    }

    /** The very same copy of this playlist, as equals(Object) by default: a reloaded copy is another one. */
    public boolean matches(Object other) {
        return other == this;
    }

    /** Goes back one track; from the first to the last only when repeating all. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // From the first track, or with no current track (-1), this wraps to the last track only
        // when repeating all; otherwise it settles on 0.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        } else {
            currentIndex = 0;
        }
    }

    /**
     * Moves to the track that plays next, and tells whether there is one. At the end of a track
     * repeating one track stays on it; shuffle picks any other track; past the last track play
     * goes on at the first only when repeating all.
     */
    public boolean next(AdvanceReason reason) {
        // An empty playlist has no next track, whatever the modes.
        if (items.isEmpty()) {
            return false;
        }
        // Repeat-one holds only on a track that ended by itself; a manual next still moves on by
        // the rules below.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            // Draws from size-1 slots and shifts draws at or past the current one up by one, so
            // the current track is never picked again. With 4 tracks and current 2, draws 0, 1, 2
            // give 0, 1, 3. With no current track the draw stays in 0..size-2.
            int index = random.nextInt(items.size() - 1);
            currentIndex = index >= currentIndex && currentIndex != -1 ? index + 1 : index;
            return true;
        }
        // Sequential order steps forward, then wraps to 0 only when repeating all; false means
        // play stops after the last track.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * Makes a playlist: from the section's resource arrays, or (in the playlist manager) from the
     * arrays with each feed entry replaced by the episodes of the feed.
     */
    public static class PlaylistBuilder {
        /**
         * Values set here are kept, because readFeed only fills the ones still empty; a preset
         * title beats the feed's channel title.
         */
        public String id = "";
        public String title = "";
        public String description = "";
        public String author = "";
        public String imageUrl = "";
        public String link = "";
        public String category = "";
        public String sourceUrl = "";
        public String fileType = "";
        public String sortOrder = "";
        public PlaylistOrigin origin = PlaylistOrigin.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Class name of the episode screen; build passes it to setOwner.
         */
        public String detailActivityClassName = "";

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so that a watching thread sees the flags set by the thread running addTracks,
         * and a cancel() from another thread stops its loops.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private volatile boolean failed;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            // The arrays are matched by position: entry i of each one gives track i.
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /** Adds a track for each file; a feed entry adds the feed's episodes instead. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    // Missing titles, descriptions or types default to empty strings, so only the
                    // files array decides how many entries are read.
                    String type = i < trackTypes.length ? trackTypes[i].trim() : "";
                    if (FEED_TRACK_TYPE.equalsIgnoreCase(type)) {
                        // A feed adds all its episodes in place of this one entry, and an
                        // IOException from it ends the whole loop.
                        readFeed(files[i]);
                    } else {
                        items.add(new AudioItem(i < titles.length ? titles[i] : "", i < descriptions.length ? descriptions[i] : "",
                            files[i], AudioItem.MediaType.fromTrackType(type)));
                    }
                }
            } catch (IOException e) {
                Log.w(TAG, "feed not read", e);
                // A failed feed makes build() return null, even though earlier tracks were already
                // added.
                failed = true;
            } finally {
                // Set in finally, so isRunning turns false even when the loop throws.
                finished = true;
            }
            return this;
        }

        /** The playlist; null when a feed could not be read or the build was cancelled. */
        public Playlist build() {
            if (cancelled || failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.setId(id);
            playlist.title = text(title);
            playlist.description = text(description);
            playlist.author = text(author);
            playlist.imageUrl = text(imageUrl);
            playlist.link = text(link);
            playlist.category = text(category);
            playlist.sourceUrl = text(sourceUrl);
            playlist.fileType = text(fileType);
            playlist.sortOrder = text(sortOrder);
            playlist.origin = origin;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // setOwner runs after setId because it falls back to the folder that setId derives.
            playlist.setOwner(detailActivityClassName);
            // The playlist gets the builder's AudioItem objects themselves, not copies.
            playlist.items.addAll(items);
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return started && !finished;
        }

        /** Reads an RSS feed: its channel fills what the builder lacks, its enclosures become tracks. */
        private void readFeed(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Any status but 200 fails the whole build through this IOException.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(url + ": HTTP " + connection.getResponseCode());
                }
                XmlPullParser parser = Xml.newPullParser();
                // With namespaces processed, getName gives the local name ("itunes:image" reads as
                // "image") and getNamespace gives the URI, which parseFeed checks for "itunes".
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                // A null encoding lets the parser take the encoding from the XML declaration or
                // the stream.
                parser.setInput(connection.getInputStream(), null);
                parseFeed(parser);
            } catch (XmlPullParserException e) {
                // Wrapped so that the single IOException catch in addTracks marks the build
                // failed.
                throw new IOException(url + ": " + e.getMessage());
            } finally {
                // Disconnects on every path, on success and on failure.
                connection.disconnect();
            }
        }

        private void parseFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
            String channelTitle = "";
            String channelAuthor = "";
            // This feed's episodes start at this index; the loop at the end stamps album and
            // artist on them only, not on tracks added before.
            int firstItem = items.size();
            // Non-null only between an <item> start tag and its end tag, which is how item fields
            // are told apart from channel fields.
            AudioItem item = null;
            // True inside a plain RSS <image>, whose <url> child is the channel image.
            boolean inImage = false;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                String name = parser.getName();
                if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                    // An item without an enclosure url is dropped.
                    if (item != null && item.uri.length() > 0) {
                        items.add(item);
                    }
                    item = null;
                } else if (event == XmlPullParser.END_TAG && "image".equals(name)) {
                    inImage = false;
                } else if (event == XmlPullParser.START_TAG) {
                    // The image and category branches come before the item check, so an itunes
                    // image or category inside an item still fills the channel's fields.
                    boolean itunes = parser.getNamespace().contains("itunes");
                    if ("item".equals(name)) {
                        item = new AudioItem();
                    } else if ("enclosure".equals(name) && item != null) {
                        // text() turns a missing url into "", which drops the item at its end tag.
                        item.uri = text(parser.getAttributeValue(null, "url"));
                    } else if ("image".equals(name) && itunes) {
                        // The itunes image comes from its href attribute, while the plain RSS
                        // image comes from a child <url>.
                        imageUrl = fill(imageUrl, parser.getAttributeValue(null, "href"));
                    } else if ("image".equals(name)) {
                        inImage = true;
                    } else if ("category".equals(name) && itunes) {
                        category = fill(category, parser.getAttributeValue(null, "text"));
                    } else if (item != null) {
                        if ("title".equals(name) && !itunes) {
                            // itunes:title is skipped, so the plain title names the episode.
                            item.title = parser.nextText().trim();
                        } else if ("description".equals(name) || "summary".equals(name) && item.description.length() == 0) {
                            item.description = parser.nextText().trim();
                        } else if ("pubDate".equals(name)) {
                            item.pubDate = parser.nextText().trim();
                        } else if ("duration".equals(name) && itunes) {
                            item.duration = seconds(parser.nextText());
                        } else if ("author".equals(name)) {
                            item.artist = parser.nextText().trim();
                        }
                    } else if (inImage) {
                        if ("url".equals(name)) {
                            imageUrl = fill(imageUrl, parser.nextText());
                        }
                    } else if ("title".equals(name) && !itunes) {
                        // The channel title is kept separately so that it becomes each episode's
                        // album, even when the builder already has a title.
                        channelTitle = parser.nextText().trim();
                    } else if ("description".equals(name)) {
                        // fill keeps the first non-empty value, so with several feeds the first
                        // feed's channel text wins.
                        description = fill(description, parser.nextText());
                    } else if ("link".equals(name) && !itunes) {
                        link = fill(link, parser.nextText());
                    } else if ("author".equals(name)) {
                        channelAuthor = parser.nextText().trim();
                        // channelAuthor also becomes the artist of episodes that gave none.
                        author = fill(author, channelAuthor);
                    } else if ("category".equals(name)) {
                        category = fill(category, parser.nextText());
                    }
                }
            }
            title = fill(title, channelTitle);
            for (int i = firstItem; i < items.size(); i++) {
                AudioItem episode = items.get(i);
                // Album is always overwritten with this channel's title; artist is set only when
                // the episode had none.
                episode.album = channelTitle;
                episode.artist = fill(episode.artist, channelAuthor);
            }
        }

        private static String fill(String value, String found) {
            // A null found value gives "", so a missing attribute leaves the field empty for a
            // later value to fill.
            return value != null && value.length() > 0 ? value : text(found).trim();
        }

        /** "1:02:03", "02:03" or "123" in seconds. */
        private static int seconds(String duration) {
            int seconds = 0;
            try {
                for (String part : duration.trim().split(":")) {
                    // Each part multiplies the running total by 60 before adding: "1:02:03" gives
                    // (1*60+2)*60+3 = 3723.
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                // Any non-numeric part, as in "1:xx", gives 0 instead of a partial sum.
                return 0;
            }
            return seconds;
        }
    }

    private static String text(String value) {
        // Maps null to "" so that stored fields are never null.
        return value == null ? "" : value;
    }

    /**
     * Reads a playlist file of the app's private files, or writes one (when made with a playlist).
     * The file is the playlist as JSON; its age is the file's time of change (timestamp).
     */
    public static class PlaylistLoader {

        /** Whether the read or write was cancelled. */
        public enum LoaderCancelMode { NONE, CANCELLED }

        /**
         * Volatile because another thread sets it to CANCELLED to stop a running load.
         */
        public volatile LoaderCancelMode state = LoaderCancelMode.NONE;
        /** When the file read was last changed, in ms since 1970. */
        public long timestamp;

        /**
         * The playlist to write, or null for a loader that only reads.
         */
        private final Playlist playlist;
        /**
         * Set only by a load that succeeded and was not cancelled.
         */
        private Playlist loaded;
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean failed;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. Throws FileNotFoundException when there is none; a file that is not a
         * playlist leaves the loader failed.
         */
        public void load(Context context, String filename) throws IOException {
            started = true;
            try {
                // openFileInput throws FileNotFoundException for a missing file; that and any read
                // error pass straight to the caller.
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    // Reads in 8 KB chunks and stops early once cancelled, and the partial buffer
                    // is then not parsed.
                    for (int n = in.read(buffer); n != -1 && !isCancelled(); n = in.read(buffer)) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // The timestamp is taken even when the read was cancelled.
                timestamp = context.getFileStreamPath(filename).lastModified();
                if (!isCancelled()) {
                    loaded = fromJson(new JSONObject(bytes.toString("UTF-8")));
                }
            } catch (JSONException | IllegalArgumentException e) {
                Log.w(TAG, filename + " is not a playlist", e);
                failed = true;
            } finally {
                finished = true;
            }
        }

        /** The playlist that load read. */
        public Playlist readPlaylist(Context context) {
            // Null when load failed, was cancelled or has not run.
            return loaded;
        }

        /** Writes the playlist this loader was made with. */
        public void save(Context context, String filename) throws IOException {
            started = true;
            try {
                // Indented by one space per level and encoded as UTF-8.
                byte[] data = toJson(playlist).toString(1).getBytes("UTF-8");
                // Written beside the target as filename.new and then renamed over it, so a failed
                // write leaves the old file unchanged.
                File file = context.getFileStreamPath(filename + ".new");
                OutputStream out = context.openFileOutput(file.getName(), Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                if (!file.renameTo(context.getFileStreamPath(filename))) {
                    throw new IOException("cannot write " + filename);
                }
            } catch (JSONException e) {
                // A JSONException from toJson surfaces as an IOException, so callers handle one
                // exception type.
                throw new IOException(e.getMessage());
            } finally {
                finished = true;
            }
        }

        public boolean isCancelled() {
            return state == LoaderCancelMode.CANCELLED;
        }

        public boolean isFailed() {
            return failed;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return started && !finished;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            // Keys here must match the ones fromJson reads; currentIndex is saved and restored,
            // and ownerClassName lets fromJson rebuild the owner name.
            json.put("id", playlist.id).put("title", playlist.title).put("description", playlist.description)
                .put("author", playlist.author).put("imageUrl", playlist.imageUrl).put("link", playlist.link)
                .put("category", playlist.category).put("sourceUrl", playlist.sourceUrl)
                .put("fileType", playlist.fileType).put("sortOrder", playlist.sortOrder)
                .put("ownerClassName", playlist.ownerClassName).put("currentIndex", playlist.currentIndex)
                .put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name());
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                // type is stored as the MediaType name, which fromJson turns back with valueOf.
                tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                    .put("uri", item.uri).put("type", item.type.name()).put("pubDate", item.pubDate)
                    .put("duration", item.duration).put("artist", item.artist).put("album", item.album));
            }
            return json.put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            // id, tracks, and each track's uri and type are required, since getString and
            // getJSONArray throw JSONException when one is missing; the other keys default to
            // empty strings, 0 or the enum defaults.
            playlist.setId(json.getString("id"));
            playlist.title = json.optString("title");
            playlist.description = json.optString("description");
            playlist.author = json.optString("author");
            playlist.imageUrl = json.optString("imageUrl");
            playlist.link = json.optString("link");
            playlist.category = json.optString("category");
            playlist.sourceUrl = json.optString("sourceUrl");
            playlist.fileType = json.optString("fileType");
            playlist.sortOrder = json.optString("sortOrder");
            playlist.setOwner(json.optString("ownerClassName"));
            playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.optString("title"), track.optString("description"),
                    track.getString("uri"), AudioItem.MediaType.valueOf(track.getString("type")));
                item.pubDate = track.optString("pubDate");
                item.duration = track.optInt("duration");
                item.artist = track.optString("artist");
                item.album = track.optString("album");
                playlist.items.add(item);
            }
            // Set after the tracks are added because setCurrentIndex checks the index against
            // them; a saved index past the end becomes -1.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }
    }
}
