/*
 * download opens a connection with 15-second timeouts and the caller's User-Agent, throws
 * HttpError for any status but 200, and reads a capped amount of body. It decodes that as
 * ISO-8859-1, which maps each byte to one char. The ERROR_ codes and DownloadListener2 are how
 * callers report results.
 */
package com.mivorio.dev22397.app273762;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches small text pages, such as a stream server's status page.
 */
public final class Downloader {

    /** The status page could not be had (HTTP error), or it was not what was asked for. */
    static final int ERROR_HTTP = -3;
    static final int ERROR_NETWORK = -2;
    static final int ERROR_BAD_HTML = -1;

    /**
     * Told the result of a stream information download: the information, or the URL that failed
     * and why (one of the ERROR_ codes).
     */
    public interface DownloadListener2 {
        void onStreamInfo(StreamInfo info);

        /**
         * onError has an empty default, so a listener may handle success only.
         */
        default void onError(String url, int errorCode) {
        }
    }

    private Downloader() {
    }

    /** The page as text; an HTTP error status throws HttpError. */
    static String download(String url, String userAgent) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("User-Agent", userAgent);
        try {
            // Only 200 is taken; other 2xx codes throw as well.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new HttpError(url + ": HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The size is checked before each write, so at most 65535 + 4096 = 69631 bytes are
            // kept, and a longer page is cut short without an error.
            for (int n = in.read(buffer); n != -1 && bytes.size() < 65536; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return bytes.toString("ISO-8859-1");
        } finally {
            connection.disconnect();
        }
    }

    static class HttpError extends IOException {
        HttpError(String message) {
            super(message);
        }
    }
}
