/*
 * Exercises each of the nine section playlist managers, found by class name through reflection.
 * run builds a manager service, listens for its five broadcasts, invokes its onHandleIntent
 * directly, and returns what was heard as "ACTION STATUS" strings. slot finds a manager's static
 * playlist getter or setter by signature, so a test can seed a skeleton or read back the result.
 * status reads the STATUS each manager keeps in its own shared preferences. All cases share one
 * file name, so each deletes or rewrites it first, and a server is started before and stopped
 * after every test.
 */
package com.mivorio.dev22397.app273762;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * The nine playlist managers: LOAD (with its max age), EXPAND from the resource arrays, SAVE, the
 * status each keeps, and their broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Section numbers: each maps to a class PodcastN_PlaylistManager in the package, and to the
     * action, broadcast and preferences prefix PodcastN.PlaylistManager.
     */
    static final String[] SECTIONS = {"5624", "5625", "5626", "5627", "5628", "5629", "5631", "5632", "5633"};
    static final String P = "com.mivorio.dev22397.app273762.";
    /**
     * Extra keys share one prefix across all managers, unlike actions and broadcasts, which carry
     * the section.
     */
    static final String EXTRA = P + "PlaylistManager.extra.";
    static final String FILE = "test_playlist.json";
    static final long DAY = 86400000L;

    final Context context = RuntimeEnvironment.getApplication();
    final List<String> heard = new ArrayList<String>();
    PodcastServer server;

    @Before
    public void startServer() throws Exception {
        server = new PodcastServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs one request through the section's manager; returns the broadcasts as "ACTION STATUS". */
    List<String> run(String section, String action, Intent extras) throws Exception {
        // For section 5626 the LOAD action is the package name followed by
        // Podcast5626.PlaylistManager.action.LOAD, and its broadcasts replace action with
        // broadcast.
        String prefix = P + "Podcast" + section + ".PlaylistManager.";
        Class<? extends Service> type = Class.forName(P + "Podcast" + section + "_PlaylistManager").asSubclass(Service.class);
        Intent intent = new Intent(prefix + "action." + action).putExtras(extras);
        Service manager = Robolectric.buildService(type, intent).create().get();
        heard.clear();
        IntentFilter filter = new IntentFilter();
        for (String result : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + result);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                String status = i.getStringExtra(EXTRA + "STATUS");
                heard.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1) + (status == null ? "" : " " + status));
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // onHandleIntent is invoked on this thread, so the work is done when invoke returns. The
        // looper is then drained so the posted local broadcasts reach the receiver before it is
        // unregistered.
        Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(manager, intent);
        ShadowLooper.idleMainLooper();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        // A copy is returned because the next run clears heard.
        return new ArrayList<String>(heard);
    }

    /**
     * The first static method taking exactly one Playlist is the setter, and the first static
     * no-argument method returning Playlist is the getter. Method names play no part, and a class
     * with neither fails the test.
     */
    static Method slot(String section, boolean setter) throws Exception {
        for (Method m : Class.forName(P + "Podcast" + section + "_PlaylistManager").getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && (setter ? m.getParameterCount() == 1 && m.getParameterTypes()[0] == Playlist.class
                    : m.getParameterCount() == 0 && m.getReturnType() == Playlist.class)) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new AssertionError("no playlist slot in " + section);
    }

    String status(String section) {
        // A manager that has never written a status reads as UNKNOWN.
        return context.getSharedPreferences(P + "Podcast" + section + ".PlaylistManager", 0).getString("STATUS", "UNKNOWN");
    }

    /**
     * The max age is in milliseconds; as loadRefusesAFileOlderThanTheMaxAge shows, 0 accepts a
     * file of any age.
     */
    static Intent load(long maxAge) {
        return new Intent().putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * The resource arrays are always Podcast5626's, so every manager expands the same four tracks.
     * That is why every section is checked against the same title, folder and owner.
     */
    static Intent expand(boolean save) {
        return new Intent().putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save)
            .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast5626_track_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast5626_track_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast5626_track_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast5626_track_types);
    }

    /**
     * Holds only an id and a detail activity class. The expand fills in the tracks, and that class
     * becomes the playlist's ownerClassName.
     */
    static Playlist skeleton() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Podcast5626/list", "");
        builder.detailActivityClassName = P + "Podcast5626_Episode";
        return builder.build();
    }

    @Test
    public void eachManagerExpandsSavesAndLoads() throws Exception {
        for (String section : SECTIONS) {
            context.deleteFile(FILE);
            // The skeleton is set before EXPAND and the slot is set to null before LOAD, so the
            // loaded playlist can only come from the saved file.
            slot(section, true).invoke(null, skeleton());
            assertEquals(section, "[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", run(section, "EXPAND", expand(true)).toString());
            assertEquals(section, "SAVED", status(section));
            Playlist expanded = (Playlist) slot(section, false).invoke(null);
            assertEquals(section, 4, expanded.size());
            assertEquals("Mivorio Podcast", expanded.title);
            assertEquals("Podcast5626", expanded.folder);
            assertEquals(section, P + "Podcast5626_Episode", expanded.ownerClassName);

            slot(section, true).invoke(null, (Playlist) null);
            assertEquals(section, "[PLAYLIST_LOADED]", run(section, "LOAD", load(DAY)).toString());
            Playlist loaded = (Playlist) slot(section, false).invoke(null);
            assertTrue(section, loaded.isSameAs(expanded) && loaded.size() == expanded.size());
            for (int i = 0; i < expanded.size(); i++) {
                assertTrue(section, loaded.getItem(i).isSameAs(expanded.getItem(i)));
            }
            assertEquals("Second steps", loaded.getItem(2).title);
            assertEquals(90, loaded.getItem(2).duration);
            assertEquals("Ann", loaded.getItem(3).artist);
            assertTrue(loaded.getItem(0).isAsset());

            assertEquals(section, "[PLAYLIST_SAVED]", run(section, "SAVE", new Intent().putExtra(EXTRA + "FILENAME", FILE)).toString());
        }
    }

    @Test
    public void loadRefusesAFileOlderThanTheMaxAge() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Podcast5626/list", "Old");
        new Playlist.PlaylistLoader(builder.addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {""}, new String[] {"remote"}).build())
            .save(context, FILE);
        // The file is dated two days back. A max age of one day refuses it as STALE, while three
        // days, or 0, accepts it.
        assertTrue(context.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 2 * DAY));

        assertEquals("[PLAYLIST_NOT_LOADED STALE]", run("5626", "LOAD", load(DAY)).toString());
        assertEquals("[PLAYLIST_LOADED]", run("5626", "LOAD", load(3 * DAY)).toString());
        assertEquals("[PLAYLIST_LOADED]", run("5626", "LOAD", load(0)).toString());
        assertEquals("Old", Podcast5626_PlaylistManager.getCurrentPlaylist().title);
    }

    /** A missing file, or one that is no playlist, ends the load; the status no longer says LOADING. */
    @Test
    public void missingOrBrokenFileEndsTheLoad() throws Exception {
        for (String section : SECTIONS) {
            context.deleteFile(FILE);
            assertEquals(section, "[PLAYLIST_NOT_LOADED NOT_FOUND]", run(section, "LOAD", load(DAY)).toString());
            // A truncated JSON document: the file exists, so the load gets as far as parsing and
            // fails with ERROR_LOADING rather than NOT_FOUND.
            try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), FILE))) {
                out.write("{\"id\": \"Podcast5626/list\", \"tracks\": [{\"title\": ".getBytes("UTF-8"));
            }
            assertEquals(section, "[PLAYLIST_NOT_LOADED ERROR_LOADING]", run(section, "LOAD", load(DAY)).toString());
            assertEquals(section, "ERROR_LOADING", status(section));
        }
        assertFalse(Podcast5626_PlaylistManager.isLoading(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void aFeedThatCannotBeReadFailsTheExpand() throws Exception {
        // With no pages served the feed cannot be read, so every manager ends EXPAND with an ERROR
        // broadcast and sends neither EXPANDED nor SAVED.
        server.pages.clear();
        for (String section : SECTIONS) {
            slot(section, true).invoke(null, skeleton());
            assertEquals(section, "[ERROR ERROR_EXPANDING]", run(section, "EXPAND", expand(true)).toString());
        }
    }
}
