/*
 * Tests the 5631 section's list and episode screen: a context id streams a track, the list's
 * buttons stop and restart it and its seek bar follows the player, the episode screen plays an
 * asset while the cache service's start action cannot bind, and track info reads the episode's
 * description.
 */
package com.mivorio.dev22397.app273762;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Podcast5631 and its episode screen, where they go their own way from Podcast5626. */
@RunWith(RobolectricTestRunner.class)
public class Podcast5631Test extends PodcastSections {

    /**
     * Context-menu item ids passed to contextItem: 14 starts streaming the row, 6 shows its track
     * info.
     */
    static final int STREAM = 14, TRACK_INFO = 6;

    @Override
    String section() {
        return "5631";
    }

    @Test
    public void theListShowsAndItsButtonsPlaySeekAndCycleRepeat() {
        Podcast5631 list = openList(Podcast5631.class);
        assertEquals(4, Podcast5626Test.rows(list));
        assertEquals("Welcome", Podcast5626Test.row(list, 0));
        list.onContextItemSelected(Podcast5626Test.contextItem(STREAM, 2));
        runServices();
        assertEquals("http://podcast.example.com/5631/ep2.mp3", player.getCurrentItem().uri);
        player.seekTo(30000);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // A player seek to 30000 ms must reach the list's seek bar as progress 30000 once the main
        // looper is idled.
        assertEquals(30000, ((SeekBar) list.findViewById(R.id.seekbar)).getProgress());

        list.findViewById(R.id.stop).performClick();
        runServices();
        assertTrue(player.isStopped());
        list.findViewById(R.id.play).performClick();
        runServices();
        assertTrue(player.isPlaying());

        assertRepeatCycles(list, player);
    }

    @Test
    public void theEpisodeScreenPlaysAnAssetBeforeTheDownloadsServiceAnswers() {
        Podcast5631 list = openList(Podcast5631.class);
        // Blocks binding by the cache service's start action, so playing row 0 must come from
        // welcome.wav.
        shadowOf(app).declareActionUnbindable(AudioCacheService.ACTION_START);
        Podcast5631_Episode episode = open(Podcast5631_Episode.class, tapRow(list, 0));
        assertEquals("Welcome", Podcast5626Test.text(episode, R.id.title_text));

        episode.findViewById(R.id.play).performClick();
        runServices();
        assertTrue(player.isPlaying());
        assertEquals("welcome.wav", player.getCurrentItem().uri);
    }

    @Test
    public void trackInfoShowsTheEpisodeFromItsFile() {
        Podcast5631 list = openList(Podcast5631.class);
        list.onContextItemSelected(Podcast5626Test.contextItem(TRACK_INFO, 0));
        assertEquals("Welcome / A short welcome to the talks.", trackInfo());
    }
}
