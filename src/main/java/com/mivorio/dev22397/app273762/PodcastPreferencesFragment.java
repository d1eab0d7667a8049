package com.mivorio.dev22397.app273762;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Shows the selected play mode as its summary and updates list preference summaries while the
 * screen is visible.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
                                        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void a() {
        // Per its own message, this must run after super.onCreate.
        if (a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        boolean isNeedNotify = false;
        PreferenceScreen preferenceScreen = a_4.a(d_3, b());
        PreferenceManager preferenceManager = a_4;
        if (preferenceScreen != preferenceManager.c_3) {
            isNeedNotify = true;
            if (preferenceManager.c_3 != null) {
                preferenceManager.c_3.l();
            }
            preferenceManager.c_3 = preferenceScreen;
        }
        if (isNeedNotify && preferenceScreen != null) {
            b = true;
            if (c && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }
        // The key must match the one read by PodcastPreferences.getDefaultPlayMode.
        playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {

        super.onPause();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // Relies on a() having set playModePreference; otherwise this throws NullPointerException.
        playModePreference.a((CharSequence)playModePreference.f().toString());

        // Registered here and unregistered in onPause, so changes are handled only while the
        // fragment is resumed.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference pref = a(key);
        // Only list preferences are handled; changes to other keys are ignored.
        if (pref instanceof ListPreference) {
          ListPreference listPref = (ListPreference)pref;
          pref.a(listPref.f());
        }
    }
}
