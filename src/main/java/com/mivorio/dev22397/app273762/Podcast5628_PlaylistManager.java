/*
 * Runs playlist load, expand and save requests as an Android IntentService, saving each step's
 * status in shared preferences and reporting results as local broadcasts. onHandleIntent picks a
 * branch by the intent action. A cancel action is caught earlier, in onStartCommand on the main
 * thread, so it can flag the loader or builder that the worker thread is busy with. A successful
 * load or expand stores the playlist in a static field, which expand and save then read, so one of
 * those must come after a load or setCurrentPlaylist. AudioService is told of each loaded or
 * expanded playlist before the broadcast goes out.
 */
package com.mivorio.dev22397.app273762;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService queues intents and handles them one at a time on one worker thread, so a load,
 * expand or save never overlaps another inside one instance.
 */
public class Podcast5628_PlaylistManager extends IntentService {

    /**
     * Shared-preferences file that holds only the last status name, written by setStatus and read
     * by readStatus.
     */
    static private final String PREFS_NAME = "com.mivorio.dev22397.app273762.Podcast5628.PlaylistManager";
    static private final String KEY_STATUS = "STATUS";

    /**
     * Builds an explicit load intent for this service; the max age of 0 makes the age test in
     * loadPlaylist pass for any saved copy, because it accepts maxAgeInMilliSecs <= 0.
     */
    static Intent createLoadIntent (Context context, String filename) {
        Intent intent = new Intent(getLoadAction(), null, context, Podcast5628_PlaylistManager.class);
        intent.putExtra(getExtraFilename(), filename);
        intent.putExtra(getExtraMaxAgeMilliSecs(), 0L);
        return intent;
    }

    /**
     * These are volatile because the worker thread writes them while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request; nothing in this class resets it, so later requests handled by the
     * same instance also report as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Replaced on every load and every save, so it always refers to the most recent file
     * operation.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Static, so the playlist outlives this service instance and is shared with the static getters
     * and setters below.
     */
    static private Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    static private final String ACTION_PREFIX = "com.mivorio.dev22397.app273762.Podcast5628.PlaylistManager.";
    static public String getActionPrefix() { return ACTION_PREFIX; }

    // Extras use a prefix that differs from the action prefix.
    static private final String EXTRA_PREFIX = "com.mivorio.dev22397.app273762.PlaylistManager.extra.";

    /**
     * Request actions: each one selects a branch in onHandleIntent.
     */
    static private final String getLoadAction() { return getActionPrefix() + "action.LOAD"; }
    static private final String getExpandAction() { return getActionPrefix() + "action.EXPAND"; }
    static private final String getSaveAction() { return getActionPrefix() + "action.SAVE"; }
    static private final String getCancelAction() { return getActionPrefix() + "action.CANCEL"; }

