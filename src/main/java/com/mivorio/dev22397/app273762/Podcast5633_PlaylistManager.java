/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome as an in-process local broadcast. Progress is kept as a
 * PlaylistStatus that setStatus writes both to a volatile field and to private SharedPreferences,
 * so the static isLoading, isExpanding and isSaving queries can read it from any component. The
 * static currentPlaylist links the jobs: a successful load sets it, an expand builds a new
 * playlist from it plus string-array resources and replaces it, and a save writes it to a file. A
 * cancel intent is handled in onStartCommand on the main thread, so it takes effect while a job is
 * still running.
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

public class Podcast5633_PlaylistManager extends IntentService {
	
	/**
	 * ACTION_BASE and BROADCAST_BASE both begin with the string returned by getActionPrefix and
	 * add "action." or "broadcast."; the extras use a separate prefix without the Podcast5633
	 * part.
	 */
	private static final String ACTION_BASE = "com.mivorio.dev22397.app273762.Podcast5633.PlaylistManager.action.";
	/**
	 * ACTION_LOAD is the only public action; the other action constants are private.
	 */
	public static final String ACTION_LOAD = ACTION_BASE + "LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + "SAVE";
	
	private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

	private static final String BROADCAST_BASE = "com.mivorio.dev22397.app273762.Podcast5633.PlaylistManager.broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	/**
	 * Sent by broadcastError with the current status name as an extra, which is how receivers tell
	 * a cancelled job from a load, expand or save failure.
	 */
	private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

	private static final String EXTRA_BASE = "com.mivorio.dev22397.app273762.PlaylistManager.extra.";
	private static final String FILENAME = EXTRA_BASE + "FILENAME";
	private static final String MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	private static final String PLAYLIST_MANAGER_STATUS = EXTRA_BASE + "STATUS";
	private static final String PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	private static final String FILES_RESOURCE_ARRAY_ID = EXTRA_BASE + "FILES_RES_ID";
	private static final String TITLES_RESOURCE_ARRAY_ID = EXTRA_BASE + "TITLES_RES_ID";
	private static final String DESCS_RESOURCE_ARRAY_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RESOURCE_ARRAY_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

	/**
	 * Used only when a LOAD intent has no MAX_AGE_MILLISECS extra: 86400000 ms is 24 hours. A
	 * value of zero or below turns the age check off.
	 */
	private static final long MAX_AGE_LOAD_MILLISECS_DEFAULT = 86400000L;

