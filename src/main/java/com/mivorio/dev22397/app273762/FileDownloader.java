/*
 * onStartCommand, on the main thread, records cancel times in the cancelled map, and
 * onHandleIntent, on the service's single worker thread, reads that map before and during each
 * download. A request is checked for a cancel, an existing target, a 2xx status and an unwanted
 * MIME type, then streamed into a .part file and renamed. Each return of onHandleIntent for a
 * download broadcasts one of CANCELLED, DOWNLOADED or ERROR, with DOWNLOADING sent only after the
 * response was accepted.
 */
package com.mivorio.dev22397.app273762;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches a file over HTTP into the audio cache folder, one request at a time. A request carries
 * FROM_URI, TO_PATH, ACCEPT_HEADER, OVERWRITE, UNACCEPTABLE_MIME_TYPES and TIMESTAMP; its extras
 * travel on with every broadcast about it (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR),
 * so AudioCacheService gets its AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT back.
 * ACTION_CANCEL cancels the downloads of FROM_URI asked for before its TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.mivorio.dev22397.app273762.FileDownloader.action.CANCEL";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev22397.app273762.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev22397.app273762.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev22397.app273762.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev22397.app273762.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev22397.app273762.FileDownloader.broadcast.ERROR";

    private static final int TIMEOUT_MILLIS = 30000;
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /** Cancel requests: the time of the latest per URI. */
    private final Map<String, Long> cancelled = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is noted at once, here on the main thread; the running download sees it between
     * two reads. The cancel request is queued too, and passed over in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (fromUri != null) {
                // A cancel without TIMESTAMP takes the current time, so it covers every request
                // for that URI already made.
                cancelled.put(fromUri, intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelled.get(fromUri);
        // A request counts as cancelled when it was made no later than the cancel: a request at
        // 1000 and a cancel at 1500 gives true, while a request at 2000 goes ahead.
        return cancelTime != null && timestamp <= cancelTime;
    }

    private void broadcast(String action, Intent request, String errorMessage) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying all of the request's extras is what lets receivers match the broadcast to their
        // request.
        intent.putExtras(request);
        if (errorMessage != null) {
            intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastProgress(Intent request, long progressBytes, long totalBytes) {
        Intent intent = new Intent(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        intent.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, totalBytes);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The body goes to TO_PATH plus ".part" and is renamed to TO_PATH only when complete, so a file
     * at TO_PATH is always a whole download. Without OVERWRITE such a file is reported as
     * downloaded at once.
     */
    @Override
    protected void onHandleIntent(Intent request) {
        // Cancel intents reach the queue as well and were already acted on in onStartCommand.
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        String fromUri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = request.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // A missing TIMESTAMP reads as 0, which any cancel of this URI covers.
        long timestamp = request.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0L);
        if (isCancelled(fromUri, timestamp)) {
            broadcast(BROADCAST_CANCELLED, request, null);
            return;
        }
        File target = new File(toPath);
        // Without OVERWRITE, an existing file ends the request as DOWNLOADED with no network
        // access.
        if (!request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) && target.exists()) {
            broadcast(BROADCAST_DOWNLOADED, request, null);
            return;
        }
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            String accept = request.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 ends as ERROR, carrying the code and message; nothing
            // has been written yet.
            if (code < 200 || code >= 300) {
                broadcast(BROADCAST_ERROR, request,
                        getString(R.string.download_error_http, code, connection.getResponseMessage()));
                return;
            }
            String contentType = connection.getContentType();
            // Parameters and case are dropped, so "Audio/MPEG; charset=x" is compared as
            // "audio/mpeg", and list entries match only if lowercase. A missing type becomes "".
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> unacceptable = request.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                broadcast(BROADCAST_ERROR, request, getString(R.string.download_error_content_type, mimeType));
                return;
            }
            // This is -1 when the server sends no length, and receivers get it unchanged as
            // TOTAL_BYTES.
            long totalBytes = connection.getContentLengthLong();
            broadcast(BROADCAST_DOWNLOADING, request, null);

            long progressBytes = 0;
            boolean wasCancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                // Starting at 0 means the first chunk always sends a progress broadcast; after
                // that, at most one goes out per 500 ms.
                long lastProgress = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // The check comes before the write, so the chunk in hand when a cancel is seen
                    // is dropped, and the .part file is deleted below.
                    if (isCancelled(fromUri, timestamp)) {
                        wasCancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        broadcastProgress(request, progressBytes, totalBytes);
                        lastProgress = now;
                    }
                }
            } finally {
                // Closing in finally releases the file and stream on a read or write failure too,
                // before the catch deletes the .part file.
                out.close();
                in.close();
            }
            if (wasCancelled) {
                part.delete();
                broadcast(BROADCAST_CANCELLED, request, null);
                return;
            }
            // A last progress broadcast reports the full byte count, which the throttle may have
            // held back.
            broadcastProgress(request, progressBytes, totalBytes);
            // renameTo reports failure by returning false rather than throwing, so the .part file
            // is removed here and ERROR names TO_PATH.
            if (!part.renameTo(target)) {
                part.delete();
                broadcast(BROADCAST_ERROR, request, getString(R.string.download_error_write, toPath));
                return;
            }
            broadcast(BROADCAST_DOWNLOADED, request, null);
        } catch (IOException e) {
            part.delete();
            // Timeouts and connection failures land here; an exception without a message falls
            // back to its toString.
            broadcast(BROADCAST_ERROR, request, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
