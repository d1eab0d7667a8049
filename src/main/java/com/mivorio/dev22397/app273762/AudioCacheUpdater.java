/*
 * Marks one entry of an audio cache file as downloaded. On a worker thread it loads the map from
 * the named file, sets the entry's path, downloaded flag and status, and writes the map back,
 * reporting saved, cancelled or error through app-local broadcasts that carry the request's
 * extras. onStartCommand runs first on the main thread: it puts the service in the foreground on
 * Android 8+ and, for the cancel action, cancels whichever load or save task is currently
 * published in the volatile cacheTask field. Load and save each get their own cancel flag, so a
 * cancel stops the current stage and skips the rest. The channel and notification ids have the
 * same values as in AudioCacheSaver.
 */
package com.mivorio.dev22397.app273762;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class AudioCacheUpdater extends IntentService {
    private LocalBroadcastManager broadcastManager;
    private boolean isForeground;
    /**
     * Holds the flag of the stage in progress, load or save. The worker thread sets it before each
     * stage and clears it on most paths afterward, while the main thread reads it to cancel.
     */
    private volatile CacheTask cacheTask;
    /**
     * Same values as in AudioCacheSaver, so both services post to one channel under one
     * notification id.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Sends the cancelled result with a copy of the request's extras so receivers can match it to
     * their key and path.
     */
    private void broadcastCancelled(Intent intent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(AudioCacheUpdater.CANCELLED_BROADCAST_ACTION);
        cancelledIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            cancelledIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Called directly when the load fails, and through errorOccurred for every other failure.
     */
    private void broadcastError(Intent intent) {
        Intent serviceFailedIntent = new Intent();
        serviceFailedIntent.setAction(AudioCacheUpdater.ERROR_BROADCAST_ACTION);
        serviceFailedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            serviceFailedIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(serviceFailedIntent);
    }

    @Override
    public void onCreate () {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Create a notification channel for Android 8+ devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel), importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            mNotificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        if (cacheTask != null) {
            cacheTask.cancel();
            cacheTask = null;
        }

        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean errorOccurred = false;
        if (intent != null) {
            final String action = intent.getAction();

            // Any other action, a null one included, does nothing here except drop the foreground
            // state below.
            if (ACTION_SET_DOWNLOADED.equals(action)) {
                final String audioCacheFilename = intent.getStringExtra(
                        EXTRA_AUDIO_CACHE_FILENAME);
                // Filename, key and path must each be non-null and non-empty; the first one
                // missing sets errorOccurred and leads to a single error broadcast.
                if (audioCacheFilename != null && audioCacheFilename.length() > 0) {
                    final String key = intent.getStringExtra(EXTRA_KEY);
                    if (key != null && key.length() > 0) {
                        final String path = intent.getStringExtra(EXTRA_PATH);
                        if (path != null && path.length() > 0) {
                            // Starts empty so that, if the cache file does not exist yet, the
                            // entry is written into a new map.
                            AudioCacheMap cacheMap = new AudioCacheMap();

                            CacheTask loadTask = new CancelFlag();
                            cacheTask = loadTask;
                            boolean skipRest = false;
                            try {
                                // The cancel flag is checked after loadFromFile returns; a cancel
                                // sends the cancelled broadcast and skips the update and the save.
                                cacheMap.loadFromFile(this, audioCacheFilename, loadTask);
                                if (loadTask.isCancelled()) {
                                    broadcastCancelled(intent);
                                    cacheTask = null;
                                    skipRest = true;
                                }
                                else {
                                    cacheTask = null;
                                }
                            } catch (FileNotFoundException ignored) {
                                // don't care if don't have a cache file
                            } catch (IOException e) {
                                e.printStackTrace();
                                // A load error is broadcast here and sets skipRest rather than
                                // errorOccurred, so the error broadcast at the end is not sent a
                                // second time.
                                broadcastError(intent);
                                cacheTask = null;
                                skipRest = true;
                            }

                            if (!skipRest) {
                                // These three changes touch the in-memory map; the file is
                                // rewritten only by the save that follows.
                                cacheMap.setPath(key, path);
                                cacheMap.setDownloaded(key, true);
                                cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                                if (audioCacheFilename != null && audioCacheFilename.length() > 0) {
                                    // A separate flag for the save stage; publishing it lets a
                                    // cancel arriving during the write be seen.
                                    CacheTask saveTask = new CancelFlag();
                                    cacheTask = saveTask;
                                    try {
                                        cacheMap.saveToFile(this, audioCacheFilename, saveTask);
                                        // As with the load, the flag is read after saveToFile
                                        // returns, so a late cancel still yields the cancelled
                                        // broadcast instead of saved.
                                        if (saveTask.isCancelled()) {
                                            broadcastCancelled(intent);
                                            skipRest = true;
                                        } else {
                                            cacheTask = null;
                                            Intent savedIntent = new Intent();
                                            savedIntent.setAction(AudioCacheUpdater.SAVED_BROADCAST_ACTION);
                                            savedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                                            if (intent != null) {
                                                savedIntent.putExtras(intent.getExtras());
                                            }
                                            broadcastManager.sendBroadcast(savedIntent);
                                        }
                                    } catch (IOException e) {
                                        // A save failure only sets the flag, and the single error
                                        // broadcast is sent after the nested checks.
                                        errorOccurred = true;
                                        e.printStackTrace();
                                    }
                                } else {
                                    errorOccurred = true;
                                }
                            }
                        }
                        else {
                            errorOccurred = true;
                        }
                    }
                    else {
                        errorOccurred = true;
                    }
                }
                else {
                    errorOccurred = true;
                }
                if (errorOccurred) {
                    broadcastError(intent);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }


        // Drops the notification after each intent; the next start intent sets it again in
        // onStartCommand.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }

        @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the running
        // load or save at once.
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(),
                        channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();

                isForeground = true;
                startForeground(notificationId, notification);
            }

            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    if (cacheTask != null) {
                        cacheTask.cancel();
                    }
                    stopForeground(true);
                    isForeground = false;
                    stopSelf();
                }
            }
        }

        // Queues the intent for onHandleIntent on the worker thread, where a cancel intent is a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    }

        /**
         * The filename, key and path extras are all required for ACTION_SET_DOWNLOADED;
         * ACTION_CANCEL needs none.
         */
        public static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev22397.app273762.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String ACTION_CANCEL = "com.mivorio.dev22397.app273762.AudioCacheUpdater.action.CANCEL";
    public static final String EXTRA_KEY = "com.mivorio.dev22397.app273762.extra.KEY";
    public static final String EXTRA_PATH = "com.mivorio.dev22397.app273762.extra.PATH";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev22397.app273762.extra.AUDIO_CACHE_FILENAME";

    /**
     * Result actions; each one carries a copy of the request's extras.
     */
    public static final String SAVED_BROADCAST_ACTION = "com.mivorio.dev22397.app273762.AudioCacheUpdater.broadcast.SAVED";
    public static final String CANCELLED_BROADCAST_ACTION = "com.mivorio.dev22397.app273762.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String ERROR_BROADCAST_ACTION = "com.mivorio.dev22397.app273762.AudioCacheUpdater.broadcast.ERROR";
}
