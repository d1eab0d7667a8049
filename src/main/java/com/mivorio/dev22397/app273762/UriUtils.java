/*
 * Scheme checks sort a link into app links, web links or neither. The display helpers decode and
 * shorten its text, or turn a tel link into a dialer URI.
 */
package com.mivorio.dev22397.app273762;

import android.net.Uri;

/**
 * Tells the web screens' links apart and words them for messages.
 */
public final class UriUtils {

    /** Display texts longer than this are cut, so a toast stays short. */
    private static final int MAX_DISPLAY_LENGTH = 60;

    private UriUtils() {
    }

    /** An app link: a mivorio: link to a section of this app, opened by IntentUtils.openAppLink. */
    public static boolean isAppLink(Uri uri) {
        // An exact, case-sensitive match; a URI with no scheme gives false here and in isWebUri.
        return "mivorio".equals(uri.getScheme());
    }

    /** A web link, which the WebView may load itself. */
    public static boolean isWebUri(Uri uri) {
        return "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
    }

    /** The link as a reader sees it. */
    public static String getDisplayName(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** Cuts a long display text, e.g. for a toast. */
    public static String formatForDisplay(String text) {
        // A cut text keeps 57 characters and adds ..., making 60, the length of the longest uncut
        // text.
        return text.length() <= MAX_DISPLAY_LENGTH ? text : text.substring(0, MAX_DISPLAY_LENGTH - 3) + "...";
    }

    /** The tel: URI the dialer takes for a tel link, with just its number (tel://123 -> tel:123). */
    public static Uri toDialUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        // fromParts then encodes the number into a fresh opaque tel URI.
        if (number.startsWith("//")) {
            number = number.substring(2);
        }
        return Uri.fromParts("tel", number, null);
    }
}
