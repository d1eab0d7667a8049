/*
 * Static-only no-op ad calls; showInterstitial alone acts, running the launcher on the caller's
 * thread.
 */
package com.mivorio.dev22397.app273762;

import android.app.Activity;

/**
 * Stand-in for the ad service, which can't be had here: it shows no ad, and a screen handed to it
 * opens at once.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void loadAds() {
    }

    public static void loadAds(boolean suppressAdMob) {
    }

    public static void onActivityRestart() {
    }

    public static void onActivityStopped(Activity activity) {
    }

    public static void showInterstitial(Activity activity, ActivityLauncher launcher) {
        launcher.run();
    }
}
