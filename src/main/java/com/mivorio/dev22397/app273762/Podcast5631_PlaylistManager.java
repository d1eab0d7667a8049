/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent picks a path by intent action:
 * loadPlaylist, the builder-based expansion, or savePlaylist. Each step records a PlaylistStatus
 * both in the status field and in private shared preferences, so static helpers such as
 * isExpanding can read progress from any Context. The loaded or expanded playlist is kept in the
 * static currentPlaylist, which expand and save read, so a load or setCurrentPlaylist must come
 * first. Cancellation arrives on the main thread through onStartCommand or onDestroy and marks the
 * volatile loader and builder, which the worker checks after its steps.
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
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Podcast5631_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the main thread by ACTION_CANCEL and read on the worker thread, hence volatile;
	 * nothing resets it for the life of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader and builder of the task in progress are volatile so that onStartCommand and
	 * onDestroy, on the main thread, see the objects the worker thread created and can cancel
	 * them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;

	public Podcast5631_PlaylistManager() {
		super("Podcast5631_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any loading or expanding that is still under way.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			// A load is cancelled only outside SAVING, because during a save the same loader field
			// holds the save loader, and the save is left to finish.
			loader.state = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;
		}
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Static so it outlives a single service instance; a successful load or expand sets it, as
	 * does setCurrentPlaylist, and expand and save read it.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist startingPlaylist) {
		currentPlaylist = startingPlaylist;
	}

	// Intent constants
	private static final String ACTION_PREFIX = "com.mivorio.dev22397.app273762.Podcast5631.PlaylistManager.";
	public static String getActionPrefix() { return ACTION_PREFIX; }

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String EXTRA_FILENAME = "com.mivorio.dev22397.app273762.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev22397.app273762.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev22397.app273762.PlaylistManager.extra.PLAYLIST_ID";

	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev22397.app273762.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev22397.app273762.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev22397.app273762.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev22397.app273762.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev22397.app273762.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_STATUS = "com.mivorio.dev22397.app273762.PlaylistManager.extra.STATUS";

	private static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String PREFS_NAME = "com.mivorio.dev22397.app273762.Podcast5631.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	/**
	 * Builds an intent that makes this service load the specified playlist.
	 * If the service is already performing a task this action will be queued.
	 * 
	 * @see IntentService
	 */
	static Intent buildLoadIntent(Context context, String defaultPlaylistFileName) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Podcast5631_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, defaultPlaylistFileName);
		// A maximum age of zero makes loadPlaylist accept the file however old it is.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Returns the playlist only when the file loads and is fresh enough, otherwise null with the
	 * reason left in status; it sends no broadcast itself and leaves that to onHandleIntent.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist loaded = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				// Returns null; the caller's cancel check decides what is reported.
				if (loader.isCancelled() || loader.isFailed()) {
					// Cancelled or failed while loading
					setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				} else {
					// Age of the stored file from its saved timestamp: with maxAgeMillisecs
					// 86,400,000, a file saved 90,000,000 ms ago is STALE, and so is one whose
					// timestamp lies in the future, giving a negative elapsed.
					long elapsed = now - loader.timestamp;
					if (maxAgeMillisecs <= 0 || !(elapsed < 0 || elapsed > maxAgeMillisecs)) {
						loaded = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent replaces
						// currentPlaylist and sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(loaded);
					} else {
						loaded = null;
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file yields NOT_FOUND rather than ERROR_LOADING, so the
				// PLAYLIST_NOT_LOADED broadcast can tell the two apart.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loaded;
	}

	private void savePlaylist(Playlist toSave, String fileName) {
		// A null playlist, as when nothing has been loaded yet, or a null or empty name ends at
		// ERROR_SAVING with an ERROR broadcast.
		if (toSave == null || fileName == null || "".equals(fileName)) {
			// problem!
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The save reuses the loader field, which is why onDestroy leaves the loader alone while
		// status is SAVING.
		loader = new Playlist.PlaylistLoader(toSave);
		if (loader != null) {
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);

				Intent notifySaved = new Intent();
				notifySaved.setAction(PLAYLIST_SAVED);
				notifySaved.addCategory(Intent.CATEGORY_DEFAULT);
				notifySaved.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(notifySaved);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/**
	 * Reads the status persisted by setStatus, so it works from any component without a reference
	 * to the running service; it gives UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus statusFromPrefs = PlaylistStatus.UNKNOWN;
		SharedPreferences appSettings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (appSettings != null && appSettings.contains(PREF_STATUS)) {
			statusFromPrefs = PlaylistStatus.valueOf(appSettings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN
					.name()));
		}
		return statusFromPrefs;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences appSettings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (appSettings != null) {
			SharedPreferences.Editor editor = appSettings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				// commit writes synchronously, so a getStatus call right after this sees the new
				// value.
				editor.commit();
			}
		}
	}

	/**
	 * Receivers tell error kinds apart by EXTRA_STATUS; the file name and playlist id are added
	 * only when they are known.
	 */
	private void broadcastError(String loadFileName, String playlistId) {
		Intent error = new Intent();
		error.setAction(ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if (loadFileName != null) {
			error.putExtra(EXTRA_FILENAME, loadFileName);
		}
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(error);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent runs queued intents one by
			// one, so a cancel seen only there would wait until the current task finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, cancel included, is still queued for onHandleIntent, where the cancel
		// branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String loadFileName = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit defaults to one day, 24*60*60*1000 = 86,400,000 ms.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)24*60*60*1000);
				if (loadFileName != null && !"".equals(loadFileName)) {
					Playlist loadedPlaylist = loadPlaylist(loadFileName, maxAgeMillisecs);

					// did someone destroy us during load?
					if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
						// A cancel overrides whatever status loadPlaylist set, and it is reported
						// through ERROR rather than PLAYLIST_NOT_LOADED.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(loadFileName, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent notifyLoad = new Intent();
							notifyLoad.setAction(PLAYLIST_LOADED);
							notifyLoad.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast, so receivers
							// that call getCurrentPlaylist get the new one.
							currentPlaylist = loadedPlaylist;
							notifyLoad.putExtra(EXTRA_FILENAME, loadFileName);
							notifyLoad.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(notifyLoad);
						}
					} else {
						// Here status holds STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist,
						// and it is sent so receivers know why nothing loaded.
						Intent notifyLoad = new Intent();
						notifyLoad.setAction(PLAYLIST_NOT_LOADED);
						notifyLoad.addCategory(Intent.CATEGORY_DEFAULT);
						notifyLoad.putExtra(EXTRA_STATUS, status.name());
						notifyLoad.putExtra(EXTRA_FILENAME, loadFileName);
						broadcastManager.sendBroadcast(notifyLoad);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(loadFileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the shared playlist; with none loaded it ends at
				// ERROR_EXPANDING with neither file name nor id.
				Playlist curPlaylist = currentPlaylist;
				String startingPlaylistId = null;
				Playlist expandedPlaylist = null;
				if (curPlaylist != null) {
					startingPlaylistId = curPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String toSaveFileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test, and savePlaylist later rejects it with
					// ERROR_SAVING.
					final boolean saveFile = (!"".equals(toSaveFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// did someone destroy us during expansion?
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, curPlaylist.id);
					} else if (curPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder keeps the current playlist's id, title and metadata and
							// takes its tracks from the four string-array resources named in the
							// intent.
							builder = new Playlist.PlaylistBuilder(curPlaylist.id, curPlaylist.title);
							if (builder != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String [] trackTypes = resources.getStringArray(trackTypesResId);

								builder.author = curPlaylist.author;
								builder.description = curPlaylist.description;
								builder.imageUrl = curPlaylist.imageUrl;
								builder.category = curPlaylist.category;
								builder.detailActivityClassName = curPlaylist.ownerClassName;
								expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// did someone destroy us during expansion?
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, startingPlaylistId);
					} else if (expandedPlaylist != null) {
						// The order is fixed: AudioService gets the expanded playlist first, then
						// currentPlaylist is replaced and PLAYLIST_EXPANDED is sent, and only
						// after that does an optional save run.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent notifyExpand = new Intent();
							notifyExpand.setAction(PLAYLIST_EXPANDED);
							notifyExpand.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							notifyExpand.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(notifyExpand);
						}
						if (saveFile) {
							// When the save runs, it moves the final status from EXPANDED to SAVED
							// or ERROR_SAVING.
							savePlaylist(expandedPlaylist, toSaveFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, startingPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the shared playlist holds at this moment, whether it was loaded
				// or expanded.
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}
}
