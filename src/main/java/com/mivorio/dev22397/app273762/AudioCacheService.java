/*
 * Keeps one audio cache map current and coordinates the helper services around it: FileDownloader
 * fetches files, AudioCacheLoader and AudioCacheSaver read and write cache files by name, and
 * AudioCacheUpdater records finished downloads that belong to a cache file other than the current
 * one. Four local broadcast receivers registered in onCreate turn the helpers' results into status
 * changes on the map and re-broadcast them under the AudioCache action names. The activeDownloads
 * counter and the queuedDownloads set together decide when the foreground download notification is
 * removed and a save is attempted. The lastModified and lastSaved timestamps decide whether a save
 * is needed, while loadingFile and savingFile keep the same load or save from being started twice.
 * A static registry maps cache file names to maps so a map can be found by name with findCache.
 */
package com.mivorio.dev22397.app273762;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev22397.app273762.CacheItem.CacheStatus;
import com.mivorio.dev22397.app273762.FileDeleteTask.FileDeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers the CacheIndex queries by delegating to the current map, and falls back to fixed
 * defaults whenever cache is null, as it is after onDestroy.
 */
public class AudioCacheService extends Service implements CacheIndex {
	/**
	 * loadingFile and savingFile name the load or save in flight and are "" when none is running;
	 * currentFile names the file the current map belongs to; pendingLoadFile is loaded once the
	 * saver reports any outcome.
	 */
	private String loadingFile, savingFile, currentFile = "", pendingLoadFile = "";
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * URIs whose downloads this service is tracking; the field is set back to null when the set
	 * empties, so every reader tests for null first.
	 */
	private Set<String> queuedDownloads;
	/**
	 * Number of downloads holding the foreground notification; decrementDownloads clamps it at
	 * zero.
	 */
	private int activeDownloads;
	/**
	 * Wall-clock milliseconds; hasUnsavedChanges compares the two values.
	 */
	private long lastModified, lastSaved;
	/**
	 * Shared by all instances and created lazily by registerCache; the key is a cache file name.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;

	/**
	 * Assigned in onCreate; every broadcast helper and receiver goes through it, so none of them
	 * may run before onCreate.
	 */
	LocalBroadcastManager broadcastManager;
	private CacheIndex.StatusListener clientStatusListener;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * The map every CacheIndex call reads and writes; setCurrentFile and mergeAndDelete swap it
	 * out, and onDestroy sets it to null.
	 */
	AudioCacheMap cache;

	/**
	 * Turns a deletion result reported by the map into a DELETED broadcast, or into an ERROR
	 * broadcast whose localized message names the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleted(String fromUri, String path, boolean success) {
			if (success) {
				broadcastDeleted(fromUri, path);
			} else {
				broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Every status change stamps lastModified, so the next saveIfChanged writes the map, and is
	 * broadcast as STATUS_CHANGE carrying the enum name and the URI.
	 */
	private CacheIndex.StatusListener statusListenerField = new CacheIndex.StatusListener() {
		@Override
		public final void onStatusChanged(String fromUri, CacheStatus status) {
			lastModified = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction(BROADCAST_STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILE, fromUri);
			broadcastManager.sendBroadcast(intent);
			if (clientStatusListener != null) {
				clientStatusListener.onStatusChanged(fromUri, status);
			}
		}
	};

	public AudioCacheService() {
		super();
		// Only the delete listener is attached here; the status listener is attached in onCreate
		// and setCurrentFile.
		cache = new AudioCacheMap(deleteListener);
	}

	/**
	 * With a live instance the check runs in-process; otherwise the service is started with
	 * SAVE_CACHE plus ONLY_IF_CHANGED, so onStartCommand applies the same hasUnsavedChanges test.
	 * A null context does nothing.
	 */
	static void requestCacheSave(Context context, AudioCacheService service) {
		if (context != null) {
			if (service != null) {
				service.saveIfChanged();
			} else {
				Intent intent = new Intent(AudioCacheService.ACTION_SAVE_CACHE,
						null, context.getApplicationContext(), AudioCacheService.class);
				intent.putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
				context.startService(intent);
			}
		}
	}

