package com.mivorio.dev22397.app273762;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links outside the app.
 */
public final class IntentUtils {

    private IntentUtils() {
    }

    /** Opens the URL in the browser; throws ActivityNotFoundException when no app can. */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
