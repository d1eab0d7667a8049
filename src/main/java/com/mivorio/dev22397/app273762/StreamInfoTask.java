/*
 * doInBackground downloads and parses the status page on a worker thread and keeps the stream URL
 * and an error code in fields. onPostExecute reads those fields on the main thread to tell the
 * listener. As with any AsyncTask, one instance serves one execution.
 */
package com.mivorio.dev22397.app273762;

import android.net.Uri;

import java.io.IOException;

/**
 * Gets a live stream's information from its server's status page (7.html). The listener gets the
 * information; when there is none it first hears the stream's URL and the error, then gets
 * StreamInfo.empty().
 */
public class StreamInfoTask extends TrackInfoTask<String, StreamInfo> {

    /** SHOUTcast answers a browser with the status page, anything else with the stream. */
    private static final String USER_AGENT = "Mozilla/5.0";

    private final Downloader.DownloadListener2 listener;
    private String url;
    private int errorCode;

    public StreamInfoTask(Downloader.DownloadListener2 listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        url = urls[0];
        Uri stream = Uri.parse(url);
        // Scheme, host and port are kept and the stream's path is replaced, so a stream on port
        // 8000 at /live is asked for /7.html on port 8000.
        String statusPage = stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html";
        try {
            // A page that downloads but doesn't parse gives the bad-HTML code; HTTP failures and
            // other I/O failures each get their own code.
            StreamInfo info = StreamInfo.parse(Downloader.download(statusPage, USER_AGENT));
            if (info == null) {
                errorCode = Downloader.ERROR_BAD_HTML;
            }
            return info;
        } catch (Downloader.HttpError e) {
            errorCode = Downloader.ERROR_HTTP;
        } catch (IOException e) {
            errorCode = Downloader.ERROR_NETWORK;
        }
        return null;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (info == null) {
            listener.onError(url, errorCode);
        }
        // The listener always gets a non-null StreamInfo, preceded by onError when the lookup
        // failed.
        listener.onStreamInfo(info == null ? StreamInfo.empty() : info);
    }
}