	/**
	 * A null map removes the entry for the name, and a null or empty name is ignored; for example,
	 * registerCache("a", null) drops whatever map "a" held.
	 */
	public static void registerCache(String file, AudioCacheMap map) {
		if (file != null && file.length() > 0) {
			if (cacheRegistry == null) {
				cacheRegistry = new ConcurrentHashMap<>();
			}
			if (cacheRegistry != null) {
				if (map != null) {
					cacheRegistry.put(file, map);
				} else {
					cacheRegistry.remove(file);
				}
			}
		}
	}

	/**
	 * Writes currentFile only when lastModified is newer than lastSaved, so repeated calls with no
	 * change in between start no saver.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			long now = System.currentTimeMillis();
			startSaver(currentFile, cache);
		}
	}

	private void startSaver(String file, AudioCacheMap map) {
		// A save of a name already in savingFile is skipped, so a second request made before the
		// saver answers is dropped rather than queued.
		if (file != null && file.length() > 0 && map != null && !file.equals(savingFile)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// Registering first makes the map reachable through findCache under the same name the
			// saver is given.
			registerCache(file, map);
			intent.putExtra(EXTRA_FILENAME, file);
			// Cleared again by AudioCacheSaverReceiver when SAVED, CANCELLED or ERROR arrives for
			// this name.
			savingFile = file;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Hands a downloaded file of another cache file over to AudioCacheUpdater.
	 */
	private void startUpdater(String cacheFile, String key, String path, Intent source) {
		// Nothing is started unless the cache file, the key and the path are all non-empty.
		if (cacheFile != null && cacheFile.length() > 0
				&& key != null && key.length() > 0
				&& path != null && path.length() > 0) {
			Intent intent = new Intent("com.mivorio.dev22397.app273762.AudioCacheUpdater.action.SET_DOWNLOADED",
					null, getApplicationContext(), AudioCacheUpdater.class);
			if (source != null) {
				// The source extras are copied first, so the explicit cache file, key and path put
				// below replace any extras of the same name, such as the source's own cache file
				// name.
				intent.putExtras(source.getExtras());
			}
			intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFile);
			intent.putExtra(EXTRA_KEY, key);
			intent.putExtra(EXTRA_PATH, path);
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * With no registered map, a fresh map becomes current at once, holding the existing entries
	 * when clearCache is true, and the load runs
	 * asynchronously. The LOADED broadcast calls back in with clearCache true, merging this
	 * interim map into the loaded one.
	 */
	private void setCurrentFile(String file, boolean clearCache) {
		AudioCacheMap map = findCache(file);
		// No map is registered under this name, so an interim map is created and the loader is
		// started; otherwise the registered map is reused and no load runs.
		if (map == null) {
			AudioCacheMap previous = cache;
			cache = new AudioCacheMap(deleteListener);
			if (clearCache && previous != null) {
				cache.merge(previous);
			}
			cache.statusListener = statusListenerField;
			registerCache(file, cache);
			loadCache(file);
		} else {
			map.deleteListener = deleteListener;
			map.statusListener = statusListenerField;
			// Merging is skipped when the registered map is already the current object, since a
			// map would otherwise be merged into itself.
			if (clearCache && cache != null && map != cache) {
				map.merge(cache);
			}
			cache = map;
		}
		// Updated after the map switch, so the receivers' currentFile checks already match the new
		// map when its broadcasts come in.
		currentFile = file;
	}

	/**
	 * lastModified is set on each status change, each position set and each load. lastSaved is
	 * set only when the saver reports SAVED for savingFile.
	 */
	private boolean hasUnsavedChanges() {
		// For example, with lastModified 5000 and lastSaved 4000 this returns true; after a SAVED
		// at 6000 it returns false until the next change.
		return lastModified > lastSaved;
	}

	/**
	 * Merges a preloaded cache into the current one and deletes its file.
	 *
	 * @return true if a preloaded cache was found
	 */
	private boolean mergeAndDelete(String file) {
		// The current file is excluded because merging it would fold the current map into itself
		// and then delete the file it is saved to.
		if (file != null && file.length() > 0 && !file.equals(currentFile)) {
			AudioCacheMap map = findCache(file);
			if (map != null) {
				if (map != null) {
					map.deleteListener = deleteListener;
					map.statusListener = statusListenerField;
					// The current entries are merged into the preloaded map, which then becomes
					// current and is registered under currentFile, so the preloaded entries end up
					// saved under the current name.
					if (map != cache && cache != null) {
						map.merge(cache);
					}
					cache = map;
					registerCache(currentFile, cache);
				}
				// The name is resolved in the app's private files directory; the deletion runs
				// asynchronously and its result is ignored.
				File target = getFileStreamPath(file);
				String path = target.getAbsolutePath();
				if (target.exists()) {
					new FileDeleteTask(new FileDeleteCallback() {
						@Override
						public final void onDeleted(boolean success) {}
					}).execute(path);
				}
				// Marks the name as missing so preloadCache never asks for it again.
				markNotFound(this, file);
				// Only the old name's entry is dropped; the same map stays registered under
				// currentFile.
				if (file != null && file.length() > 0 && cacheRegistry != null) {
					cacheRegistry.remove(file);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Built once and reused, so later progress updates only change the text and the bar; the
	 * "audio_cache" channel it names is created in onCreate on Android O and later, and
	 * setOnlyAlertOnce keeps those updates silent.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * Returns null for a null or empty name, or before any map has been registered.
	 */
	public static AudioCacheMap findCache(String file) {
		if (file != null && file.length() > 0 && cacheRegistry != null) {
			return cacheRegistry.get(file);
		}
		return null;
	}

	/**
	 * Resetting the set to null when it empties lets isQueued answer false without a lookup.
	 */
	private void downloadsRemove(String fromUri) {
		if (queuedDownloads != null) {
			queuedDownloads.remove(fromUri);
			if (queuedDownloads.isEmpty()) {
				queuedDownloads = null;
			}
		}
	}

	/**
	 * For example, with two downloads running, the first end goes from 2 to 1 and keeps the
	 * notification; the second goes from 1 to 0, starts a save if anything changed and removes the
	 * notification.
	 */
	private void decrementDownloads() {
		activeDownloads--;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * Returns the part of a path after the last slash or backslash.
	 */
	static String fileNameOf(String path) {
		// For example, "/music/a.mp3" gives "a.mp3", "a.mp3" is returned as is, and null gives "".
		if (path == null) {
			return "";
		}
		int index = path.lastIndexOf('/');
		// A backslash is looked for only when there is no forward slash, so "x/y\\z" gives "y\\z".
		if (index < 0) {
			index = path.lastIndexOf('\\');
		}
		if (index >= 0) {
			path = path.substring(index + 1);
		}
		return path;
	}

	private void saveCache(String filename) {
		startSaver(filename, cache);
	}

	/**
	 * Being a set, adding a URI twice leaves one entry; the activeDownloads counter is not touched
	 * here.
	 */
	private void markQueued(String fromUri) {
		if (queuedDownloads == null) {
			queuedDownloads = new ArraySet<>();
		}
		queuedDownloads.add(fromUri);
	}

	@Override
	public final int getProgress(String fromUri) {
		if (cache != null) {
			return cache.getProgress(fromUri);
		}
		return -1;
	}

	/**
	 * A generic error with an empty EXTRA_FILE and no message, used when no detail is available.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Stamps lastModified itself, so a progress update alone is enough to make the next
	 * saveIfChanged write.
	 */
	public final void setProgress(String uri, int p) {
		if (cache != null) {
			cache.setProgress(uri, p);
			lastModified = System.currentTimeMillis();
		}
	}

	public final void setProgressAndStatus(String uri, int p, CacheStatus status) {
		if (cache != null) {
			cache.setProgressAndStatus(uri, p, status);
			lastModified = System.currentTimeMillis();
		}
	}

	/**
	 * Unlike setProgress, this does not stamp lastModified directly.
	 */
	public final void setStatus(String uri, CacheStatus status) {
		if (cache != null) {
			cache.setStatus(uri, status);
		}
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Never overwrites and passes no autoplay intent.
	 */
	public final boolean requestDownload(String fromUri, boolean autoplay) {
		return startDownload(fromUri, false, autoplay, null);
	}

	/**
	 * Requests a file download through FileDownloader.
	 */
	public final boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
		// A URI already being tracked returns true without raising the counter, so each URI holds
		// the notification only once.
		if (isQueued(fromUri)) {
			return true;
		}

		Notification notification = getNotificationBuilder().setContentText("").build();
		// The counter and the foreground notification are raised before the cache checks below,
		// and lowered again where they end without a download. Every later call reuses the same
		// notification id, so the notification is replaced, not added.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);

		if (cache != null && fromUri != null && fromUri.length() > 0) {
			// A cached entry whose file still exists is reported as ALREADY_IN_CACHE and set
			// READY; if the file is gone, execution falls through and downloads it again.
			if (!overwrite && cache.isCached(fromUri)) {
				String toPath = cache.getPath(fromUri);
				File file = new File(toPath);
				if (file.exists()) {
					cache.setStatus(fromUri, CacheStatus.READY);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_ALREADY_IN_CACHE);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FROM_URI, fromUri);
					intent.putExtra(EXTRA_TO_PATH, toPath);
					broadcastManager.sendBroadcast(intent);
					decrementDownloads();
					return true;
				}
			}
			// When storage is unavailable, or the URI or map is missing, execution falls through
			// to the final decrement and returns false.
			if (StorageUtils.isStorageAvailable()) {
				cache.setStatus(fromUri, CacheStatus.QUEUED);
				// The result of mkdirs is ignored; an existing directory is fine.
				new File(cache.getDirectory()).mkdirs();

				String toPath = cache.createPath(fromUri);
				// The new path is stored in the map before the intent is built and read back from
				// it, so the map and FileDownloader agree on the target.
				cache.setPath(fromUri, toPath);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				String path = cache.getPath(fromUri);
				intent.putExtra(EXTRA_TO_PATH, path);
				intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
				intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
				// The cache file name travels with the download so the receivers can tell whether
				// the result belongs to the map that is current when it comes back.
				intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
				intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				if (autoPlayIntent != null) {
					intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
				}
				intent.putExtra(EXTRA_OVERWRITE, overwrite);
				ArrayList<String> unacceptableMime = new ArrayList<>();
				unacceptableMime.add("text/html");
				// text/html is sent as the only type listed as unacceptable.
				intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMime);
				startService(intent);
				// The counter stays raised here; the downloader or updater receiver lowers it when
				// this URI finishes, is cancelled or fails.
				markQueued(fromUri);
				return true;
			}
		}

		decrementDownloads();
		return false;
	}

	@Override
	public final CacheStatus getStatus(String uri) {
		if (cache != null) {
			return cache.getStatus(uri);
		}
		return CacheStatus.NONE;
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	public final void setDownloaded(String uri, boolean z) {
		if (cache != null) {
			cache.setDownloaded(uri, z);
		}
	}

	final void loadCache(String file) {
		// A load of the name already in loadingFile is skipped; AudioCacheLoaderReceiver clears
		// loadingFile when the load ends.
		if (file != null && file.length() > 0 && !file.equals(loadingFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(AudioCacheService.EXTRA_FILENAME, file);
			loadingFile = file;
			startService(intent);

			// Starting the deferred load here keeps the saver receivers from starting it a second
			// time.
			if (file.equals(pendingLoadFile)) {
				pendingLoadFile = "";
			}
		}
	}

	/**
	 * The same value goes out under both EXTRA_FILE and EXTRA_FROM_URI, so listeners reading
	 * either extra see it.
	 */
	final void broadcastErrorFor(String file, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		intent.putExtra(EXTRA_FILE, file);
		intent.putExtra(EXTRA_FROM_URI, file);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The name must not be null. Names marked missing and the current file are skipped; the result
	 * comes back as a LOADED broadcast flagged MERGE_AND_DELETE and is handled by mergeAndDelete.
	 */
	public final void preloadCache(String file) {
		if (file.length() > 0) {
			boolean notFound = getFileNotFound(this, file);
			if (!notFound && !file.equals(currentFile)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra(AudioCacheService.EXTRA_FILENAME, file);
				intent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true);
				startService(intent);
			}
		}
	}

	/**
	 * The name must not be null; selecting the current file does nothing.
	 */
	public final void selectCache(String file) {
		if (file.length() > 0) {
			if (cache != null) {
				if (file.equals(currentFile)) {
					return;
				}
				// With no current file yet, the startup map's entries are merged into the selected
				// file's map instead of being saved under a name.
				if (currentFile == null || currentFile.length() <= 0) {
					setCurrentFile(file, true);
					return;
				}
				// Save the previous cache before switching
				registerCache(currentFile, cache);
				saveCache(currentFile);
			}
			setCurrentFile(file, false);
		}
	}

	final boolean isQueued(String fromUri) {
		return queuedDownloads != null && fromUri != null && queuedDownloads.contains(fromUri);
	}

	/**
	 * Only QUEUED and DOWNLOADING items are cancelled; the counter is lowered later, when
	 * FileDownloader broadcasts CANCELLED.
	 */
	public final void cancelDownload(String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			CacheStatus status = cache.getStatus(fromUri);
			if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
				Intent intent = new Intent("com.mivorio.dev22397.app273762.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
				startService(intent);
			}
		}
	}

	/**
	 * Deletes the downloaded file of an item.
	 */
	public final boolean deleteCache(final String fromUri) {
		// Returns true when the deletion was started or the entry was reset, and false when
		// nothing is cached for the URI or storage is unavailable.
		if (cache != null && fromUri != null && fromUri.length() > 0 && StorageUtils.isStorageAvailable()
				&& cache.isCached(fromUri)) {
			final String path = cache.getPath(fromUri);

			if (path != null && path.length() > 0) {
				// An existing file is deleted asynchronously, and the entry is reset only in the
				// callback once deletion succeeds.
				if (new File(path).exists()) {
					new FileDeleteTask(new FileDeleteCallback() {
						@Override
						public final void onDeleted(boolean success) {
							if (success) {
								cache.setDownloaded(fromUri, false);
								cache.setStatus(fromUri, CacheStatus.READY);
								broadcastDeleted(fromUri, path);
								return;
							}
							broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
						}
					}).execute(path);
					return true;
				}
				// The file is already gone, so the entry is reset at once, without a DELETED
				// broadcast.
				cache.setDownloaded(fromUri, false);
				cache.setStatus(fromUri, CacheStatus.READY);
			}
			return true;
		}
		return false;
	}

	public final CacheItem getCacheItem(String fromUri) {
		if (cache != null) {
			return cache.getItem(fromUri);
		}
		// An empty item, not null, when there is no current map.
		return CacheItem.empty();
	}

	public final boolean isDownloaded(String uri) {
		if (cache != null) {
			// Answers with the map's contains, not with its downloaded flag.
			return cache.contains(uri);
		}
		return false;
	}

	public final boolean hasCache(String filename) {
		if (cache != null) {
			return cache.isCached(filename);
		}
		return false;
	}

	public final String getFilePath(String fromUri) {
		if (cache != null) {
			return cache.getPath(fromUri);
		}
		return "";
	}

	final void broadcastLoaded(String file) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, file);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Receives the results of downloads handed over by startUpdater.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev22397.app273762.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra(EXTRA_PATH);
					// The autoplay intent fires before the DOWNLOADED broadcast; a cancelled
					// pending intent is ignored.
					if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
						PendingIntent pi = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (pi != null) {
							try {
								pi.send();
							} catch (PendingIntent.CanceledException e) {}
						}
					}
					// DOWNLOADED is broadcast either way, but the counter drops only for a key
					// this service is still tracking, so an untracked key cannot lower it.
					if (isQueued(key)) {
						downloadsRemove(key);
						broadcastDownloaded(key, path);
						decrementDownloads();
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.mivorio.dev22397.app273762.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// Cancellation and failure of an update only settle the bookkeeping; nothing is
				// broadcast.
				String key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0) {
					if (isQueued(key)) {
						downloadsRemove(key);
						decrementDownloads();
					}
				}
			}
			else if ("com.mivorio.dev22397.app273762.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0) {
					if (isQueued(key)) {
						downloadsRemove(key);
						decrementDownloads();
					}
				}
			}
		}
	}

	/**
	 * Receives FileDownloader's results; each one updates the current map only when the download
	 * was started for the current file or its URI is already in the map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String cacheFile = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			// False when the download was started under a cache file the service has since
			// switched away from.
			boolean isCurrent = cacheFile != null && cacheFile.equals(currentFile);
			if ("com.mivorio.dev22397.app273762.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.contains(fromUri))) {
					String toPath = intent.getStringExtra(EXTRA_TO_PATH);
					cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
					// Adding the URI here lets a later DOWNLOADED, CANCELLED or ERROR for it pass
					// the isQueued test.
					markQueued(fromUri);
					Intent downloading = new Intent();
					downloading.setAction("com.mivorio.dev22397.app273762.AudioCache.broadcast.DOWNLOADING");
					downloading.addCategory(Intent.CATEGORY_DEFAULT);
					downloading.putExtra(EXTRA_FROM_URI, fromUri);
					downloading.putExtra(EXTRA_TO_PATH, toPath);
					broadcastManager.sendBroadcast(downloading);
				}
			}
			if ("com.mivorio.dev22397.app273762.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cache.contains(fromUri)) {
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						cache.setDownloaded(fromUri, true);
						cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
						if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
							PendingIntent pi = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (pi != null) {
								try {
									pi.send();
								} catch (PendingIntent.CanceledException e) {}
							}
						}
						// Read before downloadsRemove, which would otherwise make isQueued false
						// and the counter would never drop.
						boolean wasQueued = isCurrent || isQueued(fromUri);
						downloadsRemove(fromUri);
						broadcastDownloaded(fromUri, toPath);
						if (wasQueued) {
							decrementDownloads();
						}
					}
					// A download for another cache file is also handed to AudioCacheUpdater so
					// that file records it, even if the URI was updated in the current map as
					// well.
					if (!isCurrent) {
						// The download belongs to another cache file
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						startUpdater(cacheFile, fromUri, toPath, intent);
					}
				}
				return;
			}
			if ("com.mivorio.dev22397.app273762.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.contains(fromUri))) {
					// The byte counts are narrowed to int for the bar, so values above
					// Integer.MAX_VALUE wrap; 500000 of 2000000 shows a bar a quarter full.
					long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0L);
					long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0L);
					String toPath = intent.getStringExtra(EXTRA_TO_PATH);
					String name = toPath != null ? fileNameOf(toPath) : "";
					Notification notification = getNotificationBuilder().setContentText(name)
							.setProgress((int) totalBytes, (int) progressBytes, false).build();
					// Uses the same id as startForeground, so the foreground notification is
					// updated in place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
				return;
			}
			if ("com.mivorio.dev22397.app273762.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.contains(fromUri))) {
					cache.setStatus(fromUri, CacheStatus.CANCELLED);
					// Carries the URI in EXTRA_FROM_URI, unlike broadcastCancelled, which carries
					// a cache file name in EXTRA_FILENAME.
					broadcastManager.sendBroadcast(new Intent(BROADCAST_CANCELLED).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FROM_URI, fromUri));
					if (isCurrent || isQueued(fromUri)) {
						downloadsRemove(fromUri);
						decrementDownloads();
					}
				}
				return;
			}
			if ("com.mivorio.dev22397.app273762.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.contains(fromUri))) {
					cache.setStatus(fromUri, CacheStatus.ERROR);
					String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					// The downloader's message is forwarded when there is one; otherwise the
					// generic broadcastError goes out.
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent error = new Intent();
						error.setAction(BROADCAST_ERROR);
						error.addCategory(Intent.CATEGORY_DEFAULT);
						error.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
						error.putExtra(EXTRA_FROM_URI, fromUri);
						broadcastManager.sendBroadcast(error);
					} else {
						broadcastError();
					}
					if (isCurrent || isQueued(fromUri)) {
						downloadsRemove(fromUri);
						decrementDownloads();
					}
				}
			}
		}
	}

	/**
	 * Receives the loader's results for both plain loads and preloads; a preload is recognised by
	 * its MERGE_AND_DELETE extra.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev22397.app273762.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String file = intent.getStringExtra(EXTRA_FILENAME);
				if (file != null && file.length() > 0) {
					if (intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)) {
						// When mergeAndDelete finds nothing, because the name is current or has no
						// registered map, the broadcast is dropped without any further action.
						if (mergeAndDelete(file)) {
							lastModified = System.currentTimeMillis();
							broadcastLoaded(file);
							return;
						}
					} else if (file.equals(currentFile)) {
						setCurrentFile(file, true);
						if (file.equals(pendingLoadFile)) {
							pendingLoadFile = "";
						}
						// Stamped so that the merged result counts as unsaved and is written by
						// the next saveIfChanged.
						lastModified = System.currentTimeMillis();
						broadcastLoaded(file);
						// Cleared so the same file can be loaded again.
						loadingFile = "";
					}
				}
			} else if ("com.mivorio.dev22397.app273762.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra(EXTRA_FILENAME);
				if (file != null && file.equals(loadingFile)) {
					broadcastCancelled(file);
					loadingFile = "";
				}
			} else if (BROADCAST_FILE_NOT_FOUND.equals(action)) {
				String file = intent.getStringExtra(EXTRA_FILENAME);
				// A missing preload file is recorded for good; a missing file for a plain load is
				// reported only if it is the load in flight.
				if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
					markNotFound(AudioCacheService.this, file);
				} else if (file != null && file.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			} else if ("com.mivorio.dev22397.app273762.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra(EXTRA_FILENAME);
				if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
					// Errors while preloading are ignored
				} else if (file != null && file.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			}
		}
	}

	/**
	 * Every outcome for the save in flight clears savingFile and then starts any deferred load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev22397.app273762.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String file = intent.getStringExtra(EXTRA_FILENAME);
				if (file != null && file.equals(savingFile)) {
					// Only SAVED stamps lastSaved, so after a cancellation or an error the changes
					// still count as unsaved and the next saveIfChanged tries again.
					lastSaved = System.currentTimeMillis();
					// The action and extra strings used here have the same values as
					// BROADCAST_SAVED and EXTRA_FILENAME.
					broadcastManager.sendBroadcast(new android.content.Intent("com.mivorio.dev22397.app273762.AudioCache.broadcast.SAVED")
							.addCategory("android.intent.category.DEFAULT")
							.putExtra("com.mivorio.dev22397.app273762.extra.FILENAME", file));
					savingFile = "";
					if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
						loadCache(pendingLoadFile);
						pendingLoadFile = "";
					}
				}
			} else if ("com.mivorio.dev22397.app273762.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra(EXTRA_FILENAME);
				if (file != null && file.equals(savingFile)) {
					broadcastCancelled(file);
					savingFile = "";
					if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
						loadCache(pendingLoadFile);
						pendingLoadFile = "";
					}
				}
			} else if ("com.mivorio.dev22397.app273762.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra(EXTRA_FILENAME);
				if (file != null && file.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
						loadCache(pendingLoadFile);
						pendingLoadFile = "";
					}
				}
			}
		}
	}

	public static final String ACTION_START = "com.mivorio.dev22397.app273762.AudioCache.action.START";
	public static final String ACTION_SET_ITEM = "com.mivorio.dev22397.app273762.AudioCache.action.SET_ITEM";
	public static final String ACTION_LOAD_CACHE = "com.mivorio.dev22397.app273762.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SAVE_CACHE = "com.mivorio.dev22397.app273762.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_DOWNLOAD = "com.mivorio.dev22397.app273762.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.mivorio.dev22397.app273762.AudioCache.action.DELETE";
	public static final String EXTRA_FILENAME = "com.mivorio.dev22397.app273762.extra.FILENAME";
	public static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev22397.app273762.extra.MERGE_AND_DELETE";
	public static final String EXTRA_FROM_URI = "com.mivorio.dev22397.app273762.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev22397.app273762.extra.TO_PATH";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev22397.app273762.extra.ONLY_IF_CHANGED";
	public static final String EXTRA_TIMESTAMP = "com.mivorio.dev22397.app273762.extra.TIMESTAMP";
	public static final String EXTRA_STATUS = "com.mivorio.dev22397.app273762.extra.STATUS";
	public static final String EXTRA_FILE = "com.mivorio.dev22397.app273762.extra.FILE";
	public static final String EXTRA_KEY = "com.mivorio.dev22397.app273762.extra.KEY";
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev22397.app273762.extra.OVERWRITE";
	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev22397.app273762.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev22397.app273762.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev22397.app273762.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev22397.app273762.extra.TOTAL_BYTES";
	public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev22397.app273762.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev22397.app273762.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev22397.app273762.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_DELETED = "com.mivorio.dev22397.app273762.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_LOADED = "com.mivorio.dev22397.app273762.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev22397.app273762.AudioCache.broadcast.CANCELLED";
	/**
	 * Preference file and key prefix for the missing-file flags, for example the key "notfound_" +
	 * "x.cache".
	 */
	private static final String PREFS_NAME = "AudioCacheService";
	private static final String PREFS_NOTFOUND = "notfound_";
	public static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev22397.app273762.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	public static final String BROADCAST_ERROR = "com.mivorio.dev22397.app273762.AudioCache.broadcast.ERROR";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev22397.app273762.extra.ERROR_MESSAGE";
	public static final String BROADCAST_SAVED = "com.mivorio.dev22397.app273762.AudioCache.broadcast.SAVED";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev22397.app273762.extra.AUDIO_CACHE_FILENAME";
	public static final String EXTRA_PATH = "com.mivorio.dev22397.app273762.extra.PATH";
	public static final String EXTRA_AUTOPLAY = "com.mivorio.dev22397.app273762.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev22397.app273762.extra.AUTOPLAY_INTENT";

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Creates the channel the notification builder names; it has low importance, is hidden on
		// the lock screen, and shows no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// The shared EMPTY map is replaced with a private one, so status changes are never written
		// into it.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(deleteListener);
		}
		cache.statusListener = statusListenerField;
		// Each receiver is registered only while its field is null, so a second onCreate does not
		// register it twice.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app273762.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev22397.app273762.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev22397.app273762.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev22397.app273762.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev22397.app273762.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app273762.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev22397.app273762.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev22397.app273762.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Starting from "" means startSaver's equality check sees no save in progress.
				savingFile = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app273762.AudioCacheLoader.broadcast.LOADED");
			filter.addAction(AudioCacheService.BROADCAST_FILE_NOT_FOUND);
			filter.addAction("com.mivorio.dev22397.app273762.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev22397.app273762.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				// Likewise, loadCache's equality check sees no load in progress.
				loadingFile = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev22397.app273762.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev22397.app273762.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev22397.app273762.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder wrapping this instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onDestroy() {
		// The receivers are removed first, and clearing savingFile lets the saveIfChanged below
		// start even if an earlier save never reported back.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		// The listeners are detached and the map dropped, so later CacheIndex calls return their
		// defaults.
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind for later binds.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// The intent and its action must not be null; a null action throws here.
		final String action = intent.getAction();
		if (action.equals(ACTION_START)) {
			// Starting the service is all this action does
		} else if (ACTION_SAVE_CACHE.equals(action)) {
			String file = intent.getStringExtra(EXTRA_FILENAME);
			// A missing or empty name falls back to the current file.
			if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
				file = currentFile;
			}
			// Without ONLY_IF_CHANGED the save always runs; with it, only when there are unsaved
			// changes.
			if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasUnsavedChanges()) {
				saveCache(file);
			}
		} else if (ACTION_LOAD_CACHE.equals(action)) {
			String file = intent.getStringExtra(EXTRA_FILENAME);
			if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
				file = currentFile;
			}
			loadCache(file);
		}

		else if (ACTION_SET_ITEM.equals(action)) {
			// Not handled
		}

		else if (ACTION_DOWNLOAD.equals(action)) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			startDownload(fromUri, overwrite, autoPlay, autoplayIntent);
		} else if (ACTION_DELETE.equals(action)) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCache(fromUri);
		}

		// START_NOT_STICKY: the system does not recreate the service after killing it unless new
		// start intents are pending.
		return START_NOT_STICKY;
	}

	/**
	 * Returns whether a cache file was marked as missing.
	 */
	private static boolean getFileNotFound(Context context, String file) {
		boolean notFound = false;
		// The name must not be null; an empty name reads as not missing.
		if (file.length() > 0) {
			// Mode 0 is MODE_PRIVATE.
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
			if (prefs != null) {
				notFound = prefs.getBoolean(PREFS_NOTFOUND + file, false);
			}
		}
		return notFound;
	}

	/**
	 * Writes the flag asynchronously with apply; nothing in this class clears it again.
	 */
	private static void markNotFound(Context context, String file) {
		if (file != null && file.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean(PREFS_NOTFOUND + file, true);
					editor.apply();
				}
			}
		}
	}

}
