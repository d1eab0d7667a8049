/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step records its status both in a volatile field and in private SharedPreferences, so the
 * static helpers such as isLoadingOrExpanding can read it from any ContextWrapper. Results go out
 * as local broadcasts carrying a filename, a playlist id or a status name. A loaded or expanded
 * playlist replaces the static currentPlaylist, which ACTION_EXPAND builds from and ACTION_SAVE
 * writes out, so those two need an earlier load or setCurrentPlaylist call. Cancel requests are
 * handled in onStartCommand on the main thread, which sets flags the worker checks after each
 * step.
 */
package com.mivorio.dev22397.app273762;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev22397.app273762.Playlist.PlaylistBuilder;
import com.mivorio.dev22397.app273762.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast5627_PlaylistManager extends IntentService {

	/**
	 * Must stay first: the action constants below are built from PFX in textual order, e.g.
	 * "com.mivorio.dev22397.app273762.Podcast5627.PlaylistManager.action.LOAD".
	 */
	private static final String PFX = Podcast5627_PlaylistManager.getActionPrefix();
	
	private static final String ACTION_LOAD = PFX + "action.LOAD";
	private static final String ACTION_EXPAND = PFX + "action.EXPAND";
    protected static final String ACTION_SAVE = PFX + "action.SAVE";
	protected static final String ACTION_CANCEL = PFX + "action.CANCEL";
	
	/**
	 * Broadcast actions are sent through LocalBroadcastManager, so only receivers registered in
	 * this app's process get them.
	 */
	protected static final String ACTION_PLAYLIST_SAVED = PFX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_LOADED = PFX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = PFX + "broadcast.PLAYLIST_NOT_LOADED";
    protected static final String ACTION_ERROR = PFX + "broadcast.ERROR";
	private static final String ACTION_PLAYLIST_EXPANDED = PFX + "broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Extra names use their own fixed prefix without the project segment, so they do not share PFX
	 * with the actions.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev22397.app273762.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev22397.app273762.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev22397.app273762.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev22397.app273762.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev22397.app273762.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev22397.app273762.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev22397.app273762.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev22397.app273762.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev22397.app273762.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * setStatus stores the enum name under this key in this preferences file, and readStatus
	 * parses it back with valueOf.
	 */
	private static final String STATUS_KEY = "STATUS";
	private static final String PLAYLIST_STATUS_PREFS = "com.mivorio.dev22397.app273762.Podcast5627.PlaylistManager";
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so the playlist outlives each service instance, which ends once its queue is empty.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent uses them on the worker.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only onStartCommand sets this, and nothing resets it, so every later load or expand in the
	 * same instance also ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Podcast5627_PlaylistManager() {
		super("Podcast5627_PlaylistManager");
	}
	
	/**
	 * The max age of 0 turns the age check in loadPlaylist off; without this extra, onHandleIntent
	 * would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast5627_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null on cancel, failure, a stale file or a missing file, and the status tells which
	 * one happened. Example: maxAge 86,400,000 with a file saved 90,000,000 ms ago gives STALE,
	 * and a timestamp in the future (negative age) is stale too.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;

		loader = new PlaylistLoader();
		if (loader == null) {
			return playlist;
		}

		try {
			// The time is taken before loading, so the load's own duration does not add to the
			// age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);

			// A cancelled or failed load ends its LOADING status, so later loads are not refused.
			if (loader.isCancelled() || loader.isFailed()) {
				setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				return playlist;
			}

			long age = now - loader.timestamp;

			if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			} else {
				// AudioService hears of the playlist before onHandleIntent broadcasts it.
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				// inform the AudioService of the new playlist
				AudioService.onPlaylistLoaded(playlist);
			}

		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; a stored string that names no constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper host) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = host.getSharedPreferences(PLAYLIST_STATUS_PREFS, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(STATUS_KEY)) {
			String statusStr = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}

		return status;
	}

	/**
	 * The trailing dot lets callers append suffixes such as "action.LOAD" directly.
	 */
	public static String getActionPrefix() {
		final String PACKAGE = "com.mivorio.dev22397.app273762";
		final String PROJECT =  "Podcast5627";
        return PACKAGE + "." + PROJECT + "." + "PlaylistManager" + ".";
	}

	/**
	 * Lets other code set the base for expand and save without running a load.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends as ERROR_SAVING plus an error broadcast,
	 * and nothing is written.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// save the given playlist with the given filename on a background thread
		setStatus(PlaylistStatus.SAVING);

		// The loader is built around the playlist so it can write it, and onDestroy sees it as the
		// current loader.
		loader = new PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			// broadcast changes
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is set first so broadcastError, which reads it, sends the new value; commit writes
	 * synchronously, so a readStatus right after sees it.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_STATUS_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, playlistStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Always carries the current status name; the filename and the playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Podcast5627_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the stored status rather than the field, so they work from any context
	 * even when no service instance exists.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// initialize a LocalBroadcastManager
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs after the queue empties or after stopSelf; the cancel marks set here are what the
	 * worker's checks after loading or building detect.
	 */
	@Override
	public void onDestroy() {
		// cancel a running load unless a playlist is being saved
		if (status != PlaylistStatus.SAVING 
				&& loader != null 
				&& (loader.isPending() || loader.isRunning())
			) {
			loader.state = PlaylistLoader.LoaderCancelMode.CANCELLED;
		}

		// the playlist expander
		if (expander != null 
				&& (expander.isPending() || expander.isRunning())
			) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// we are asked to load a playlist
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24*60*60*1000 = 86,400,000 ms (one day), used only when the
				// caller gives no max age.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				
				// A cancel that arrives during the load discards even a successfully read
				// playlist, and CANCELLED_LOADING replaces FRESH.
				if (cancelled 
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())
					) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist == null) {
					// could not load playlist
					Intent intent2 = new Intent();
					intent2.setAction(ACTION_PLAYLIST_NOT_LOADED);
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					// Status here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					intent2.putExtra(Podcast5627_PlaylistManager.EXTRA_STATUS, status.name());
					intent2.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent2);

					return;
				}
				
				// broadcast changes
				if (playlist != null) {			
					Intent intent2 = new Intent();
					intent2.setAction(ACTION_PLAYLIST_LOADED);
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					
					// update our concept of the current playlist
					currentPlaylist = playlist;
					
					intent2.putExtra(EXTRA_FILENAME, filename);
					intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(intent2);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist playlist = null;
				
				// Takes a local copy, so a setCurrentPlaylist call during the build does not
				// change this run.
				final Playlist cp = currentPlaylist;
				if (cp != null) {
					playlistId = cp.id;
					
					// Missing extras default to 0, which is not a valid resource id, so
					// getStringArray throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, cp.id);
					} else if (cp != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// build the expanded playlist from the given string-array resources
							expander = new PlaylistBuilder(cp.id, cp.title);
							final PlaylistBuilder builder = expander;
							if (builder != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								builder.description = cp.description;
								builder.imageUrl = cp.imageUrl;
								builder.author = cp.author;
								builder.link = cp.link;
								builder.detailActivityClassName = cp.ownerClassName;

								playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
	
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
	
					// This is reached when getResources returned null and no build ran.
					if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						
						// inform the AudioService, passing the expanded playlist
						AudioService.onPlaylistExpanded(playlist);			

						// broadcast changes
						if (playlist != null) {			
							Intent intent2 = new Intent();
							intent2.setAction(ACTION_PLAYLIST_EXPANDED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							
							// update our concept of the current playlist
							currentPlaylist = playlist;
							
							intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intent2);
						}
						
						// The save runs after the broadcast, and its SAVED or ERROR_SAVING status
						// replaces EXPANDED.
						if (savePlaylist) {
							savePlaylist(playlist, filename);
						}
					}
				} else {
					// No current playlist to expand, so the error broadcast carries neither a
					// filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
	
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist makes savePlaylist end as ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// a busy worker at once. The CANCEL intent is still passed on to super, and onHandleIntent
		// ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			// cancel loading
			if (loader != null) {
				loader.state = PlaylistLoader.LoaderCancelMode.CANCELLED;
			}
			
			// cancel expanding
			if (expander != null) {
				expander.cancel();
			}

			// stopSelf ends the service, which leads to onDestroy.
			stopSelf();
		}		
		return super.onStartCommand(intent, flags, startId);
	}
	

}