    /**
     * Result actions, sent only through LocalBroadcastManager, so they reach receivers in this
     * process alone.
     */
    static private final String getPlaylistLoadedAction() { return getActionPrefix() + "broadcast.PLAYLIST_LOADED"; }
    static private final String getPlaylistNotLoadedAction() { return getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED"; }
    static private final String getPlaylistExpandedAction() { return getActionPrefix() + "broadcast.PLAYLIST_EXPANDED"; }
    static private final String getPlaylistSavedAction() { return getActionPrefix() + "broadcast.PLAYLIST_SAVED"; }
    static private final String getErrorAction() { return getActionPrefix() + "broadcast.ERROR"; }

    /**
     * The FILENAME and STATUS keys are used both in incoming requests and in outgoing broadcasts.
     */
    static private final String getExtraFilename() { return EXTRA_PREFIX + "FILENAME"; }
    static private final String getExtraMaxAgeMilliSecs() { return EXTRA_PREFIX + "MAX_AGE_MILLISECS"; }
    static private final String getExtraPlaylistID() { return EXTRA_PREFIX + "PLAYLIST_ID"; }
    static private final String getExtraStatus() { return EXTRA_PREFIX + "STATUS"; }
    static private final String getExtraFileResID() { return EXTRA_PREFIX + "FILES_RES_ID"; }
    static private final String getExtraTitleResID() { return EXTRA_PREFIX + "TITLES_RES_ID"; }
    static private final String getExtraDescriptionResID() { return EXTRA_PREFIX + "DESCRIPTIONS_RES_ID"; }
    static private final String getExtraTrackTypeResID() { return EXTRA_PREFIX + "TRACK_TYPES_RES_ID"; }
    static private final String getExtraSaveAfterExpanding() { return EXTRA_PREFIX + "SAVE_AFTER_EXPANDING"; }

    public Podcast5628_PlaylistManager() {
        super("Podcast5628_PlaylistManager");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before the intent is queued, so cancellation reaches work already running;
        // super still queues the intent, and onHandleIntent later ignores it.
        if (intent != null && getCancelAction().equals(intent.getAction()))
        {
            this.cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every result is sent through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any asynch operation that's running.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null)
            return;

        final String action = intent.getAction();
        if (getLoadAction().equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(getExtraFilename());
            // Without the extra the limit is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day;
            // createLoadIntent always sends 0.
            final long maxAgeInMilliSecs = intent.getLongExtra(getExtraMaxAgeMilliSecs(), 1000L * 60 * 60 * 24);
            // A null or empty name fails at once; with null the error broadcast carries no
            // filename, because broadcastError skips null extras.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);

            // Cancellation is tested before the null check, so a cancelled load reports an error
            // instead of not-loaded.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                // Loading was cancelled.  Set status and send an error broadcast.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else if (playlist == null) {
                // Couldn't load the playlist.  Send a not-loaded broadcast.
                Intent i = new Intent();
                i.setAction(getPlaylistNotLoadedAction());
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status loadPlaylist set, e.g. STALE or NOT_FOUND, so receivers can
                // tell why nothing was loaded.
                i.putExtra(getExtraStatus(), status.name());
                i.putExtra(getExtraFilename(), filename);
                broadcastManager.sendBroadcast(i);
            }
            else {
                if (playlist != null) {
                    // Send a success broadcast.
                    Intent i = new Intent();
                    i.setAction(getPlaylistLoadedAction());
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist changes only on success; a failed load keeps the earlier
                    // playlist.
                    currentPlaylist = playlist;
                    i.putExtra(getExtraFilename(), filename);
                    i.putExtra(getExtraPlaylistID(), playlist.id);
                    broadcastManager.sendBroadcast(i);
                }
            }
        }
        else if (getExpandAction().equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            Playlist oldPlaylist = currentPlaylist;
            // Expanding needs a playlist from an earlier load or setCurrentPlaylist.
            if (oldPlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String oldPlaylistId = oldPlaylist.id;
            // Each ID must name a string-array resource; a missing extra gives 0.
            int fileResID = intent.getIntExtra(getExtraFileResID(), 0);
            int titleResID = intent.getIntExtra(getExtraTitleResID(), 0);
            int descResID = intent.getIntExtra(getExtraDescriptionResID(), 0);
            int trackTypeResID = intent.getIntExtra(getExtraTrackTypeResID(), 0);
            String filename = intent.getStringExtra(getExtraFilename());

            boolean saveAfterExpanding = false;
            // A null filename still reads the flag, because "".equals(null) is false; savePlaylist
            // then rejects the null name and broadcasts ERROR_SAVING.
            if (!"".equals(filename)) {
                saveAfterExpanding = intent.getBooleanExtra(getExtraSaveAfterExpanding() , false);
            }

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylist.id);
            }
            else {
                Resources res = getResources();
                if (res != null) {
                    // The builder keeps the old id and title and copies the old metadata, so the
                    // expanded playlist takes the old one's place under the same id.
                    expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                    if (expander != null) {
                        String[] fileNames = res.getStringArray(fileResID);
                        String[] titles = res.getStringArray(titleResID);
                        String[] descriptions = res.getStringArray(descResID);
                        String[] trackTypes = res.getStringArray(trackTypeResID);
                        expander.author = oldPlaylist.author;
                        expander.imageUrl = oldPlaylist.imageUrl;
                        expander.description = oldPlaylist.description;
                        expander.link = oldPlaylist.link;
                        expander.detailActivityClassName = oldPlaylist.ownerClassName;
                        playlist = expander
                                .addTracks(fileNames, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }

            // Tested first, so a builder cancelled mid-build reports as cancelled even if build
            // returned a playlist.
            if (expander != null && expander.isCancelled()) {
                // Expanding was cancelled.  Set status and send an error broadcast.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylistId);
            }
            else if (playlist == null) {
                // Couldn't expand the playlist.  Send an error broadcast.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, oldPlaylistId);
            }
            else {
                // Send a success broadcast.
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded playlist before currentPlaylist is replaced.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent i = new Intent();
                    i.setAction(getPlaylistExpandedAction());
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    i.putExtra(getExtraPlaylistID(), playlist.id);
                    broadcastManager.sendBroadcast(i);
                }
                // Runs after the expanded broadcast, so receivers get that broadcast and then a
                // separate saved or error broadcast.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            }
        }
        else if (getSaveAction().equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(getExtraFilename());
            // With no current playlist, savePlaylist ends in ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        }
        else if (getCancelAction().equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * Returns a playlist only when the load succeeds and the data is fresh enough; otherwise it
     * returns null and leaves the reason in status: STALE, NOT_FOUND, ERROR_LOADING or
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist (String filename, long maxAgeInMilliSecs) {

        Playlist playlist = null;

        // Stored in the field so onStartCommand and onDestroy can cancel it mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus newStatus;
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // If the loader ends cancelled or failed, null is returned with the status that says
                // so.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long ageInMilliSecs = now - loader.timestamp;
                    // Example with a one-day limit (86,400,000): a timestamp 7,200,000 ms old is
                    // FRESH, one 90,000,000 ms old is STALE, and a negative age is STALE; any
                    // limit <= 0 accepts every age.
                    if (maxAgeInMilliSecs <= 0 || (ageInMilliSecs >= 0 && ageInMilliSecs <= maxAgeInMilliSecs)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else {
                    setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                }
                // Returning here skips the setStatus call after the catch blocks, so that call
                // only runs when an exception was caught.
                return playlist;
            } catch (FileNotFoundException e) {
                // Must come before the IOException catch, since FileNotFoundException is a
                // subclass and would otherwise never be reached here.
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(newStatus);
        }

        return playlist;
    }

    /**
     * Writes the playlist through a new loader and broadcasts SAVED or an error; a null playlist
     * or a null or empty filename goes straight to ERROR_SAVING.
     */
    private void savePlaylist (Playlist playlist, String filename) {
        boolean success = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set before the write starts, so onDestroy leaves this loader to finish.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    success = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (success) {
            setStatus(PlaylistStatus.SAVED);
            // Send a success broadcast.
            Intent i = new Intent();
            i.setAction(getPlaylistSavedAction());
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(getExtraFilename(), filename);
            broadcastManager.sendBroadcast(i);
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Gives UNKNOWN when no status has been written; otherwise the stored value is an enum name
     * written by setStatus.
     */
    static PlaylistStatus readStatus (ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * commit writes synchronously, so readStatus called from another component sees the new status
     * once this returns.
     */
    private void setStatus (PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers call setStatus first; null filename or id extras
     * are left out.
     */
    private void broadcastError (String filename, String playlistID) {
        Intent i = new Intent();
        i.setAction(getErrorAction());
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(getExtraStatus(), status.name());
        if (filename != null) {
            i.putExtra(getExtraFilename(), filename);
        }
        if (playlistID != null) {
            i.putExtra(getExtraPlaylistID(), playlistID);
        }
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    static boolean isLoading(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here, and also as saving in isSaving below, while
        // isExpanding checks EXPANDING alone.
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    static boolean isSaving(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }
}
