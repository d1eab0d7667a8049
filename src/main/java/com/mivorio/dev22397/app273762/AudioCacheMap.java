package com.mivorio.dev22397.app273762;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.mivorio.dev22397.app273762.CacheItem.CacheStatus;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The audio cache index: one CacheItem per episode URI. It is kept in a file of the app's files
 * folder; the downloads themselves go to the Podcasts folder of external storage. Savers and
 * loaders use it from worker threads, so every access holds its lock.
 */
public class AudioCacheMap {

    /**
     * Told of each downloaded file the index deletes.
     */
    public interface DeleteListener {
        void onDeleted(String fromUri, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public CacheIndex.StatusListener statusListener;
    public DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap() {
    }

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem item(String uri) {
        if (uri == null) {
            return new CacheItem();
        }
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            item.fileName = uri;
            items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean contains(String uri) {
        return uri != null && items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null && item.downloaded;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item : CacheItem.empty();
    }

    public synchronized int getProgress(String uri) {
        return getItem(uri).progress;
    }

    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public void setProgressAndStatus(String uri, int progress, CacheStatus status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    public synchronized CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    /**
     * The status listener hears of each change, outside the lock.
     */
    public void setStatus(String uri, CacheStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(uri);
            changed = item.status != status;
            item.status = status;
        }
        CacheIndex.StatusListener listener = statusListener;
        if (changed && uri != null && listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public synchronized String getPath(String uri) {
        return getItem(uri).path;
    }

    public synchronized void setPath(String uri, String path) {
        item(uri).path = path;
    }

    /**
     * An entry that stops being downloaded has its file deleted; the delete listener hears how
     * that went.
     */
    public void setDownloaded(final String uri, boolean downloaded) {
        final String path;
        boolean wasDownloaded;
        synchronized (this) {
            CacheItem item = item(uri);
            wasDownloaded = item.downloaded;
            item.downloaded = downloaded;
            path = item.path;
        }
        if (wasDownloaded && !downloaded && path.length() > 0 && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void onDeleted(boolean success) {
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleted(uri, path, success);
                    }
                }
            }).execute(path);
        }
    }

    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getAbsolutePath();
    }

    /**
     * The file a download of the URI goes to: its last path segment, after a hash of the whole
     * URI so that two episodes of the same name don't share a file.
     */
    public String createPath(String uri) {
        String name = AudioCacheService.fileNameOf(Uri.parse(uri).getPath());
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getAbsolutePath();
    }

    /**
     * The other map's entries are the newer ones: they replace this map's.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new HashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    /**
     * Writes the index to the named file of the app's files folder. A cancelled save returns
     * without writing.
     */
    public void saveToFile(Context context, String file, CacheTask task) throws IOException {
        JSONObject index = new JSONObject();
        try {
            synchronized (this) {
                for (CacheItem item : items.values()) {
                    if (task != null && task.isCancelled()) {
                        return;
                    }
                    index.put(item.fileName, new JSONObject()
                            .put("path", item.path)
                            .put("downloaded", item.downloaded)
                            .put("status", item.status.name())
                            .put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        FileOutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
        try {
            out.write(index.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Adds the entries of the named index file. A missing file throws FileNotFoundException; a
     * cancelled load returns with the entries read so far.
     */
    public void loadFromFile(Context context, String file, CacheTask task) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        try {
            JSONObject index = new JSONObject(bytes.toString("UTF-8"));
            for (Iterator<String> keys = index.keys(); keys.hasNext(); ) {
                if (task != null && task.isCancelled()) {
                    return;
                }
                String uri = keys.next();
                JSONObject entry = index.getJSONObject(uri);
                synchronized (this) {
                    CacheItem item = item(uri);
                    item.path = entry.getString("path");
                    item.downloaded = entry.getBoolean("downloaded");
                    item.status = CacheStatus.valueOf(entry.getString("status"));
                    item.progress = entry.getInt("progress");
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
