/*
 * Checks the default play mode preference from both sides. With nothing stored, getDefaultPlayMode
 * gives STREAM and the fragment's list preference summarises it as Stream. After the preference
 * itself is set to DOWNLOAD, both the value read back and the summary change. Also checks the
 * screen's action bar title.
 */
package com.mivorio.dev22397.app273762;

import static org.junit.Assert.assertEquals;

import android.support.v7.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Test
    public void chosenPlayModeIsReadBack() {
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(screen));
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment)
            screen.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", mode.getSummary().toString());

        // The preference stores the enum constant's name, which is the form getDefaultPlayMode
        // reads back.
        mode.setValue(PlayMode.DOWNLOAD.name());

        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));
        assertEquals("Download, then play", mode.getSummary().toString());
        assertEquals("Preferences", screen.getSupportActionBar().getTitle().toString());
    }
}
