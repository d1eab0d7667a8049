/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, driven by LOAD,
 * EXPAND and SAVE intent actions, and reports each outcome through LocalBroadcastManager
 * broadcasts. Every step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so the static is* helpers can read progress without a service instance. A
 * static playlist links the steps: a successful LOAD stores it, EXPAND rebuilds it from resource
 * string arrays and replaces it, and SAVE writes it to a file. CANCEL is caught in onStartCommand
 * on the main thread and sets flags that the worker thread checks after loading or building.
 */
package com.mivorio.dev22397.app273762;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

/**
 * <p>An {@link android.app.IntentService} that loads, expands and saves playlists on its worker thread
 * and reports the results through local broadcasts.</p>
 * <p>This class holds a reference to the last loaded or expanded playlist. There is no queue mechanism in place.</p>
 */
public class Podcast5629_PlaylistManager extends android.app.IntentService {

	/**
	 * Used only by getPackagePrefix.
	 */
	private static final String PACKAGE_PREFIX = "com.mivorio.dev22397.app273762.Podcast5629.PlaylistManager.";
	/**
	 * Preferences file holding the status name under STATUS_PREF_KEY; it outlives this service
	 * instance.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev22397.app273762.Podcast5629.PlaylistManager";
	private static final String STATUS_PREF_KEY = "STATUS";

	/**
	 * Actions matched in onHandleIntent; CANCEL is acted on in onStartCommand instead.
	 */
	private static final String LOAD_INTENT_NAME = "com.mivorio.dev22397.app273762.Podcast5629.PlaylistManager.action.LOAD";
	private static final String EXPAND_INTENT_NAME = "com.mivorio.dev22397.app273762.Podcast5629.PlaylistManager.action.EXPAND";
	private static final String SAVE_INTENT_NAME = "com.mivorio.dev22397.app273762.Podcast5629.PlaylistManager.action.SAVE";
	private static final String CANCEL_INTENT_NAME = "com.mivorio.dev22397.app273762.Podcast5629.PlaylistManager.action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
	 */
	private static final String PLAYLIST_LOADED_BROADCAST_NAME = "com.mivorio.dev22397.app273762.Podcast5629.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST_NAME = "com.mivorio.dev22397.app273762.Podcast5629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String EXPANDED_BROADCAST_NAME = "com.mivorio.dev22397.app273762.Podcast5629.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST_NAME = "com.mivorio.dev22397.app273762.Podcast5629.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR_BROADCAST_NAME = "com.mivorio.dev22397.app273762.Podcast5629.PlaylistManager.broadcast.ERROR";

	private static final String FILENAME_EXTRA_NAME = "com.mivorio.dev22397.app273762.PlaylistManager.extra.FILENAME";
	private static final String MAX_AGE_MILLISECS_EXTRA_NAME = "com.mivorio.dev22397.app273762.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String STATUS_EXTRA_NAME = "com.mivorio.dev22397.app273762.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_ID_EXTRA_NAME = "com.mivorio.dev22397.app273762.PlaylistManager.extra.PLAYLIST_ID";
	private static final String FILES_RES_ID_EXTRA_NAME = "com.mivorio.dev22397.app273762.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA_NAME = "com.mivorio.dev22397.app273762.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA_NAME = "com.mivorio.dev22397.app273762.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA_NAME = "com.mivorio.dev22397.app273762.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA_NAME = "com.mivorio.dev22397.app273762.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * In-memory copy of the last setStatus value; the broadcast helpers read it for the STATUS
	 * extra and onDestroy checks it for SAVING.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * used to cancel in-progress loading/saving/expansion of a playlist
	 */
	private volatile boolean cancelled;
	