    /**
     * Holds the last value given to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it to report why a job ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev22397.app273762.Podcast5633.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance and is shared with setCurrentPlaylist and
     * getCurrentPlaylist; EXPAND and SAVE act on whatever it holds when they run.
     */
    private static Playlist currentPlaylist;
    /**
     * These volatile fields are written by onStartCommand and onDestroy on the main thread and
     * read by onHandleIntent on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private LocalBroadcastManager broadcaster;


	public Podcast5633_PlaylistManager() {
		super("Podcast5633_PlaylistManager");
	}
	
	/**
	 * The max age of 0 makes loadPlaylist skip the staleness check, so a stored playlist of any
	 * age is accepted.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast5633_PlaylistManager.class);
        intent.putExtra(FILENAME, playlistFileName);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	/**
	 * Loads through a fresh PlaylistLoader kept in playlistLoader, where onStartCommand and
	 * onDestroy can cancel it. Returns the playlist only when the load neither failed nor was
	 * cancelled and the data is fresh enough; every other path returns null and records the reason
	 * in the status.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMs) {
		Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
                // Taken before loading, so the time spent reading the file is not counted toward
                // the playlist's age.
                long currentTime = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long timeDiff = currentTime - playlistLoader.timestamp;
					// Stale when the saved timestamp lies in the future or is older than maxAgeMs.
					// Example: maxAgeMs 86400000 and a timestamp 90000000 ms old give timeDiff
					// 90000000 > 86400000, so the status becomes STALE and null is returned; with
					// maxAgeMs 0 the whole test is false.
					if ((maxAgeMs > 0) && ((timeDiff < 0) || (timeDiff > maxAgeMs))) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
					}
					playlist = playlistLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist here, before onHandleIntent stores it in
                    // currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(playlistLoader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch has to come
                // first to yield the separate NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
				e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

    /**
     * Returns the status last committed by setStatus, or UNKNOWN when nothing was stored. A stored
     * string that is not a PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
          if (sharedPreferences.contains(STATUS)) {
              String playlistStatusStr = sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
              playlistStatus = PlaylistStatus.valueOf(playlistStatusStr);
          }
        }
        return playlistStatus;
    }

    /**
     * Returns the common start of ACTION_BASE and BROADCAST_BASE, which lets a receiver match this
     * service's actions and broadcasts by prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev22397.app273762.Podcast5633.PlaylistManager.";
    }

    /**
     * Supplies the playlist that a later EXPAND or SAVE job will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves only when the playlist is non-null and fileName is neither null nor empty; any other
     * case, or an IOException from save, sets ERROR_SAVING and sends the error broadcast with the
     * file name. Success sets SAVED and sends PLAYLIST_SAVED. The loader built here also replaces
     * playlistLoader.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean resultOK = false;
        if (playlist != null) {
            if (fileName != null && !"".equals(fileName)) {
                setStatus(PlaylistStatus.SAVING);
                playlistLoader = new Playlist.PlaylistLoader(playlist);
                if (playlistLoader != null) {
                    try {
                        playlistLoader.save(this, fileName);
                        resultOK = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (resultOK) {
            setStatus(PlaylistStatus.SAVED);

            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra(FILENAME, fileName);
            broadcaster.sendBroadcast(localIntent);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }

    }

    /**
     * commit writes synchronously, so a getStatus call made right after this returns the new value
     * from any context of the app.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(STATUS, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Either identifier may be null and is then left out of the intent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        localIntent.putExtra(PLAYLIST_MANAGER_STATUS, status.name());
        if (fileName != null) {
            localIntent.putExtra(FILENAME, fileName);
        }
        if (playlistId != null) {
            localIntent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both queries report true
     * during an expand.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A pending or running loader is marked cancelled unless a save is in progress, leaving a
     * running save alone; a pending or running expander is cancelled in every case.
     */
    @Override
    public void onDestroy () {
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if ((playlistLoader.isPending() || playlistLoader.isRunning())) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if ((playlistExpander.isPending() || playlistExpander.isRunning())) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

	/**
	 * Runs on the IntentService worker thread; queued intents are handled one after another, each
	 * finishing before the next starts.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is committed before the file name is checked, so isLoading reports true
                // from the start of the job.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(FILENAME);
                long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, MAX_AGE_LOAD_MILLISECS_DEFAULT);
                Playlist playlist = null;
                // A null or empty file name ends the job at once with ERROR_LOADING and an error
                // broadcast carrying that name.
                if (fileName != null && !fileName.equals("")) {
                    playlist = loadPlaylist(fileName, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // Checked after the load returns, so a cancel that reached onStartCommand during
                // loading takes precedence over any result.
                if (cancelled
                        || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (null != playlist) {
                    if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on this success path, so a failed or stale
                        // load keeps the previous playlist.
                        currentPlaylist = playlist;
                        localIntent.putExtra(FILENAME, fileName);
                        localIntent.putExtra(PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(localIntent);
                    }
                } else {
                    // The status (STALE, NOT_FOUND or ERROR_LOADING) tells receivers why
                    // there is no playlist.
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(PLAYLIST_MANAGER_STATUS, status.name());
                    localIntent.putExtra(FILENAME, fileName);
                    broadcaster.sendBroadcast(localIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // With no current playlist there is nothing to expand: the job ends with
                // ERROR_EXPANDING and an error broadcast with neither file name nor id.
                if (currentPlaylist != null) {
                    // Missing resource ids default to 0; Resources.getStringArray throws
                    // Resources.NotFoundException for an id that names no array.
                    int filesResId = intent.getIntExtra(FILES_RESOURCE_ARRAY_ID, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RESOURCE_ARRAY_ID, 0);
                    int descResId = intent.getIntExtra(DESCS_RESOURCE_ARRAY_ID, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RESOURCE_ARRAY_ID, 0);
                    String fileName = intent.getStringExtra(FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null file name passes this test, so the save flag is still read and
                    // savePlaylist then reports ERROR_SAVING; only an empty name turns saving off.
                    if (!"".equals(fileName)) {
                        saveAfterExpanding  = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if (null != currentPlaylist) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder starts from the current playlist's id and title, and the
                            // following lines copy its other metadata, with ownerClassName
                            // becoming detailActivityClassName, so only the track list comes from
                            // the resource arrays.
                            playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                            if (playlistExpander != null) {
                                String[] filesResArray = resources.getStringArray(filesResId);
                                String[] titlesResArray = resources.getStringArray(titlesResId);
                                String[] descResArray = resources.getStringArray(descResId);
                                String[] trackTypesResArray = resources.getStringArray(trackTypesResId);
                                playlistExpander.author = currentPlaylist.author;
                                playlistExpander.imageUrl = currentPlaylist.imageUrl;
                                playlistExpander.description = currentPlaylist.description;
                                playlistExpander.link = currentPlaylist.link;
                                playlistExpander.detailActivityClassName = currentPlaylist.ownerClassName;

                                // The four arrays are passed in the order files, titles,
                                // descriptions, track types.
                                expandedPlaylist = playlistExpander.addTracks(filesResArray, titlesResArray, descResArray, trackTypesResArray).build();
                            }
                        }
                    }

                    Intent localIntent;
                    // A cancel from onStartCommand during addTracks or build takes precedence over
                    // a built playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if (expandedPlaylist != null) {
                        // EXPANDED is set before the broadcast and any save; a requested save then
                        // moves the status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Called before currentPlaylist is replaced; AudioService receives the
                        // expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast is sent, so a receiver calling
                            // getCurrentPlaylist sees the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            localIntent.putExtra(PLAYLIST_ID, currentPlaylist.id);
                            broadcaster.sendBroadcast(localIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its inputs are valid; with a null
                // currentPlaylist or an empty name it goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
	}

    /**
     * Runs on the main thread for each start request, before the superclass queues the intent, so
     * a cancel reaches a job already running on the worker thread; the cancel intent is still
     * passed on to the superclass.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if ((intent != null ) && ACTION_CANCEL.equals(intent.getAction())) {
            // Nothing resets cancelled, so any later LOAD or EXPAND handled by this same instance
            // also ends as cancelled.
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
