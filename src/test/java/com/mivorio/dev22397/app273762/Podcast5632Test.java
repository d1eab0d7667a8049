/*
 * Drives the 5632 podcast section through the PodcastSections harness, reusing the row, text and
 * context-item helpers from Podcast5626Test. section() makes the harness serve the shared feed
 * under /5632/, so the shared enclosure URL checked here carries that path. Context-menu actions
 * are fed in by item id. Playback state is read from the bound AudioService, after runServices has
 * handed it the intents the list started.
 */
package com.mivorio.dev22397.app273762;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Podcast5632 and its episode screen, where they go their own way from Podcast5626. */
@RunWith(RobolectricTestRunner.class)
public class Podcast5632Test extends PodcastSections {

    /**
     * Item ids passed to Podcast5626Test.contextItem and then handed to the list's
     * onContextItemSelected.
     */
    static final int SHARE = 4, TRACK_INFO = 6, STREAM = 14;

    @Override
    String section() {
        // setUp copies the common feed with each /5626/ path replaced by this value, so the shared
        // episode's file path ends in /5632/ep2.mp3.
        return "5632";
    }

    @Test
    public void theListShowsSharesOpensItsEpisodesAndItsButtonsPlaySeekAndCycleRepeat() {
        Podcast5632 list = openList(Podcast5632.class);
        assertEquals(4, Podcast5626Test.rows(list));
        assertEquals("Second steps", Podcast5626Test.row(list, 2));
        list.onContextItemSelected(Podcast5626Test.contextItem(SHARE, 2));
        assertEquals("Listening to Second steps (Ann, Mivorio Podcast, Jan 2, 2024) http://podcast.example.com/5632/ep2.mp3",
            shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // tapRow has already checked TRACK_INDEX 1. The screen shows that index counted from one
        // over the list's row count, so index 1 of 4 rows reads "2 of 4".
        Podcast5632_Episode episode = open(Podcast5632_Episode.class, tapRow(list, 1));
        assertEquals("Introduction", Podcast5626Test.text(episode, R.id.title_text));
        assertEquals("2 of 4", Podcast5626Test.text(episode, R.id.track_text));

        list.onContextItemSelected(Podcast5626Test.contextItem(STREAM, 2));
        // Streaming starts the player service, which does nothing until runServices delivers its
        // intent.
        runServices();
        // The media info provider gives every source 90000 ms, so a seek to 30000 ms lands inside
        // the track. Idling the main looper lets the progress reach the list's seekbar.
        player.seekTo(30000);
        ShadowLooper.idleMainLooper();
        assertEquals(30000, ((SeekBar) list.findViewById(R.id.seekbar)).getProgress());
        list.findViewById(R.id.pause).performClick();
        // The pause click only queues a service intent, so runServices must run again before the
        // player reports that it is paused.
        runServices();
        assertTrue(player.isPaused());

        assertRepeatCycles(list, player);
    }

    @Test
    public void trackInfoShowsTheEpisodeFromItsFileAndSaysWhenThereIsNoneToGet() {
        Podcast5632 list = openList(Podcast5632.class);
        list.onContextItemSelected(Podcast5626Test.contextItem(TRACK_INFO, 0));
        assertEquals("Welcome / A short welcome to the stories.", trackInfo());

        // The lookup dialog back with no episode to look up, as after the screen was rebuilt.
        list.showDialog(3);
        // Idling lets the dialog's work run, and with no episode to look up it ends in the toast.
        ShadowLooper.idleMainLooper();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }
}
