/*
 * Saves an in-memory audio cache map to a file on a background worker thread and reports the
 * outcome through app-local broadcasts. Each start intent first passes through onStartCommand on
 * the main thread. On Android 8+ that step puts the service in the foreground with a
 * low-importance notification, and for the cancel action it sets the cancel flag of the running
 * task. The intent is then queued for onHandleIntent, which looks up the map by filename, writes
 * it with a fresh cancel flag and sends a saved, cancelled or error broadcast carrying the
 * request's extras. The volatile cacheTask field links the two threads.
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

import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Must match the channel id used when building the notification in onStartCommand, since on
     * Android 8+ a notification is shown through the channel its id names.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    /**
     * Written on the worker thread in onHandleIntent and read on the main thread in onStartCommand
     * and onDestroy, hence volatile; it keeps the most recent task even after that save has
     * finished.
     */
    private volatile CacheTask cacheTask;
    private LocalBroadcastManager broadcastManager;
    /**
     * Records whether startForeground was called, so stopForeground runs only when the service is
     * actually in the foreground.
     */
    private boolean isForeground;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate () {
        super.onCreate();

        // Results go only to receivers registered with this app-local broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Create a notification channel for Android 8+ devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            // Creating a channel whose id already exists only updates its name, so repeating this
            // on every service creation is harmless; low importance and secret lockscreen
            // visibility keep the progress notification quiet and off the lock screen.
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
        // Lets a save still running on the worker thread stop when the service is torn down, for
        // example after stopSelf from the cancel action.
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

        /**
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The extra key is written out literally here, so a sender must use exactly this string.
        String cacheFilename = intent.getStringExtra(
                "com.mivorio.dev22397.app273762.extra.FILENAME");

        AudioCacheMap cacheMap = AudioCacheService.findCache(cacheFilename);

        boolean errorOccurred = false;
        // A null or empty filename, or no map found for it, falls through to the error broadcast.
        if (cacheMap != null && cacheFilename != null && cacheFilename.length() > 0) {
            // A new flag for each request is published to cacheTask so that a cancel handled on
            // the main thread can reach it while saveToFile runs.
            CacheTask task = new CancelFlag();
            cacheTask = task;
            try {
                cacheMap.saveToFile(this, cacheFilename, task);
                // The flag is checked after saveToFile returns, so a cancel that arrives at any
                // point, even after the write has finished, yields the cancelled broadcast instead
                // of saved.
                if (task.isCancelled()) {
                    Intent cancelledIntent = new Intent();
                    cancelledIntent.setAction(AudioCacheSaver.CANCELLED_BROADCAST_ACTION);
                    cancelledIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        // Copying the request's extras lets receivers tell which filename the
                        // result belongs to.
                        cancelledIntent.putExtras(intent.getExtras());
                    }
                    broadcastManager.sendBroadcast(cancelledIntent);
                }
                else {
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(AudioCacheSaver.SAVED_BROADCAST_ACTION);
                    savedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        savedIntent.putExtras(intent.getExtras());
                    }
                    broadcastManager.sendBroadcast(savedIntent);
                }
            } catch (IOException e) {
                errorOccurred = true;
                e.printStackTrace();
            }
        }
        else {
            errorOccurred = true;
        }

        if (errorOccurred) {
            Intent serviceFailedIntent = new Intent();
            serviceFailedIntent.setAction(AudioCacheSaver.ERROR_BROADCAST_ACTION);
            serviceFailedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                serviceFailedIntent.putExtras(intent.getExtras());
            }
            broadcastManager.sendBroadcast(serviceFailedIntent);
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
        // Runs on the main thread before the intent is queued, so a cancel takes effect at once
        // instead of waiting behind the save in progress.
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

        // Queues the intent, a cancel intent included, for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    public static final String ACTION_CANCEL = "com.mivorio.dev22397.app273762.AudioCacheSaver.action.CANCEL";
    public static final String SAVED_BROADCAST_ACTION = "com.mivorio.dev22397.app273762.AudioCacheSaver.broadcast.SAVED";
    public static final String CANCELLED_BROADCAST_ACTION = "com.mivorio.dev22397.app273762.AudioCacheSaver.broadcast.CANCELLED";
    public static final String ERROR_BROADCAST_ACTION = "com.mivorio.dev22397.app273762.AudioCacheSaver.broadcast.ERROR";

}
