/*
 * Both methods return the Uri they are given unchanged, and prepareUri's code argument has no
 * effect on the result.
 */
package com.mivorio.dev22397.app273762;

import android.net.Uri;

/**
 * Gives the web screens' links the form in which they are handed to other apps.
 */
public final class IntentFactory {

    private IntentFactory() {
    }

    /**
     * The link handed to the app for its kind; the callers pass a code per kind (tel, sms and
     * market 5432, mailto and geo 5418, vnd.youtube 5383), which the link itself doesn't need.
     */
    public static Uri prepareUri(Uri uri, int code) {
        // Callers get back the very instance they passed in.
        return uri;
    }

    /** The link opened outside the app for one the WebView doesn't load: the link itself. */
    public static Uri toExternalUri(Uri uri) {
        return uri;
    }
}
