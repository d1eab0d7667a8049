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
 * Runs LOAD, EXPAND and SAVE one at a time on a worker thread. The status is persisted so other
 * components can read it with readStatus. Playlists are handed over through the static
 * loadedPlaylist, and broadcasts carry only the filename and id.
 */
public class Podcast5632_PlaylistManager extends IntentService {

    // The LOAD intent
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    
    // Builds a LOAD intent for the given playlist file
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null,
                context,
                Podcast5632_PlaylistManager.class);
        // A null or empty filename makes LOAD end with ERROR_LOADING. A max age of 0 turns off the
        // age check in loadPlaylist, which applies only when maxAge > 0.
        intent.putExtra(EXTRA_FILENAME, filename);
        // Always load, regardless of the playlist's age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    // The EXPAND intent
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";

    // The SAVE intent
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";

    // The CANCEL intent
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    // The filename extra
    private static final String EXTRA_FILENAME = "com.mivorio.dev22397.app273762.PlaylistManager.extra.FILENAME";

    // Maximum age of loaded playlist in milliseconds
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev22397.app273762.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Resource ids of the string arrays the playlist is expanded from
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev22397.app273762.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev22397.app273762.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev22397.app273762.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev22397.app273762.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Saving also needs EXTRA_FILENAME. An empty name skips the save, and a null one ends in
     * ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev22397.app273762.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Status name sent with error and not-loaded broadcasts
    static final String EXTRA_STATUS = "com.mivorio.dev22397.app273762.PlaylistManager.extra.STATUS";

    // Id of the playlist a broadcast refers to
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev22397.app273762.PlaylistManager.extra.PLAYLIST_ID";

    // Broadcast when LOAD completes
    public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";

    // Broadcast when EXPAND completes
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";

    // Broadcast when SAVE completes
    public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

    // Broadcast when LOAD, EXPAND or SAVE fail
    public static final String BROADCAST_PLAYLIST_ERROR = getPrefix() + "broadcast.ERROR";

    // Broadcast when LOAD fails
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    
    /**
     * Status lives in this file rather than only in the field, so it outlives the service
     * instance.
     */
    private static final String PLAYLIST_MANAGER_SHARED_PREFS = "com.mivorio.dev22397.app273762.Podcast5632.PlaylistManager";

    // Key of the status stored in SharedPreferences
    private static final String PREF_STATUS = "STATUS";
    
    /**
     * Common prefix of every action and broadcast name, e.g. prefix + "action.LOAD".
     */
    public static String getPrefix() {
        return "com.mivorio.dev22397.app273762.Podcast5632.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored string that is not a
     * PlaylistStatus name makes valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        // read the status stored by the last execution
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    /**
     * Receivers of LOADED or EXPANDED read the playlist here; the broadcast holds only its id.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
    	Podcast5632_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // Keep track of the current status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static Playlist loadedPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set on the main thread by CANCEL and read on the worker thread, hence volatile. Nothing
     * resets it, so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;
    
    /**
     * Replaced by every load and every save, so cancelling always targets the most recent one.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * The name is passed to IntentService for its worker thread.
     */
    public Podcast5632_PlaylistManager() {
        super("Podcast5632_PlaylistManager");
    }

    /**
     * Called when the IntentService is first created.
     */
    @Override
    public void onCreate() {
        // ALWAYS call super.onCreate() first
        super.onCreate();
        // Create broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when the IntentService is no longer being used and is being destroyed.
     */
    @Override
    public void onDestroy() {
        // Cancel loading or expanding, unless saving
        if (status != PlaylistStatus.SAVING) {
            // A running save is left alone so the file gets written completely.
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            	playlistLoader.state = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;
            }
        }
        // Expansion is cancelled whatever the status.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        // ALWAYS call super.onDestroy() at the end
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent is ignored.
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Set first so isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the max age defaults to one day: 1000 * 60 * 60 * 24 =
                // 86,400,000 ms.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

                Playlist playlist = null;

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Any of three flags counts as cancelled. These are this instance's flag, the
                // loader's state, and the expander kept from an earlier EXPAND.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    // cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    // Any parsed playlist is dropped, and loadedPlaylist keeps its previous value.
                    broadcastError(filename, null);
                } else {

                	if (playlist != null) {

                		if (playlist != null) {
                			// Keep the loaded playlist in a static field rather than passing it in the intent
                			final Intent broadcast = new Intent();
                			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                			// Stored before the broadcast is sent, so receivers find it through
                			// getLoadedPlaylist.
                			loadedPlaylist = playlist;
                			broadcast.putExtra(EXTRA_FILENAME, filename);
                			broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                			broadcastManager.sendBroadcast(broadcast);
                		}           
                		
                	} else {
                		// EXTRA_STATUS gives the reason set by loadPlaylist, e.g. STALE, NOT_FOUND
                		// or ERROR_LOADING.
                		final Intent broadcast = new Intent();
                		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                		broadcast.putExtra(EXTRA_STATUS, status.name());
                		broadcast.putExtra(EXTRA_FILENAME, filename);
                		broadcastManager.sendBroadcast(broadcast);
                	}
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Get the playlist from the static field
                final Playlist playlist = loadedPlaylist;
                // EXPAND needs an earlier LOAD or EXPAND to have set loadedPlaylist.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured before building, so cancel and error broadcasts name the source
                // playlist.
                String expandedPlaylistId = playlist.id;

                // Translatable arrays of Strings
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Determine if we're also going to save the expanded playlist
                boolean saving = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expanded = null;

                // Also true if a CANCEL reached this instance before this EXPAND started.
                if (cancelled) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);

                } else if (playlist != null) {

                    Resources resources = getResources();
                    if (resources != null) {

                        playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (playlistExpander != null) {

                            // Each of the four res-id extras must name a string array. A missing
                            // extra gives id 0, which getStringArray rejects with
                            // Resources.NotFoundException.
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] types = resources.getStringArray(trackTypesResId);

                            // Copy the original playlist values that we need before adding the list
                            // of expanded tracks
                            playlistExpander.description = playlist.description;
                            playlistExpander.link = playlist.link; 
                            playlistExpander.detailActivityClassName = playlist.ownerClassName;
                            playlistExpander.author = playlist.author;
                            playlistExpander.imageUrl = playlist.imageUrl;

                            // Build the new playlist
                            expanded = playlistExpander.addTracks(files, titles, descriptions, types).build();
                        }
                    }
                }

                // A cancel may arrive while the tracks are being built. Checking here means a
                // cancelled expansion never replaces loadedPlaylist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                } else {

                	if (expanded != null) {

                		setStatus(PlaylistStatus.EXPANDED);

                		// AudioService is given the expanded playlist, before loadedPlaylist
                		// switches to the expanded one.
                		AudioService.onPlaylistExpanded(expanded);

                		if (expanded != null) {
                			// Keep the expanded playlist in a static field rather than passing it in the intent
                			final Intent broadcast = new Intent();
                			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                			loadedPlaylist = expanded;
                			broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                			broadcastManager.sendBroadcast(broadcast);
                		}           
                		
                	} else {
                		// Also reached when getResources returned null. The return skips any save.
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, expandedPlaylistId);
                		return;
                	}
                	
                	// Runs after the EXPANDED broadcast, so receivers see EXPANDED before SAVED or
                	// the save error.
                	if (saving) {
                		savePlaylist(expanded, filename);
                	}
                }

            } else if (ACTION_SAVE.equals(action)) {

                // Saves whatever loadedPlaylist holds at this moment. If it is null, the result is
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Save the current playlist
                savePlaylist(loadedPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here, CANCEL is handled in onStartCommand

            }

        }

    }

    // Try to load a playlist file
    private Playlist loadPlaylist(String filename, long maxAge) {

        // Returns null when the file is stale, missing, unreadable, cancelled or failed. After a
        // cancelled or failed open, the status is CANCELLED_LOADING or ERROR_LOADING.
        Playlist playlist = null;
        // Kept in a field so onDestroy and CANCEL can mark it cancelled from the main thread.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return playlist;
        }
        try {
            // Note that we return null if cancelled or failed
            long now = System.currentTimeMillis();
            // The current time was read before open, so the time spent opening does not add to the
            // age.
            playlistLoader.load(this, filename);
            if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                // give up if cancelled
                setStatus(playlistLoader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            // Example: timestamp 1,000,000 and now 1,800,000 give an age of 800,000 ms. That is
            // under the 86,400,000 default, so the file is parsed.
            long age = now - playlistLoader.timestamp;
            // A negative age, meaning a timestamp later than now, is treated as stale. A maxAge of
            // 0 or less skips the check entirely.
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                // no longer good enough!
                playlist = null;
                setStatus(PlaylistStatus.STALE);
            } else {
            	playlist = playlistLoader.readPlaylist(this);
            	setStatus(PlaylistStatus.FRESH);
            	// This runs before onHandleIntent checks for cancellation, so AudioService hears
            	// of the playlist even if the load is then reported cancelled.
            	AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e1) {
            // This catch must precede IOException, because FileNotFoundException is a subclass of
            // it.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    // Try to save a playlist
    private void savePlaylist(Playlist playlist, String filename) {

        // On failure, the status is set before broadcastError so the broadcast carries
        // ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // While SAVING, onDestroy leaves the loader running; a CANCEL still marks it.
        setStatus(PlaylistStatus.SAVING);

        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, filename);
            // Set before the broadcast, so receivers that call readStatus see SAVED.
            setStatus(PlaylistStatus.SAVED);
            // signal to the Activity that the Playlist has been saved
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status, so callers set the error status first. The filename and id are
     * added only when they are non-null.
     */
    private void broadcastError(String filename, String id) {
        // Broadcast errors to the Activity
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * This method is invoked on the main thread to respond to
     * calls to start the service. It is used here to catch the
     * CANCEL request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled on the main thread so a cancel takes effect while onHandleIntent is still busy.
        // A queued intent would wait behind the running job.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Take note that we've been asked to cancel, so that when we
            // complete the LOAD or EXPAND we can see that we've been cancelled.
            cancelled = true;
            // cancel loading or expanding
            if (playlistLoader != null) {
            	playlistLoader.state = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // just stop self
            this.stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
