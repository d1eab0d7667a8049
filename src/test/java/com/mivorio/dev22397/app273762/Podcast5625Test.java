/*
 * Walks the Podcast5625 section end to end with the inherited helpers. openList opens the list
 * screen, tapRow and open build the episode screen from the tapped row's intent, and runServices
 * hands queued intents to the services after each action, so player then reflects what the clicks
 * did. serveTheEpisode mounts external storage and serves the episode bytes, which the download
 * step needs.
 */
package com.mivorio.dev22397.app273762;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Podcast5625, one of the sections whose list screen was missing, opened from the launcher as
 * Podcast5626Test opens its section: its list shows its episodes, and a tapped one opens its
 * episode screen on that track, which plays, pauses, seeks, downloads and deletes.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast5625Test extends PodcastSections {

    static final String EPISODE = "http://podcast.example.com/5625/introduction.mp3";

    @Override
    String section() {
        return "5625";
    }

    @Before
    public void serveTheEpisode() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server.pages.put("/5625/introduction.mp3", "an episode");
    }

    static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theListShowsItsEpisodesAndATappedOnePlaysPausesSeeksDownloadsAndDeletes() throws InterruptedException {
        Podcast5625 list = openList(Podcast5625.class);
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        // Measured and laid out 4000 pixels tall by hand, so every row is bound and
        // findViewHolderForAdapterPosition finds a holder for it.
        recycler.layout(0, 0, 480, 4000);
        assertEquals(4, recycler.getAdapter().getItemCount());
        assertEquals("Second steps", ((TextView) recycler.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.title_text)).getText());

        // Row 1 is the second of four tracks, which the track text shows as "2 of 4".
        Podcast5625_Episode episode = open(Podcast5625_Episode.class, tapRow(list, 1));
        runServices();
        assertEquals("Introduction", text(episode, R.id.title_text));
        assertEquals("2 of 4", text(episode, R.id.track_text));

        episode.findViewById(R.id.play).performClick();
        runServices();
        assertTrue(player.isPlaying() && player.isStreaming());
        assertEquals(EPISODE, player.getCurrentItem().uri);
        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true stands for a drag, and the player seeks to 45000
        // ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 45000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(45000, player.getPosition());
        episode.findViewById(R.id.pause).performClick();
        runServices();
        assertTrue(player.isPaused());

        episode.onContextItemSelected(new RoboMenuItem(12));
        runServices();
        assertEquals("Downloaded", text(episode, R.id.status_text));
        android.view.Menu menu = shadowOf(episode).getOptionsMenu();
        episode.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.delete).isVisible());
        episode.onContextItemSelected(new RoboMenuItem(19));
        // Polls up to 500 times, 10 ms apart (about five seconds), until a toast appears. The
        // looper is idled each round so the result posted back to the main thread is delivered.
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(10); // the file is deleted off the main thread
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Deleted", text(episode, R.id.status_text));
        assertEquals("The downloaded episode was deleted", ShadowToast.getTextOfLatestToast());
    }
}
