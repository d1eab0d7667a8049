/*
 * Checks the 5629 section's autoplay: the test opens it the way the launcher does, adds a track
 * number to the launch intent and expects that track to stream at once, then runs the shared
 * repeat-cycle check.
 */
package com.mivorio.dev22397.app273762;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Where Podcast5629 differs from Podcast5626: its own autoplay and repeat-indicator code.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast5629Test extends PodcastSections {

    String section() {
        return "5629";
    }

    @Test
    public void itPlaysTheTrackItIsOpenedWithWhileThePlayerIsStoppedAndCyclesRepeat() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView sections = (ListView) launcher.findViewById(R.id.list);
        // Finds the section's launcher row by its class name's index in the launcher's class-name
        // array, so the click yields the intent a user tap would.
        int row = java.util.Arrays.asList(launcher.getParentClassNamesArray()).indexOf(Podcast5629.class.getName());
        sections.performItemClick(null, row, row);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        intent.putExtra("AutoPlayTrack", 2);
        Podcast5629 list = open(Podcast5629.class, intent);
        runServices();
        assertTrue(player().isPlaying());
        assertEquals("http://podcast.example.com/5629/ep2.mp3", player().getCurrentItem().uri);

        assertRepeatCycles(list, player());
    }
}
