/*
 * Robolectric test for the 5633 episode screen: a position saved on one episode must still show in
 * full after another episode's screen is opened and then switched to the current track.
 */
package com.mivorio.dev22397.app273762;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Podcast5633's episode screen, opened from its list. */
@RunWith(RobolectricTestRunner.class)
public class Podcast5633Test extends PodcastSections {

    /**
     * Section key read by the PodcastSections base.
     */
    @Override
    String section() {
        return "5633";
    }

    @Test
    public void anEpisodeShownAfterAShorterOneShowsItsWholeSavedPosition() {
        Podcast5633 list = openList(Podcast5633.class);
        Podcast5633_Episode episode = open(Podcast5633_Episode.class, tapRow(list, 2));
        // Unlike the 5628 test, playback here starts and pauses from the episode screen itself,
        // with runServices() after each click.
        episode.findViewById(R.id.play).performClick();
        runServices();
        episode.findViewById(R.id.pause).performClick();
        runServices();
        assertTrue(player().isPaused());
        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        // fromUser true makes this count as a user seek to 45000 ms on the paused item.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 45000, true);

        episode = open(Podcast5633_Episode.class, tapRow(list, 3));
        assertTrue(shadowOf(episode).clickMenuItem(R.id.goto_current_track));
        assertEquals("Second steps", Podcast5626Test.text(episode, R.id.title_text));
        // The current track's seek bar must show the full 45000 ms.
        assertEquals(45000, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
    }
}
