/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the branch by intent action in onHandleIntent, while onStartCommand acts on CANCEL at
 * once on the main thread. Each step records a PlaylistStatus through setStatus, which sets the
 * volatile field and also commits the name to shared preferences, so the static readStatus,
 * isLoading, isSaving and isExpanding checks work from any context without this instance. A loaded
 * or expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE then read, so
 * those need a prior successful LOAD or a setCurrentPlaylist call. Results go out as local
 * broadcasts carrying the filename, the playlist id or the status name.
 */
package com.mivorio.dev22397.app273762;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast5625_PlaylistManager extends IntentService {
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Reads the status that setStatus last committed to the preferences file, giving UNKNOWN when
     * the key is absent; the stored string goes through valueOf, so a value that is not a constant
     * name throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev22397.app273762.Podcast5625.PlaylistManager", 0);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the preferences file name plus a dot, which is also the start of every action string
     * here; extra keys use a shorter prefix without the Podcast5625 part.
     */
    public static String getPrefix() {
        return "com.mivorio.dev22397.app273762.Podcast5625.PlaylistManager.";
    }

    /**
     * Set only by a CANCEL in onStartCommand on the main thread and read on the worker thread,
     * hence volatile; no code here sets it back to false, so it stays true for the rest of this
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it is shared by every instance and outlives the service object within the
     * process.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Mirrors the last value given to setStatus in this instance; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast send its name, and onDestroy checks it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and builder of the request now running are kept in fields so that onStartCommand
     * and onDestroy, on the main thread, can cancel work the worker thread is doing.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    public Podcast5625_PlaylistManager() {
        super("Podcast5625_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent with a maximum age of 0, which makes loadPlaylist accept the
     * saved file however old it is; a LOAD intent without this extra gets 86400000 ms (24 h)
     * instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev22397.app273762.Podcast5625.PlaylistManager.action.LOAD", null, context,
                Podcast5625_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the read succeeded and the file is fresh enough. Otherwise it
     * returns null: STALE for a file that is too old, NOT_FOUND or ERROR_LOADING for exceptions,
     * CANCELLED_LOADING or ERROR_LOADING when the loader cancelled or failed. Example: with a maximum of
     * 86400000 and a file written 25 h earlier, age is 90000000, so the result is STALE. A
     * timestamp in the future gives a negative age, which is also stale unless the maximum is <=
     * 0.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // The loader goes into the field before load runs, so a CANCEL that arrives during the
        // read can mark it cancelled.
        loader = new Playlist.PlaylistLoader();
        Playlist newPlaylist = null;
        if (loader != null) {
            try {
                // Age is measured from when loading starts, so time spent reading does not make
                // the file count as older.
                long loadStart = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long date = loader.timestamp;
                    long age = loadStart - date;
                    // A non-positive maximum age accepts a saved playlist of any age.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        newPlaylist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent stores it in
                        // currentPlaylist; if a cancel is seen after this point, AudioService has
                        // still been told but no PLAYLIST_LOADED broadcast follows.
                        AudioService.onPlaylistLoaded(newPlaylist);
                        return newPlaylist;
                    }
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } else {
                    setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                    return newPlaylist;
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Saves through a new loader that wraps the playlist and then broadcasts PLAYLIST_SAVED; a
     * null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
     * ERROR broadcast that carries the filename when it is not null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means a CANCEL during the save marks this save loader,
            // while onDestroy leaves it alone as long as the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction("com.mivorio.dev22397.app273762.Podcast5625.PlaylistManager.broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(i);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously on the worker thread, so a readStatus from another component
     * right after this call already sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev22397.app273762.Podcast5625.PlaylistManager", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the status field's current name, so callers set the status first for the broadcast to
     * report the right cause; the filename and playlist id extras are left out when null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev22397.app273762.Podcast5625.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code seed or replace the playlist that EXPAND and SAVE work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as both loading and saving, so callers of either check see the service busy
     * during an expansion.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager; the lifecycle runs onCreate before any intent
        // reaches onHandleIntent.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader still pending or running is marked cancelled unless a save is under way, so a save
     * in progress is left to finish, while a running or pending builder is cancelled in any
     * status.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev22397.app273762.Podcast5625.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is committed before the filename is checked, so a status query at that
                // moment already reports loading.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms applies only when the intent carries no max-age
                // extra.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
                // Any of the three cancel signals wins over a loaded playlist, which is then
                // neither stored nor broadcast.
                if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (newPlaylist != null) {
                    if (newPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction("com.mivorio.dev22397.app273762.Podcast5625.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on a successful, uncancelled load; a failed
                        // load leaves the previous playlist in place.
                        currentPlaylist = newPlaylist;
                        i.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.FILENAME", filename);
                        i.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                    return;
                } else {
                    // STATUS here is STALE, NOT_FOUND or ERROR_LOADING.
                    Intent i = new Intent();
                    i.setAction("com.mivorio.dev22397.app273762.Podcast5625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.STATUS", status.name());
                    i.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(i);
                    return;
                }
            } else if ("com.mivorio.dev22397.app273762.Podcast5625.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from currentPlaylist; when it is null, control falls to
                // ERROR_EXPANDING with neither filename nor id.
                playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // A missing resource id extra gives 0, for which getStringArray throws
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.FILENAME");
                    boolean save = false;
                    // Only an empty filename turns off saving; a null filename still reads the
                    // save flag and later makes savePlaylist report ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    Playlist newPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The builder gets the current playlist's id and title and copies
                                // its description, author, image URL, link and owner class name
                                // before the tracks from the four resource arrays are added.
                                expander = new Playlist.PlaylistBuilder(playlistId, playlist.title);
                                if (expander != null) {
                                    final String[] filenames = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.description = playlist.description;
                                    expander.author = playlist.author;
                                    expander.imageUrl = playlist.imageUrl;
                                    expander.link = playlist.link;
                                    expander.detailActivityClassName = playlist.ownerClassName;
                                    newPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                        // Cancellation is checked after build, so a builder cancelled during the
                        // build is reported as CANCELLED_EXPANDING even if it returned a playlist.
                        if (expander != null && expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                            return;
                        } else if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Receives the expanded playlist, before currentPlaylist is replaced.
                            AudioService.onPlaylistExpanded(newPlaylist);
                            if (newPlaylist != null) {
                                Intent i = new Intent();
                                i.setAction("com.mivorio.dev22397.app273762.Podcast5625.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = newPlaylist;
                                i.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                                broadcastManager.sendBroadcast(i);
                            }
                            // The save runs after the EXPANDED broadcast and moves the stored
                            // status on to SAVING, then SAVED or ERROR_SAVING, so a later
                            // readStatus reports the save result rather than EXPANDED.
                            if (save) {
                                savePlaylist(newPlaylist, filename);
                            }
                            return;
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                            return;
                        }
                    }
                    // Reached only from the cancelled branch above, which has already sent an
                    // ERROR; this sends a second one, with CANCELLED_EXPANDING when the builder
                    // field is cancelled and ERROR_EXPANDING otherwise.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if ("com.mivorio.dev22397.app273762.Podcast5625.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds; when it is null, savePlaylist turns SAVING
                // into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.FILENAME"));
                return;
            } else if ("com.mivorio.dev22397.app273762.Podcast5625.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL can reach the loader or
     * builder the worker thread is still running; stopSelf then asks the system to stop the
     * service, which leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev22397.app273762.Podcast5625.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