	/**
	 * Assigned in onCreate; every broadcast helper relies on it being set.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it is shared across service instances and lasts as long as the process; set by
	 * broadcastLoaded, a successful EXPAND and setLoadedPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy on the main
	 * thread cancel it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	private volatile Playlist.PlaylistBuilder playlistBuilder;
	
	public Podcast5629_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Podcast5629_PlaylistManager");
	}

	/**
	 * Constructs intent to start asynch loading of a playlist - sets extras for filename and max age
	 * @param context - calling context
	 * @param filename - path to JSON file containing playlist
	 * @return Intent
	 */
	static Intent createLoadIntent(final Context context, final String filename) {

		final android.content.Intent playlistManagerIntent = new android.content.Intent(LOAD_INTENT_NAME, null,
				context, Podcast5629_PlaylistManager.class);
		playlistManagerIntent.putExtra(FILENAME_EXTRA_NAME, filename);
		// A zero max age makes loadPlaylist skip the staleness check, and because the extra is
		// present, the one-day default in onHandleIntent does not apply to these intents.
		final long maxAgeMillisecs = 0;
		playlistManagerIntent.putExtra(MAX_AGE_MILLISECS_EXTRA_NAME, maxAgeMillisecs);

		return playlistManagerIntent;

	}
	
	/**
	 * @param path - full path to playlist
	 * @param maxPlaylistAgeMillisecs - if maxAge is set and the playlist's cache age is older than maxAge, null is returned and status set to STALE
	 * @return Playlist - null if any error occurs
	 */
	private Playlist loadPlaylist(String path, final long maxPlaylistAgeMillisecs) {
		// This local hides the static field; only broadcastLoaded stores the result statically.
		Playlist loadedPlaylist = null;
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null)  {
			try {
				// Taken before load, so the age is measured from when loading began.
				final long timeNow = System.currentTimeMillis();

				playlistLoader.load(this, path);

				// A cancelled or failed load ends its LOADING status, so later loads are not refused.
				if(playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					setStatus(playlistLoader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
					return loadedPlaylist;
				}
				
				// Negative when the loader's timestamp lies in the future.
				final long ageMillisecs = timeNow - playlistLoader.timestamp;

				// a non-zero max age rejects saved playlists that are older than it
				if(maxPlaylistAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxPlaylistAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return loadedPlaylist;
				}
				
				loadedPlaylist = playlistLoader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService receives the playlist here, before onHandleIntent's cancel check,
				// so it gets it even when the load is then reported as cancelled.
				AudioService.onPlaylistLoaded(loadedPlaylist);

			} catch (final java.io.FileNotFoundException fnfe) {
				loadedPlaylist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final java.io.IOException ioe) {
				loadedPlaylist = null;
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}

	/**
	 * Returns the status last saved by the PlaylistManager, or UNKNOWN if none was saved.
	 */
	static PlaylistStatus getStatus(final android.content.ContextWrapper anyContext) {
		PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = anyContext.getSharedPreferences(PREFERENCES_NAME, 
				Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(STATUS_PREF_KEY)) {
			// Enum.valueOf throws IllegalArgumentException if the stored text is not a
			// PlaylistStatus name.
			savedStatus = PlaylistStatus.valueOf(
					prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return savedStatus;
	}
	
public static String getPackagePrefix() {
	return PACKAGE_PREFIX;
}	
	 /**
	  * Lets other classes replace the shared playlist that later EXPAND and SAVE intents work on.
	  */
	 static void setLoadedPlaylist(final Playlist loadedPlaylist) {
		Podcast5629_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * @param filename - relative path
	 */
	private void savePlaylist(final Playlist savePlaylist, final String filename) {

		// Bad input is rejected before SAVING is recorded, so the status moves straight to
		// ERROR_SAVING.
		if(savePlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// While SAVING, onDestroy leaves the loader running and isSavingOrExpanding reports true.
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(savePlaylist);

		if (playlistLoader == null) {
			return;
		}
		
		try {

			playlistLoader.save(this, filename);

			// The status is set before broadcasting, so receivers that call getStatus see SAVED.
			setStatus(PlaylistStatus.SAVED);	
			final Intent savedIntent = new Intent();
			savedIntent.setAction(PLAYLIST_SAVED_BROADCAST_NAME);
			savedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			savedIntent.putExtra(FILENAME_EXTRA_NAME, filename);
			broadcastManager.sendBroadcast(savedIntent);
			
		} catch (final java.io.IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;
		
		final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			final SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString(STATUS_PREF_KEY, newStatus.name());
				// commit() writes synchronously on the worker thread, so a static getStatus call
				// made right after reads the new value.
				prefsEdit.commit();
			}
		}
	}

	/**
	 * 
	 * @param filename - if null the key, value pair will be omitted
	 * @param playlistId - if null the key, value pair will be omitted
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR_BROADCAST_NAME);
		errorIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		// Reads the status field when sending, so callers run setStatus first to put the right
		// status in the extra.
		errorIntent.putExtra(STATUS_EXTRA_NAME, status.name());
		if(filename != null) {
			errorIntent.putExtra(FILENAME_EXTRA_NAME, filename);
		}
		if(playlistId != null) {
			errorIntent.putExtra(PLAYLIST_ID_EXTRA_NAME, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

/**
 * Checks whether the saved status is EXPANDING
 */
static boolean isExpanding(final android.content.ContextWrapper context) {
	
	// Reads the persisted status, not the field, so it works without a running service instance.
	final PlaylistStatus savedStatus = getStatus(context);
			
	if (savedStatus == PlaylistStatus.EXPANDING) {
		return true;
	}
	return false;
}

static boolean isLoadingOrExpanding(final android.content.ContextWrapper context) {
	final PlaylistStatus savedStatus = getStatus(context);
			
	if (savedStatus == PlaylistStatus.LOADING || savedStatus == PlaylistStatus.EXPANDING) {
		return true;
	}
	return false;
}

static boolean isSavingOrExpanding(final android.content.ContextWrapper anyContext) {	
	final PlaylistStatus savedStatus = getStatus(anyContext);
		
	if (savedStatus == PlaylistStatus.SAVING || savedStatus == PlaylistStatus.EXPANDING) {
		return true;
	} else {
		return false;
	}
}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained here because onCreate runs before any intent reaches onHandleIntent.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Stops any loading or expansion still in progress.
	 */
	@Override
	public void onDestroy() {

		// the loader is left alone while saving
		if (status != PlaylistStatus.SAVING) {
			// The loader is cancelled by assigning its state field, the same way onStartCommand
			// does it.
			if(playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;
			}
		}
		
		if(playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}	
	
	/**
	 * Handles the LOAD, EXPAND and SAVE actions; each one sets the status and broadcasts its result.
	 * CANCEL is handled in onStartCommand.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			String filename; 
			long maxPlaylistAgeMillisecs;
			if (LOAD_INTENT_NAME.equals(action)) {

				// Set before the filename check, so isLoadingOrExpanding is true from the start of
				// handling.
				setStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra(FILENAME_EXTRA_NAME);
				// defaults to one day
				maxPlaylistAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA_NAME
						, 86400000L);
				
				// An empty filename is treated the same as a missing one.
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				final Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillisecs);
				
				// a cancel request may have arrived while loading - do not broadcast the playlist
				if (cancelled == true
						|| (playlistLoader != null && playlistLoader.isCancelled() == true)
						|| (playlistBuilder != null && playlistBuilder.isCancelled() == true)) 
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {	
					broadcastLoaded(filename, playlist);
				} else {
					broadcastNotLoaded(filename);
				}
				
			} else if (EXPAND_INTENT_NAME.equals(action)) {
				Playlist expandedPlaylist = null;
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// A local copy, so a concurrent setLoadedPlaylist cannot swap the playlist partway
				// through expansion.
				final Playlist loadedPlaylist = Podcast5629_PlaylistManager.loadedPlaylist;

				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// Captured so the error broadcasts can carry the id.
				final String loadedPlaylistId = loadedPlaylist.id;
				
				// Each resource id defaults to 0 when its extra is absent, and getStringArray then
				// throws Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA_NAME
						, 0);
				
				final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA_NAME
						, 0);
				
				final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA_NAME
						, 0);
				
				final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA_NAME
						, 0);
				
				filename = intent.getStringExtra(FILENAME_EXTRA_NAME);
				
				// A null filename passes this test; if saving is requested, savePlaylist then
				// reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA_NAME, false);
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist != null ? loadedPlaylist.id : null);
					expandedPlaylist = null;
				} else if(loadedPlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
	
						// Stored in the field so that onStartCommand and onDestroy can cancel the
						// build.
						playlistBuilder = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
						if (playlistBuilder != null) {
							final String[] expandedFiles = resources.getStringArray(filesResId);
							final String[] expandedTitles = resources.getStringArray(titlesResId);
							final String[] expandedDescriptions = resources.getStringArray(descriptionsResId);
							final String[] expandedTypes = resources.getStringArray(trackTypesResId);
	
							// Copy items which will be used in expanded playlist from the
							// playlist which was loaded to be expanded.
							playlistBuilder.description = loadedPlaylist.description;
							playlistBuilder.author = loadedPlaylist.author;
							playlistBuilder.link = loadedPlaylist.link;
							playlistBuilder.detailActivityClassName = loadedPlaylist.ownerClassName;
							playlistBuilder.imageUrl = loadedPlaylist.imageUrl;
							expandedPlaylist = playlistBuilder
									.addTracks(expandedFiles, expandedTitles, expandedDescriptions, expandedTypes)
									.build();
						}
					}
	
				}
	
				// Checked after build, so a cancel that arrives during the build turns the result
				// into CANCELLED_EXPANDING even when a playlist was produced.
				if (playlistBuilder != null && playlistBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylistId);
				} else if (expandedPlaylist != null) {
					
					setStatus(PlaylistStatus.EXPANDED);
					
					// Receives the expanded playlist; the static field is
					// replaced only below.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null) {
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(EXPANDED_BROADCAST_NAME);
						expandedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

						// the expanded playlist replaces the loaded one
						Podcast5629_PlaylistManager.loadedPlaylist = expandedPlaylist;
						expandedIntent.putExtra(PLAYLIST_ID_EXTRA_NAME, expandedPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					
					// Runs after the EXPANDED broadcast, so the status then moves on to SAVING and
					// ends as SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, loadedPlaylistId);
				}
			} else if (SAVE_INTENT_NAME.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the shared field holds: the last loaded or expanded playlist, or
				// null, which savePlaylist turns into ERROR_SAVING.
				final Playlist savePlaylist = Podcast5629_PlaylistManager.loadedPlaylist;
				final String filenameToSave = intent.getStringExtra(FILENAME_EXTRA_NAME);
				
				savePlaylist(savePlaylist, filenameToSave);
			} else if (CANCEL_INTENT_NAME.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	private void broadcastNotLoaded(final String filename) {
		final Intent notLoadedIntent = new Intent();
		notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_NAME);
		notLoadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		// Status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
		notLoadedIntent.putExtra(STATUS_EXTRA_NAME, status.name());
		notLoadedIntent.putExtra(FILENAME_EXTRA_NAME, filename);
		broadcastManager.sendBroadcast(notLoadedIntent);
	}

	private void broadcastLoaded(final String filename, final Playlist playlist) {
		if(playlist != null) {
			final Intent loadedIntent = new Intent();
			loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST_NAME);
			loadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			// Stored before sending, so receivers that call getLoadedPlaylist get this playlist.
			loadedPlaylist = playlist;
			loadedIntent.putExtra(FILENAME_EXTRA_NAME, filename);
			loadedIntent.putExtra(PLAYLIST_ID_EXTRA_NAME, playlist.id);
			broadcastManager.sendBroadcast(loadedIntent);
		}
	}
	
	 @Override 
	 public int onStartCommand(final Intent intent, int flags, int startId) {
		 // Runs on the main thread, so a CANCEL takes effect while the worker is still busy with
		 // an earlier intent; super still queues the intent, and onHandleIntent ignores it.
		 if(intent != null) {
			 final String receivedAction = intent.getAction();
			 if(CANCEL_INTENT_NAME.equals(receivedAction)) {
				 // Nothing in this class clears the flag, so later LOAD intents handled by this
				 // instance report CANCELLED_LOADING, and later EXPAND intents report
				 // CANCELLED_EXPANDING.
				 cancelled = true;
				 if (playlistLoader != null) {
					 playlistLoader.state = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;
				 }
				 if (playlistBuilder != null) {
				 	playlistBuilder.cancel();
				 }
				 // stop service after pending tasks once cancelled
				 stopSelf();
			 }
		 }
		 return super.onStartCommand(intent, flags, startId);
	 }

}
