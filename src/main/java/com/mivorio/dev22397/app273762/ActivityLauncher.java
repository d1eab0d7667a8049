package com.mivorio.dev22397.app273762;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens a screen once the ad shown before it is done.
 */
public class ActivityLauncher implements Runnable {

    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    public void run() {
        activity.startActivity(intent);
    }
}
