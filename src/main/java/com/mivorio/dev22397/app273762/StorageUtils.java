/*
 * Both checks read the external storage state anew on every call, so a change in whether storage
 * is mounted and writable shows at once.
 */
package com.mivorio.dev22397.app273762;

import android.os.Environment;

/**
 * The audio cache keeps its downloads on external storage.
 */
public final class StorageUtils {

    private StorageUtils() {
    }

    /**
     * True when external storage is mounted and can be written.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Downloads go to external storage, so they are allowed while it can be written.
     */
    public static boolean isDownloadAllowed() {
        return isStorageAvailable();
    }
}
