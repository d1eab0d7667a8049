/*
 * openUrl hands a URL to whatever app views it, and openAppLink maps a custom link's host to one
 * of the launcher's section classes and starts that section. createIntent picks the SMS action
 * from the scheme.
 */
package com.mivorio.dev22397.app273762;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links outside the app, and app links in it.
 */
public final class IntentUtils {

    private IntentUtils() {
    }

    /** Opens the URL in the browser; throws ActivityNotFoundException when no app can. */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens an app link, mivorio://&lt;section class&gt;/&lt;page&gt;: the launcher's section of that
     * class, at that page of its asset folder (the NAVIGATION_PAGE extra) when one is given.
     * False when no section has that class or it can't be started.
     */
    public static boolean openAppLink(Activity activity, Uri uri) {
        for (String className : activity.getResources().getStringArray(R.array.activity_000_classes)) {
            // The host is matched, ignoring case, against the class name after its last dot, so
            // host "podcastactivity" matches "a.b.PodcastActivity"; the first match wins.
            if (className.substring(className.lastIndexOf('.') + 1).equalsIgnoreCase(uri.getHost())) {
                Intent intent = new Intent().setClassName(activity, className);
                String page = uri.getEncodedPath();
                // A path of just "/", or none, means no page, so the section opens at its start;
                // otherwise the encoded path is passed, leading slash included.
                if (page != null && page.length() > 1) {
                    intent.putExtra("com.mivorio.dev22397.app273762.NAVIGATION_PAGE", page);
                }
                try {
                    activity.startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    return false;
                }
            }
        }
        return false;
    }

    /** The intent for an sms: link (to view) or smsto: link (to write to that number). */
    public static Intent createIntent(Uri uri, String scheme) {
        // Any other scheme, "sms" included, gets ACTION_VIEW.
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }
}
