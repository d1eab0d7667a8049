/*
 * Robolectric tests for the 5628 podcast list and its episode screen, driven through the
 * PodcastSections base and the static row, text and context-item helpers of Podcast5626Test. Each
 * test opens the list, acts through context items, buttons or menu items, then calls runServices()
 * or idles the main looper before asserting. runServices() lets player work finish, and idling the
 * looper applies the posted UI updates. Player state comes from player(), and the served feed
 * lives in server.pages, which a test may edit before a refresh.
 */
package com.mivorio.dev22397.app273762;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Podcast5628 and its episode screen opened from the launcher, as Podcast5626Test opens its section.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast5628Test extends PodcastSections {

    /**
     * Enclosure URL of "Second steps", the episode the tests start; it must match the player's
     * current URI and end the shared text.
     */
    static final String EP2 = "http://podcast.example.com/5628/ep2.mp3";

    /**
     * Section key read by the PodcastSections base; it matches the /5628/ paths in the feed and
     * episode URLs used here.
     */
    String section() {
        return "5628";
    }

    @Test
    public void theListLoadsThroughItsManagerRefreshesAndItsRowsAndButtonsPlay() {
        Podcast5628 list = openList(Podcast5628.class);
        assertEquals(4, Podcast5626Test.rows(list));
        assertEquals("Second steps", Podcast5626Test.row(list, 2));
        // A second open must find the playlist that the first load fetched reported as SAVED by
        // its manager.
        list = openList(Podcast5628.class);
        assertEquals(PlaylistStatus.SAVED, Podcast5628_PlaylistManager.readStatus(list));
        // Inserts a "Third steps" item ahead of "First steps" in the served feed, so the refresh
        // should grow the list from 4 rows to 5.
        server.pages.put("/5628/feed.xml", server.pages.get("/5628/feed.xml").replace("<item><title>First steps", "<item><title>Third steps"
            + "</title><enclosure url=\"http://podcast.example.com/5628/ep3.mp3\"/></item><item><title>First steps"));
        assertTrue(shadowOf(list).clickMenuItem(R.id.refresh));
        // Without running the queued service work, the refresh would not have finished when the
        // rows are counted.
        runServices();
        assertEquals(5, Podcast5626Test.rows(list));

        // Context item 14 on row 2 starts streaming EP2, as the assertions below show.
        list.onContextItemSelected(Podcast5626Test.contextItem(14, 2));
        runServices();
        AudioService player = player();
        assertTrue(player.isPlaying() && player.isStreaming());
        assertEquals(EP2, player.getCurrentItem().uri);
        assertEquals("Second steps / Playing", Podcast5626Test.row(list, 2));
        player.seekTo(30000);
        // The seek bar is only updated once the main looper runs the posted update, so this idle
        // is needed before reading 30000.
        ShadowLooper.idleMainLooper();
        assertEquals(30000, ((SeekBar) list.findViewById(R.id.seekbar)).getProgress());
        // Item 16 pauses and item 18 rewinds to 0; the rewind needs only a looper idle, not
        // runServices().
        list.onContextItemSelected(Podcast5626Test.contextItem(16, 2));
        runServices();
        assertEquals("Second steps / Paused", Podcast5626Test.row(list, 2));
        list.onContextItemSelected(Podcast5626Test.contextItem(18, 2));
        ShadowLooper.idleMainLooper();
        assertEquals(0, player.getPosition());
        // Item 4 shares the row, with the text built as "Listening to title (author, show, date)
        // URL".
        list.onContextItemSelected(Podcast5626Test.contextItem(4, 2));
        assertEquals("Listening to Second steps (Ann, Mivorio Podcast, Jan 2, 2024) " + EP2,
            shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        list.findViewById(R.id.next).performClick();
        runServices();
        // After Next, the player's index must be 3.
        assertEquals(3, player.currentIndex);
        list.findViewById(R.id.stop).performClick();
        runServices();
        assertTrue(player.isStopped());
        // Shared repeat-mode check from the base class, run on this list and player.
        assertRepeatCycles(list, player);
    }

    /**
     * Taps a row, opens the episode activity from the resulting intent, and idles the looper so
     * its views are filled before callers read them.
     */
    Podcast5628_Episode openEpisode(Podcast5628 list, int position) {
        Podcast5628_Episode episode = open(Podcast5628_Episode.class, tapRow(list, position));
        ShadowLooper.idleMainLooper();
        return episode;
    }

    @Test
    public void theEpisodeScreenShowsPlaysPausesSeeksAndOffersItsMenu() {
        Podcast5628 list = openList(Podcast5628.class);
        list.onContextItemSelected(Podcast5626Test.contextItem(14, 2));
        runServices();
        AudioService player = player();

        // Row 1 shows "Introduction" as "2 of 4"; goto_current_track then switches the screen to
        // the playing "Second steps", whose total of 1:30 is 90000 ms.
        Podcast5628_Episode episode = openEpisode(list, 1);
        assertEquals("Introduction", Podcast5626Test.text(episode, R.id.title_text));
        assertEquals("2 of 4", Podcast5626Test.text(episode, R.id.track_text));
        assertTrue(shadowOf(episode).clickMenuItem(R.id.goto_current_track));
        assertEquals("Second steps", Podcast5626Test.text(episode, R.id.title_text));
        assertEquals("1:30", Podcast5626Test.text(episode, R.id.time_total));

        episode.findViewById(R.id.pause).performClick();
        runServices();
        assertTrue(player.isPaused());
        episode.findViewById(R.id.play).performClick();
        runServices();
        assertTrue(player.isPlaying());
        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true acts as a user drag; 45000 ms must both seek the
        // player and show as "0:45".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 45000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(45000, player.getPosition());
        assertEquals("0:45", Podcast5626Test.text(episode, R.id.time_current));
        assertTrue(shadowOf(episode).clickMenuItem(R.id.rewind));
        ShadowLooper.idleMainLooper();
        assertEquals(0, player.getPosition());
        assertTrue(shadowOf(episode).clickMenuItem(R.id.share));
        assertTrue(shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + EP2));
        assertTrue(shadowOf(episode).clickMenuItem(R.id.stop));
        runServices();
        assertTrue(player.isStopped());
    }

    @Test
    public void anEpisodeShownAfterAShorterOneShowsItsWholeSavedPosition() {
        Podcast5628 list = openList(Podcast5628.class);
        // Play and pause are queued together, so after runServices() the player holds EP2 paused.
        list.onContextItemSelected(Podcast5626Test.contextItem(14, 2));
        list.onContextItemSelected(Podcast5626Test.contextItem(16, 2));
        runServices();
        SeekBar bar = (SeekBar) openEpisode(list, 2).findViewById(R.id.seekbar);
        // The saved position 45000 ms is set from the row 2 episode screen before another episode
        // is opened.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 45000, true);

        Podcast5628_Episode episode = openEpisode(list, 3);
        assertTrue(shadowOf(episode).clickMenuItem(R.id.goto_current_track));
        assertEquals("Second steps", Podcast5626Test.text(episode, R.id.title_text));
        // Going back to the current track must restore the whole 45000 ms on the seek bar.
        assertEquals(45000, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void trackInfoShowsTheEpisodeFromItsFile() {
        Podcast5628 list = openList(Podcast5628.class);
        // Item 6 on row 0 shows track info, read by the base as "title / description".
        list.onContextItemSelected(Podcast5626Test.contextItem(6, 0));
        assertEquals("Welcome / A short welcome to the podcast.", trackInfo());
    }

    @Test
    public void anEpisodeInTheAssetsPlaysBeforeTheCacheServiceIsBound() {
        Podcast5628 list = openList(Podcast5628.class);
        // With binding to AudioCacheService made to fail, row 0 must still play its asset
        // "welcome.wav".
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        Podcast5628_Episode episode = openEpisode(list, 0);
        episode.findViewById(R.id.play).performClick();
        runServices();
        assertTrue(player().isPlaying());
        assertEquals("welcome.wav", player().getCurrentItem().uri);
    }
}
