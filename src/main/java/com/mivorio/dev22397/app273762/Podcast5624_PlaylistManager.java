/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each result goes out as a local broadcast. Every step writes its status to SharedPreferences, so
 * other components can query progress through the static getters without binding to the service.
 * The static currentPlaylist links the three actions: a successful load or expand stores it, and
 * later expand and save requests act on whatever is stored there. Cancel requests are handled in
 * onStartCommand on the main thread, so they can reach a loader or builder that is already running
 * on the worker.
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

public class Podcast5624_PlaylistManager extends IntentService
{
	/**
	 * Written on the worker thread but read in onDestroy on the main thread, hence volatile; it
	 * always mirrors the last value written to the preferences by setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true in this class, so after one cancel every later load or expand handled
	 * by the same service instance reports a cancelled status.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader for a load and also for a save, because savePlaylist replaces it; onDestroy
	 * relies on status to tell which one it is.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	private LocalBroadcastManager broadcastManager;

	private static Playlist currentPlaylist;

	public Podcast5624_PlaylistManager()
	{
		super("Podcast5624_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check, since loadPlaylist only compares ages when the
	 * limit is above 0.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast5624_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Must exist before any intent is handled, because every branch of onHandleIntent ends in
		// a broadcast through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While SAVING, loader refers to the save loader, so it is not flagged cancelled here. The
		// expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// Written before the work starts, so isLoading reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Intents without the extra get a one-day limit: 24·60·60·1000 = 86,400,000 ms.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L*60L*60L*1000L);

				// A null filename gives an error broadcast without a filename extra. An empty one
				// sends "".
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAge);

					// The result is thrown away if a cancel was seen in any form. That includes an
					// expander left over from an earlier expand request. When this happens,
					// CANCELLED_LOADING replaces whatever status loadPlaylist set, even FRESH.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
					{
						// loadPlaylist has already set the status (STALE, NOT_FOUND or
						// ERROR_LOADING), and it goes out with this broadcast.
						if (playlist == null)
						{
							Intent intent1 = new Intent();
							intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intent1.addCategory(Intent.CATEGORY_DEFAULT);
							intent1.putExtra(EXTRA_STATUS, status.name());
							intent1.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(intent1);
						}
						else
						{
							if (playlist != null)
							{
								Intent intent1 = new Intent();
								intent1.setAction(BROADCAST_PLAYLIST_LOADED);
								intent1.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast is sent, so a receiver calling
								// getCurrentPlaylist gets the new playlist.
								currentPlaylist = playlist;
								intent1.putExtra(EXTRA_FILENAME, filename);
								intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(intent1);
							}
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a snapshot so the whole expand works on one playlist, even if
				// setCurrentPlaylist is called meanwhile.
				Playlist playlist = currentPlaylist;

				Playlist expandedPlaylist = null;

				if (playlist == null)	// no current playlist to expand
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					String playlistId = playlist.id;

					// All four array resource IDs must be supplied. A missing extra becomes 0,
					// which is not a resource ID that getStringArray can resolve.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// A null filename passes this test, because !"".equals(null) is true, so the
					// flag is read. savePlaylist then rejects the null with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) ?
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else
					{
						if (playlist != null)
						{
							Resources resources = getResources();
	
							if (resources != null)
							{
								// The builder takes id and title here, and the remaining metadata
								// is copied field by field below. ownerClassName maps onto
								// detailActivityClassName.
								expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
								if (expander != null)
								{
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);

									expander.description = playlist.description;
									expander.sourceUrl = playlist.sourceUrl;
									expander.fileType = playlist.fileType;
									expander.sortOrder = playlist.sortOrder;
									expander.detailActivityClassName = playlist.ownerClassName;
									expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// Checked before success, so a cancel that arrives while build() runs wins
					// even when a playlist was produced.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService hears of the expanded playlist before currentPlaylist is
						// replaced and the broadcast goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null)
						{
							Intent intent1 = new Intent();
							intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent1.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							intent1.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(intent1);
						}

						// Runs inside the same request, so the status moves EXPANDED, then SAVING,
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Called on the main thread as each intent arrives, before it is queued, so a cancel takes
	 * effect while the worker is still busy. stopSelf() leads to onDestroy. The intent is still
	 * passed to super, so it is queued and reaches onHandleIntent as a no-op.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;

				if (expander != null)
					expander.cancel();

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The second parameter is a maximum age in milliseconds; 0 or less skips the check. For
	 * example, with a limit of 86,400,000 and a file timestamp 90,000,000 ms before now, the age
	 * exceeds the limit, so the status becomes STALE and null is returned. A timestamp in the
	 * future gives a negative age and is also treated as stale.
	 */
	private Playlist loadPlaylist(String filename, long minDateMillisec)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// Taken before load(), so the time spent loading does not count toward the age.
				long nowMillisec = System.currentTimeMillis();

				loader.load(this, filename);

				// A cancelled or failed load ends its LOADING status, so later loads are not refused.
				if (loader.isCancelled() || loader.isFailed())
				{
					setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
					return null;
				}

				long ageMillisec = nowMillisec - loader.timestamp;

				if (minDateMillisec > 0L && (ageMillisec < 0 || ageMillisec > minDateMillisec))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// The playlist is only read once the age check passes; a stale file never gets
				// this far.
				playlist = loader.readPlaylist(this);

				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e)
			{
				// The null playlist returned makes onHandleIntent send PLAYLIST_NOT_LOADED with
				// status NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Replaces loader with a loader wrapping the playlist. Success sends PLAYLIST_SAVED and
	 * returns early. An IOException or invalid arguments send an error broadcast with
	 * ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);

					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Always attaches the current status name, so callers set the status first. Null arguments are
	 * left out rather than sent as null extras.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Reads the status from preferences, so any Activity or other ContextWrapper can call it. It
	 * returns UNKNOWN if no status was ever written.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	/**
	 * commit() writes synchronously, so a getStatus call made right after returns the new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	public static String getActionPrefix()
	{
		return ACTION_PLAYLIST_MANAGER_PREFIX;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * EXPANDING counts as loading as well.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		// Returns true for EXPANDING as well as SAVING.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Shared by the actions and broadcasts. The extras use a different prefix.
	 */
	private static final String ACTION_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev22397.app273762.Podcast5624.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PLAYLIST_MANAGER_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PLAYLIST_MANAGER_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PLAYLIST_MANAGER_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PLAYLIST_MANAGER_PREFIX + "action.CANCEL";
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = ACTION_PLAYLIST_MANAGER_PREFIX + "broadcast.ERROR";
	static public final String EXTRA_FILENAME = "com.mivorio.dev22397.app273762.PlaylistManager.extra.FILENAME";
	static public final String EXTRA_FILES_RES_ID = "com.mivorio.dev22397.app273762.PlaylistManager.extra.FILES_RES_ID";
	static public final String EXTRA_TITLES_RES_ID = "com.mivorio.dev22397.app273762.PlaylistManager.extra.TITLES_RES_ID";
	static public final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev22397.app273762.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static public final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev22397.app273762.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static public final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev22397.app273762.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static public final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev22397.app273762.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static public final String EXTRA_PLAYLIST_ID = "com.mivorio.dev22397.app273762.PlaylistManager.extra.PLAYLIST_ID";
	static public final String EXTRA_STATUS = "com.mivorio.dev22397.app273762.PlaylistManager.extra.STATUS";
	/**
	 * In this class the file holds only the PREF_STATUS key.
	 */
	public static final String PREF_FILE_NAME = "com.mivorio.dev22397.app273762.Podcast5624.PlaylistManager";
	static public final String PREF_STATUS = "STATUS";
}
