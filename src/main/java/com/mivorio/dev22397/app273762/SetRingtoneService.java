/*
 * Each request runs alone on the IntentService worker thread. onHandleIntent reads the item, asset
 * folder and type from the intent, open picks where the audio bytes come from, and copy writes
 * them into the public folder for that type. The file is then recorded in the media store and made
 * the default. Any IOException or RuntimeException on the way, including a missing item, replaces
 * the result with the ERROR broadcast, so exactly one local broadcast goes out per request.
 */
package com.mivorio.dev22397.app273762;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes an episode the phone's ringtone, notification sound or alarm: copies its audio to the
 * shared Ringtones, Notifications or Alarms folder, adds it to the media store and sets it as the
 * default of its kind. Tells RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix shared by the extra names and broadcast actions below.
     */
    private static final String PREFIX = "com.mivorio.dev22397.app273762.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // No type extra means ringtone; any type other than notification or alarm is written to
        // the Ringtones folder but flagged as none of the three kinds.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(BROADCAST_RINGTONE_SET);
        try {
            File directory = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
            // mkdirs is only tried when the folder is missing; if it fails the request ends with
            // the ERROR broadcast.
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("cannot make " + directory);
            }
            // The copy is named after the last segment of the item's URI, so a URI ending in
            // feed/ep1.mp3 gives ep1.mp3, and an earlier copy of that name is overwritten.
            File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());
            copy(open(item, folder), file);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName())));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri store = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            // Removing any row already recorded for this path keeps a repeated request from
            // leaving two media entries for the same file.
            getContentResolver().delete(store, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
            Uri ringtone = getContentResolver().insert(store, values);
            // The new row's URI becomes the default sound for the chosen type.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtone);
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns a missing message into the text null, so the extra is never a
            // null string.
            result = new Intent(BROADCAST_ERROR).putExtra(AudioService.EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
        }
        // Only receivers whose filters include CATEGORY_DEFAULT match this broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset paths are relative to the assets root: folder audio with uri ep1.mp3 opens
            // audio/ep1.mp3, while a null or empty folder opens uri as it stands.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        if (item.isLocal()) {
            // For local items uri is used directly as a file path.
            return new FileInputStream(item.uri);
        }
        // Anything else is read from the network through URL.openStream.
        return new URL(item.uri).openStream();
    }

    /**
     * Copies in 8 KiB chunks until read returns -1; the nested finally blocks close the output and
     * then the input, even when opening the output or a write fails.
     */
    private static void copy(InputStream in, File file) throws IOException {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
