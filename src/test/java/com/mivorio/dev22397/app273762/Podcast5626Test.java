/*
 * Drives the Podcast5626 section through its screens as a user would, running the services by
 * hand. runServices takes each queued service intent and hands it to the single player, the single
 * downloader, or a fresh IntentService whose onHandleIntent runs on this thread, draining the
 * looper after each. Tests open the list with openList, tap rows or choose context items, call
 * runServices, then check the player, the row texts and the episode screen. The server's pages,
 * codes and types maps decide what downloads get, and newProcess drops the services and the cached
 * index while files on disk remain.
 */
package com.mivorio.dev22397.app273762;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Podcast5626 opened from the launcher, as on a device: bound services are the real ones, the
 * services the screens start get the intents they were started with, and the feed comes from
 * this machine's server.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast5626Test extends PodcastSections {

    static final String EP2 = "http://podcast.example.com/5626/ep2.mp3";

    String section() {
        return "5626";
    }

    @Before
    public void setUpStorage() throws Exception {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // The screens and services of an earlier test stay registered with the app's one
        // LocalBroadcastManager: each test starts with a new one.
        java.lang.reflect.Field broadcasts = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

    /** Opens the section from the launcher's row, and lets it load its playlist. */
    @SuppressWarnings("unchecked")
    ActivityController<Podcast5626> openList() {
        // The list just opened is taken as the last controller recorded in screens.
        openList(Podcast5626.class);
        return (ActivityController<Podcast5626>) screens.get(screens.size() - 1);
    }

    /** Gives each started service its intent: the player its actions, the others their work. */
    @Override
    void runServices() {
        // Called first so the player instance is in place before any intent addressed to it is
        // delivered.
        player();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            String type = intent.getComponent().getClassName();
            // While holdIndexLoads is set, AudioCacheLoader intents are parked in heldLoads
            // instead of run, so a test can act before the cache index has been read.
            if (holdIndexLoads && type.equals(AudioCacheLoader.class.getName())) {
                heldLoads.add(intent);
            } else if (type.equals(AudioService.class.getName())) {
                // Player intents go through onStartCommand of the one bound player, so its state
                // carries across actions.
                player().onStartCommand(intent, 0, 1);
            } else if (type.equals(FileDownloader.class.getName()) && FileDownloader.ACTION_CANCEL.equals(intent.getAction())) {
                // A cancel must reach the same downloader through onStartCommand; every other
                // downloader intent is handled at once by onHandleIntent on this thread.
                downloader().onStartCommand(intent, 0, 1);
            } else if (type.equals(FileDownloader.class.getName())) {
                downloader().onHandleIntent(intent);
            } else if (!type.equals(AudioCacheService.class.getName())) { // the bound instance is the one that works
                try {
                    // Any other started service must be an IntentService; otherwise asSubclass
                    // throws ClassCastException and the test fails.
                    Class<? extends IntentService> service = Class.forName(type).asSubclass(IntentService.class);
                    Method handle = service.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(Robolectric.buildService(service, intent).create().get(), intent);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
            // Idling after each intent lets its results, and any services it starts, run before
            // the next intent is taken.
            ShadowLooper.idleMainLooper();
        }
    }

    /** While true, the cache index files are read only when the test lets them (heldLoads). */
    boolean holdIndexLoads;
    /**
     * Intents held back while holdIndexLoads was true; the test starts them again itself.
     */
    final java.util.List<Intent> heldLoads = new java.util.ArrayList<Intent>();

    /** One downloader, as on a device: a cancel is noted by the instance that downloads. */
    FileDownloader downloader;

    FileDownloader downloader() {
        if (downloader == null) {
            downloader = Robolectric.buildService(FileDownloader.class).create().get();
        }
        return downloader;
    }

    /** Takes the next started intent of the service given off the queue, for the test to run it. */
    Intent started(Class<?> type) {
        // Intents of other services ahead of the wanted one are taken off the queue and discarded
        // unrun.
        Intent intent = shadowOf(app).getNextStartedService();
        while (!intent.getComponent().getClassName().equals(type.getName())) {
            intent = shadowOf(app).getNextStartedService();
        }
        return intent;
    }

    /**
     * The app's process ends while its screens are away, and the next one starts: the services
     * and what they held go, the files stay.
     */
    void newProcess() {
        // The player is unbound and the field set to null, so the old service is not reused. The
        // queue is emptied so nothing from the old process runs later, and the registered cache
        // index is cleared so it has to be read from its file again.
        app.unbindService(playerConnection);
        player = null;
        ShadowLooper.idleMainLooper();
        while (shadowOf(app).getNextStartedService() != null) {
        }
        AudioCacheService.registerCache(Podcast5626.AUDIO_CACHE_INDEX_FILENAME, null);
    }

    /**
     * Lays the recycler out 4000 pixels tall so the requested row has a holder, then reads its
     * title. " / " and the status are appended only when the status view is visible, as in "Second
     * steps / Playing".
     */
    static String row(Activity list, int position) {
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 4000);
        View row = recycler.findViewHolderForAdapterPosition(position).itemView;
        TextView status = (TextView) row.findViewById(R.id.status_text);
        return ((TextView) row.findViewById(R.id.title_text)).getText() + (status.getVisibility() == View.VISIBLE ? " / " + status.getText() : "");
    }

    static int rows(Activity list) {
        return ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    @Test
    public void theListExpandsItsFeedThenLoadsTheSavedPlaylistAndRefreshes() {
        Podcast5626 list = openList().get();
        assertEquals(4, rows(list));
        assertEquals("Welcome", row(list, 0));
        assertEquals("Second steps", row(list, 2));
        assertTrue(app.getFileStreamPath("Podcast5626_playlist.json").isFile());

        // With the feed no longer served, the reopened list can only get its four rows from the
        // saved playlist file.
        server.pages.clear();
        Podcast5626 again = openList().get();
        assertEquals(4, rows(again));
        assertEquals(PlaylistStatus.SAVED, Podcast5626_PlaylistManager.readStatus(again));

        // A third episode is inserted ahead of First steps in the feed; after Refresh the list has
        // five rows and the status is back at SAVED.
        server.pages.put("/5626/feed.xml", PodcastServer.FEED.replace("<item><title>First steps", "<item><title>Third steps"
            + "</title><enclosure url=\"http://podcast.example.com/5626/ep3.mp3\"/></item><item><title>First steps"));
        assertTrue(shadowOf(again).clickMenuItem(R.id.refresh));
        runServices();
        assertEquals(5, rows(again));
        assertEquals(PlaylistStatus.SAVED, Podcast5626_PlaylistManager.readStatus(again));
    }

    /**
     * A context menu item whose group chooses the action and whose id is the row position it acts
     * on.
     */
    static org.robolectric.fakes.RoboMenuItem contextItem(int group, int position) {
        org.robolectric.fakes.RoboMenuItem item = new org.robolectric.fakes.RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    @Test
    public void aRowPlaysPausesStopsRewindsAndShares() {
        Podcast5626 list = openList().get();
        list.onContextItemSelected(contextItem(Podcast5626.AUDIO_CACHE_STREAM_GROUP, 2));
        runServices();
        AudioService player = player();
        assertTrue(player.isPlaying() && player.isStreaming());
        assertEquals(EP2, player.getCurrentItem().uri);
        assertEquals("Second steps / Playing", row(list, 2));

        // Seeking to 30000 ms first makes the rewind visible, since REW must bring the position
        // back to 0.
        player.seekTo(30000);
        list.onContextItemSelected(contextItem(Podcast5626.AUDIO_CACHE_PAUSE_GROUP, 2));
        runServices();
        assertTrue(player.isPaused());
        assertEquals("Second steps / Paused", row(list, 2));
        list.onContextItemSelected(contextItem(Podcast5626.AUDIO_CACHE_REW_GROUP, 2));
        ShadowLooper.idleMainLooper();
        assertEquals(0, player.getPosition());
        list.onContextItemSelected(contextItem(Podcast5626.AUDIO_CACHE_STOP_GROUP, 2));
        runServices();
        assertTrue(player.isStopped());

        list.onContextItemSelected(contextItem(Podcast5626.AUDIO_SHARE_GROUP, 2));
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Second steps (Ann, Mivorio Podcast, Jan 2, 2024) " + EP2, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void thePlayerButtonsPlayStopStepAndCycleRepeat() {
        Podcast5626 list = openList().get();
        // PLAY on row 1 starts the player there; Next and Prev then step to index 2 and back to 1.
        list.onContextItemSelected(contextItem(Podcast5626.AUDIO_CACHE_PLAY_GROUP, 1));
        runServices();
        AudioService player = player();
        // The seekbar and the current-time label follow the player's position, so 30000 ms shows
        // as progress 30000 and "0:30".
        player.seekTo(30000);
        ShadowLooper.idleMainLooper();
        assertEquals(30000, ((android.widget.SeekBar) list.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:30", ((TextView) list.findViewById(R.id.time_current)).getText().toString());

        list.findViewById(R.id.stop).performClick();
        runServices();
        assertTrue(player.isStopped());
        list.findViewById(R.id.play).performClick();
        runServices();
        assertTrue(player.isPlaying());
        list.findViewById(R.id.next).performClick();
        runServices();
        assertEquals(2, player.currentIndex);
        list.findViewById(R.id.prev).performClick();
        runServices();
        assertEquals(1, player.currentIndex);

        PodcastSections.assertRepeatCycles(list, player);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps the list's row, and opens the episode screen it starts. */
    Podcast5626_Episode openEpisode(Podcast5626 list, int position) {
        return episode(list, position).get();
    }

    /**
     * row() is called only to lay out the recycler, so the tapped holder exists. The click must
     * start the episode screen with TRACK_INDEX equal to the position, and the screen is built
     * from that intent so it opens on that track.
     */
    ActivityController<Podcast5626_Episode> episode(Podcast5626 list, int position) {
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        row(list, position);
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(position, intent.getIntExtra("TRACK_INDEX", -1));
        ActivityController<Podcast5626_Episode> episode = Robolectric.buildActivity(Podcast5626_Episode.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return episode;
    }

    @Test
    public void theEpisodeScreenShowsPlaysPausesSeeksAndOffersItsMenu() {
        Podcast5626 list = openList().get();
        list.onContextItemSelected(contextItem(Podcast5626.AUDIO_CACHE_STREAM_GROUP, 2));
        runServices();
        AudioService player = player();

        Podcast5626_Episode episode = openEpisode(list, 1);
        assertEquals("Introduction", text(episode, R.id.title_text));
        assertEquals("What the podcast is about, and who makes it.", text(episode, R.id.description_text));
        assertEquals("2 of 4", text(episode, R.id.track_text));
        // goto_current_track moves the screen from the track it opened on (index 1) to the one
        // playing (index 2); the total time of 1:30 is 90 seconds.
        assertTrue(shadowOf(episode).clickMenuItem(R.id.goto_current_track));
        assertEquals("Second steps", text(episode, R.id.title_text));
        assertEquals("1:30", text(episode, R.id.time_total));

        episode.findViewById(R.id.pause).performClick();
        runServices();
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        episode.findViewById(R.id.play).performClick();
        runServices();
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals("Streaming", text(episode, R.id.status_text));

        android.widget.SeekBar bar = (android.widget.SeekBar) episode.findViewById(R.id.seekbar);
        // fromUser true stands for a drag, so the player seeks to 45000 ms and the label reads
        // "0:45".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 45000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(45000, player.getPosition());
        assertEquals("0:45", text(episode, R.id.time_current));
        assertTrue(shadowOf(episode).clickMenuItem(R.id.rewind));
        ShadowLooper.idleMainLooper();
        assertEquals(0, player.getPosition());

        assertTrue(shadowOf(episode).clickMenuItem(R.id.share));
        assertEquals("Listening to Second steps (Ann, Mivorio Podcast, Jan 2, 2024) " + EP2,
            shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(shadowOf(episode).clickMenuItem(R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(episode).clickMenuItem(R.id.stop));
        runServices();
        assertTrue(player.isStopped());
        assertEquals("", text(episode, R.id.status_text));
    }

    @Test
    public void backFromAnEpisodeScreenTheListFollowsTheTrackItPlays() {
        ActivityController<Podcast5626> list = openList();
        list.get().onContextItemSelected(contextItem(Podcast5626.AUDIO_CACHE_STREAM_GROUP, 1));
        runServices();
        ActivityController<Podcast5626_Episode> episode = episode(list.get(), 2);
        // The list is stopped while the episode screen starts index 2. On restart the list must
        // catch up with the player: the row shows Playing, and once Next moves to index 3 the old
        // row shows Stopped.
        list.pause().stop();
        episode.get().findViewById(R.id.play).performClick();
        runServices();
        episode.pause();
        list.restart().resume();
        runServices();
        assertEquals(EP2, player().getCurrentItem().uri);
        assertEquals(2, player().getPlaylist().getCurrentIndex());
        assertEquals("Second steps / Playing", row(list.get(), 2));
        list.get().findViewById(R.id.next).performClick();
        runServices();
        assertEquals(3, player().currentIndex);
        assertEquals("Second steps / Stopped", row(list.get(), 2));
    }

    @Test
    public void theDefaultPlayModeDecidesHowPlayPlays() {
        // With DOWNLOAD as the default play mode, Play queues a FileDownloader for the episode's
        // URI and the player stays idle. With STREAM, Play streams track 3 instead.
        android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD.name()).commit();
        Podcast5626 list = openList().get();
        Podcast5626_Episode episode = openEpisode(list, 3);
        episode.findViewById(R.id.play).performClick();
        Intent download = shadowOf(app).getNextStartedService();
        // Other services queued ahead of the download are skipped unrun, so the download is
        // examined before runServices handles the rest.
        while (!download.getComponent().getClassName().equals(FileDownloader.class.getName())) {
            download = shadowOf(app).getNextStartedService();
        }
        assertEquals("http://podcast.example.com/5626/ep1.mp3", download.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        runServices();
        assertFalse(player().isPlaying());

        android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()).commit();
        episode = openEpisode(list, 3);
        episode.findViewById(R.id.play).performClick();
        runServices();
        assertTrue(player().isPlaying() && player().isStreaming());
        assertEquals(3, player().currentIndex);
    }

    static final String EP1 = "http://podcast.example.com/5626/ep1.mp3";
    /** An episode's bytes, as the server sends them. */
    static final String AUDIO = new String(new char[20000]).replace('\0', 'a');

    static android.content.IntentFilter filter(String action) {
        android.content.IntentFilter filter = new android.content.IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    static File cached(String uri) {
        // Resolves a URI to the file path kept by the cache registered under Podcast5626's index
        // file name.
        return new File(AudioCacheService.findCache(Podcast5626.AUDIO_CACHE_INDEX_FILENAME).getPath(uri));
    }

    /** Waits until a task that works off the main thread has shown its result. */
    static void await(java.util.function.BooleanSupplier shown) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart (about five seconds), idling the looper each round.
        // It returns quietly on timeout, so the assertion that follows reports the failure.
        for (int i = 0; i < 500 && !shown.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void downloadFetchesTheEpisodeAndTheRowShowsItsProgressThenDownloaded() {
        // AUDIO is 20000 one-byte characters, so the cached file should be 20000 bytes and the
        // progress text counts toward 20 kB.
        server.pages.put("/5626/ep2.mp3", AUDIO);
        Podcast5626 list = openList().get();
        final Podcast5626_Episode episode = openEpisode(list, 2);
        final java.util.List<String> shown = new java.util.ArrayList<String>();
        // Records the episode screen's status text at each progress broadcast; the first record
        // has to show a byte count out of 20 kB.
        android.support.v4.content.LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                shown.add(text(episode, R.id.status_text));
            }
        }, filter(FileDownloader.BROADCAST_PROGRESS));

        list.onContextItemSelected(contextItem(Podcast5626.AUDIO_CACHE_DOWNLOAD_GROUP, 2));
        // Before runServices the download is only queued, so the row reads "Waiting to download".
        ShadowLooper.idleMainLooper();
        assertEquals("Second steps / Waiting to download", row(list, 2));
        runServices();
        assertTrue(shown.get(0), shown.get(0).matches("Downloading [0-9.]+ (B|kB) of 20 kB"));
        assertEquals("Second steps / Downloaded", row(list, 2));
        assertEquals("Downloaded", text(episode, R.id.status_text));
        assertEquals(20000, cached(EP2).length());
    }

    @Test
    public void downloadAndPlayPlaysTheEpisodeWhenDone() {
        server.pages.put("/5626/ep1.mp3", AUDIO);
        Podcast5626 list = openList().get();
        Podcast5626_Episode episode = openEpisode(list, 3);
        // The item with id 11 leads to a FileDownloader intent, which started takes off the queue.
        // The test runs it itself, so the player can be seen idle before and playing from the
        // cache after.
        episode.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(11));
        Intent download = started(FileDownloader.class);
        assertFalse(player().isPlaying());

        downloader().onHandleIntent(download);
        ShadowLooper.idleMainLooper();
        runServices();
        assertTrue(player().isPlaying() && player().isPlayingFromCache());
        assertEquals(EP1, player().getCurrentItem().uri);
        assertEquals("First steps / Playing", row(list, 3));
    }

    @Test
    public void cancelStopsADownload() {
        server.pages.put("/5626/ep1.mp3", AUDIO);
        Podcast5626 list = openList().get();
        Podcast5626_Episode episode = openEpisode(list, 3);
        episode.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(12));
        Intent download = started(FileDownloader.class);
        // The item with id 13 is handled before the download runs. When onHandleIntent then runs
        // on the same downloader, the download ends as cancelled and leaves no cached file.
        episode.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(13));
        runServices();

        downloader().onHandleIntent(download);
        ShadowLooper.idleMainLooper();
        assertEquals("Download cancelled", text(episode, R.id.status_text));
        assertEquals("First steps / Download cancelled", row(list, 3));
        assertFalse(cached(EP1).exists());
    }

    @Test
    public void deleteRemovesTheFileAndTheRowShowsIt() throws InterruptedException {
        server.pages.put("/5626/ep2.mp3", AUDIO);
        server.pages.put("/5626/ep1.mp3", AUDIO);
        final Podcast5626 list = openList().get();
        // Both downloads are queued first and then finished by a single runServices.
        list.onContextItemSelected(contextItem(Podcast5626.AUDIO_CACHE_DOWNLOAD_GROUP, 2));
        list.onContextItemSelected(contextItem(Podcast5626.AUDIO_CACHE_DOWNLOAD_GROUP, 3));
        runServices();
        File ep2 = cached(EP2);
        File ep1 = cached(EP1);

        list.onContextItemSelected(contextItem(Podcast5626.AUDIO_CACHE_DELETE_FROM_CACHE_GROUP, 2));
        // Deleting happens off the main thread, so the row is polled until it reads Ready.
        await(() -> row(list, 2).equals("Second steps / Ready"));
        assertEquals("Second steps / Ready", row(list, 2));
        assertFalse(ep2.exists());
        assertEquals("The downloaded episode was deleted", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        final Podcast5626_Episode episode = openEpisode(list, 3);
        // Track 3 was downloaded above, so its episode menu offers Delete.
        assertTrue(shadowOf(episode).getOptionsMenu().findItem(R.id.delete).isVisible());
        assertTrue(shadowOf(episode).clickMenuItem(R.id.delete));
        await(() -> text(episode, R.id.status_text).equals("Deleted"));
        assertEquals("Deleted", text(episode, R.id.status_text));
        assertFalse(ep1.exists());
        assertEquals("First steps / Ready", row(list, 3));
    }

    @Test
    public void theCacheIndexSurvivesLeavingAndReopeningTheScreens() {
        server.pages.put("/5626/ep2.mp3", AUDIO);
        ActivityController<Podcast5626> list = openList();
        ActivityController<Podcast5626_Episode> episode = episode(list.get(), 2);
        assertTrue(shadowOf(episode.get()).clickMenuItem(R.id.download));
        runServices();
        episode.pause().stop();
        list.pause().stop();
        runServices();
        // The download has finished and both screens are stopped before newProcess, so only the
        // files and the saved index remain.
        newProcess();

        // Back in the list, an episode is opened while the index is still being read.
        holdIndexLoads = true;
        Podcast5626 again = openList().get();
        Podcast5626_Episode shown = openEpisode(again, 2);
        // While the index read is held, the episode still looks not downloaded and offers
        // Download. Once the held loads run, the row and the menu switch to Downloaded and Delete.
        assertTrue(shadowOf(shown).getOptionsMenu().findItem(R.id.download).isVisible());
        holdIndexLoads = false;
        for (Intent load : heldLoads) {
            // startService queues each held intent again, and with holdIndexLoads off, runServices
            // now runs them.
            app.startService(load);
        }
        runServices();
        assertEquals("Second steps / Downloaded", row(again, 2));
        assertFalse(shadowOf(shown).getOptionsMenu().findItem(R.id.download).isVisible());
        assertTrue(shadowOf(shown).getOptionsMenu().findItem(R.id.delete).isVisible());
        assertEquals(20000, cached(EP2).length());
    }

    @Test
    public void aPlayedPositionIsKeptPerEpisode() {
        ActivityController<Podcast5626> list = openList();
        // Pairs of track index and position in ms, each set by dragging the episode's seekbar
        // while nothing plays. After newProcess, streaming each track must resume at its position,
        // compared in whole seconds: 45000 ms as 45 and 30000 ms as 30.
        int[][] positions = {{3, 45000}, {2, 30000}};
        for (int[] position : positions) {
            ActivityController<Podcast5626_Episode> episode = episode(list.get(), position[0]);
            android.widget.SeekBar bar = (android.widget.SeekBar) episode.get().findViewById(R.id.seekbar);
            shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, position[1], true);
            episode.pause().stop();
        }
        list.pause().stop();
        runServices();
        newProcess();

        Podcast5626 again = openList().get();
        for (int[] position : positions) {
            again.onContextItemSelected(contextItem(Podcast5626.AUDIO_CACHE_STREAM_GROUP, position[0]));
            runServices();
            assertEquals(position[1] / 1000, player().getPosition() / 1000);
        }
    }

    @Test
    public void anEpisodeDownloadedWhileAnotherPlaysKeepsItsPosition() {
        server.pages.put("/5626/ep1.mp3", AUDIO);
        ActivityController<Podcast5626> list = openList();
        ActivityController<Podcast5626_Episode> episode = episode(list.get(), 3);
        android.widget.SeekBar bar = (android.widget.SeekBar) episode.get().findViewById(R.id.seekbar);
        // Track 3 is set to 30000 ms, then track 2 streams while track 3 downloads. Playing track
        // 3 afterwards must start at 30 s, so the download kept the position.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        list.get().onContextItemSelected(contextItem(Podcast5626.AUDIO_CACHE_STREAM_GROUP, 2));
        runServices();
        assertTrue(shadowOf(episode.get()).clickMenuItem(R.id.download));
        runServices();
        assertEquals("Downloaded", text(episode.get(), R.id.status_text));

        list.get().onContextItemSelected(contextItem(Podcast5626.AUDIO_CACHE_PLAY_GROUP, 3));
        runServices();
        assertEquals(EP1, player().getCurrentItem().uri);
        assertEquals(30, player().getPosition() / 1000);
    }

    @Test
    public void aFailingDownloadShowsItsError() {
        // ep2 answers with code 500, and ep1 with a text/html body. The first fails on the status,
        // with a toast and a failed row; the second fails on the content type and leaves no cached
        // file.
        server.pages.put("/5626/ep2.mp3", "busy");
        server.codes.put("/5626/ep2.mp3", 500);
        server.pages.put("/5626/ep1.mp3", "<html>Sign in</html>");
        server.types.put("/5626/ep1.mp3", "text/html");
        Podcast5626 list = openList().get();
        list.onContextItemSelected(contextItem(Podcast5626.AUDIO_CACHE_DOWNLOAD_GROUP, 2));
        runServices();
        assertEquals("The server answered 500 Internal Server Error", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals("Second steps / Download failed", row(list, 2));

        Podcast5626_Episode episode = openEpisode(list, 3);
        assertTrue(shadowOf(episode).clickMenuItem(R.id.download));
        runServices();
        assertEquals("Error: Not an audio file (text/html)", text(episode, R.id.status_text));
        assertFalse(cached(EP1).exists());
    }
}
