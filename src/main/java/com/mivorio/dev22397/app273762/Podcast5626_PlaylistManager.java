/*
 * Loads, expands and saves a playlist on the IntentService worker thread, recording each step as a
 * PlaylistStatus persisted to shared preferences and reporting results as local broadcasts.
 * onHandleIntent dispatches LOAD, EXPAND and SAVE: LOAD and SAVE go through a
 * Playlist.PlaylistLoader in loadPlaylist and savePlaylist, while EXPAND builds a new playlist
 * from four string-array resources with a Playlist.PlaylistBuilder. The loaded or expanded
 * playlist is kept in a static field that EXPAND and SAVE act on and that other classes read
 * through getCurrentPlaylist. CANCEL is handled in onStartCommand on the main thread, so it can
 * flag and cancel work that is already running.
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

public class Podcast5626_PlaylistManager extends IntentService {

    /**
     * Preferences file holding the persisted status, which lets the static helpers below read the
     * last state without a service instance.
     */
    private static final String PREFS_NAME = "com.mivorio.dev22397.app273762.Podcast5626.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";
    /**
     * Static, so it outlives each service instance; set by a successful LOAD or EXPAND and by
     * setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * The loader, the expander and the cancelled flag are volatile because onStartCommand and
     * onDestroy read or change them on the main thread while onHandleIntent uses them on the
     * worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
     * broadcast send this value, so the status must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL and not reset in this class, so any later LOAD or EXPAND handled by the same
     * instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Creates an intent that makes this service load the given playlist file without an age limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev22397.app273762.Podcast5626.PlaylistManager.action.LOAD", null, context, Podcast5626_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 turns off the age check in loadPlaylist; an intent that lacks this
        // extra gets the one-day default in onHandleIntent instead.
        intent.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads the playlist from the given file.
     * Returns null if loading was cancelled, failed or the file is older than the allowed age.
     *
     * @param filename    Playlist file to load.
     * @param maxAgeMills Maximum allowed age of the file in millis; 0 or less means no limit.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMills) {
        Playlist playlist = null;
        // Stored in the field before loading starts, so that a CANCEL or onDestroy can cancel this
        // load while it runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if ((playlistLoader != null)) {
            try {
                // The age is measured from the moment the load was requested, not from when
                // reading finished.
                long start = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long lastModified = playlistLoader.timestamp;
                    // Example: with maxAgeMills 86,400,000 (one day) and a file timestamp
                    // 90,000,000 ms before start, elapsed exceeds the limit and the result is
                    // STALE; a timestamp later than start gives a negative elapsed, which is also
                    // treated as stale.
                    long elapsed = (start - lastModified);
                    if (((maxAgeMills > 0) && ((elapsed < 0) || (elapsed > maxAgeMills)))) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the playlist here, before onHandleIntent
                        // stores it and sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else {
                    // Cancellation is checked first so that a cancelled load is not reported as an
                    // error.
                    setStatus(playlistLoader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored; a stored string is turned back into the
     * constant with valueOf, so it must match an enum name exactly.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREF_STATUS)) {
                String statusString = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    /**
     * The prefix of this service's actions and broadcasts.
     */
    public static String getPrefix() {
        return "com.mivorio.dev22397.app273762.Podcast5626.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Podcast5626_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips saving and falls through to ERROR_SAVING
     * with an error broadcast; on success the status becomes SAVED and PLAYLIST_SAVED carries the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if ((playlist != null && filename != null && !("".equals(filename)))) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping the playlist to save; onDestroy leaves
            // it alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                if (false) throw new IOException();

                playlistLoader.save(this, filename);

                saved = true;
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.mivorio.dev22397.app273762.Podcast5626.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(savedIntent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a caller of readStatus in another component sees the new
     * value as soon as this returns; the write blocks the calling thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is the current status field; filename and playlist ID are added only when
     * they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev22397.app273762.Podcast5626.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the instance field, so they report the
     * last recorded state even when the service is not running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        // EXPANDING also counts as loading here.
        return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
    }

    public Podcast5626_PlaylistManager() {
        super("Podcast5626_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any onHandleIntent call, so the broadcast manager is always set
        // before a result is sent.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        boolean threaded = false;

        // A save in progress is not interrupted; otherwise a loader that is still pending or
        // running is cancelled by setting its state, and the expander is cancelled whatever the
        // status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                threaded = ((playlistLoader.isPending()) || (playlistLoader.isRunning())) ? true : false;
                if (threaded) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            threaded = ((playlistExpander.isPending()) || (playlistExpander.isRunning())) ? true : false;
            if (threaded) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD: needs a non-empty filename; the outcome is one of PLAYLIST_LOADED,
            // PLAYLIST_NOT_LOADED or an error broadcast.
            if ("com.mivorio.dev22397.app273762.Podcast5626.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.FILENAME");
                // Defaults to 86,400,000 ms (one day) when the extra is absent.
                long maxAgeMills = intent.getLongExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((filename == null || "".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMills);
                    // Cancellation can come from the flag, the loader or an expander left from an
                    // earlier EXPAND in the same instance; any one of them turns the result into
                    // CANCELLED_LOADING.
                    if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist == null) {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.mivorio.dev22397.app273762.Podcast5626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status explains the miss: STALE, NOT_FOUND or ERROR_LOADING.
                            notLoadedIntent.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        } else {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction("com.mivorio.dev22397.app273762.Podcast5626.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast, so
                                // receivers that call getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.FILENAME", filename);
                                loadedIntent.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev22397.app273762.Podcast5626.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND works on the current playlist, so one must already be loaded or set;
                // otherwise it ends at once with ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = playlistToExpand.id;
                // Each of these extras names a string-array resource; the four arrays are passed
                // to addTracks in this order.
                int filesResId = intent.getIntExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.FILENAME");
                // Saving needs the flag and a filename that is not empty; a null filename passes
                // this check and savePlaylist then reports ERROR_SAVING.
                boolean save = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                } else if (playlistToExpand != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field so that a CANCEL or onDestroy can cancel the build
                        // while addTracks runs.
                        playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The new playlist keeps the source's metadata; its owner class name
                            // becomes the builder's detail activity class name.
                            playlistExpander.description = playlistToExpand.description;
                            playlistExpander.imageUrl = playlistToExpand.imageUrl;
                            playlistExpander.author = playlistToExpand.author;
                            playlistExpander.link = playlistToExpand.link;
                            playlistExpander.detailActivityClassName = playlistToExpand.ownerClassName;
                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancelled build is reported as CANCELLED_EXPANDING before the null-result
                // check, so it is not mistaken for ERROR_EXPANDING.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.mivorio.dev22397.app273762.Podcast5626.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast so that receivers read the expanded
                        // playlist.
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // The save runs after PLAYLIST_EXPANDED is sent, so receivers get that
                    // broadcast first and then PLAYLIST_SAVED or an error.
                    if (save) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
            } else if ("com.mivorio.dev22397.app273762.Podcast5626.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is recorded first so that onDestroy does not cancel the loader during the
                // save.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev22397.app273762.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev22397.app273762.Podcast5626.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect at once
     * instead of waiting behind the intent being handled; it is still passed on to super and
     * reaches onHandleIntent, which does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
        	String action = intent.getAction();
        	if ("com.mivorio.dev22397.app273762.Podcast5626.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
