package com.mivorio.dev22397.app273762;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache index file (extra FILENAME) for AudioCacheService. The loaded map is registered
 * with AudioCacheService.registerCache before LOADED is broadcast, as the service looks it up
 * there. Each request ends in one LOADED, FILE_NOT_FOUND, CANCELLED or ERROR broadcast carrying
 * the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    public static final String LOADED_BROADCAST_ACTION = "com.mivorio.dev22397.app273762.AudioCacheLoader.broadcast.LOADED";
    public static final String CANCELLED_BROADCAST_ACTION = "com.mivorio.dev22397.app273762.AudioCacheLoader.broadcast.CANCELLED";
    public static final String ERROR_BROADCAST_ACTION = "com.mivorio.dev22397.app273762.AudioCacheLoader.broadcast.ERROR";

    private volatile CacheTask cacheTask;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        // Stops a load still running on the worker thread.
        CacheTask task = cacheTask;
        if (task != null) {
            task.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = ERROR_BROADCAST_ACTION;
        if (file != null && file.length() > 0) {
            AudioCacheMap map = new AudioCacheMap();
            CacheTask task = new CancelFlag();
            cacheTask = task;
            try {
                map.loadFromFile(this, file, task);
                if (task.isCancelled()) {
                    result = CANCELLED_BROADCAST_ACTION;
                } else {
                    AudioCacheService.registerCache(file, map);
                    result = LOADED_BROADCAST_ACTION;
                }
            } catch (FileNotFoundException e) {
                result = AudioCacheService.BROADCAST_FILE_NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
            }
            cacheTask = null;
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
