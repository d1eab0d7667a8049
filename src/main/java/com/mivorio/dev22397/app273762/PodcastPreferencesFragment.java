/*
 * Shows the settings defined in the podcast_preferences XML and keeps each list setting's summary
 * showing the label of its chosen entry.
 */
package com.mivorio.dev22397.app273762;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
                                        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);
        // Kept so onResume can set its summary; the key is the same one getDefaultPlayMode reads.
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {

        super.onPause();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            // Listening only between onResume and onPause; a change made while the screen is
            // hidden is picked up by the play-mode summary refresh in onResume.
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // Relies on onCreatePreferences having set playModePreference; otherwise this throws NullPointerException.
        playModePreference.setSummary((CharSequence)playModePreference.getEntry().toString());

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any changed key that maps to a ListPreference gets its summary set to the label of its
        // new value; other preference types are left as they are.
        Preference pref = findPreference(key);
        if (pref instanceof ListPreference) {
          ListPreference listPref = (ListPreference)pref;
          pref.setSummary(listPref.getEntry());
        }
    }
}
