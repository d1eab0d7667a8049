package com.mivorio.dev22397.app273762;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Podcast5628 and Podcast5629 opened from the launcher, as Podcast5626Test opens its section: the
 * services bound are the real ones, the started ones get their intents, the feeds come from this
 * machine's server.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast5628Test {

    static final String EP2 = "http://podcast.example.com/5628/ep2.mp3";

    final Application app = RuntimeEnvironment.getApplication();
    PodcastServer server;
    AudioService player;
    final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        server = new PodcastServer();
        server.pages.put("/5628/feed.xml", PodcastServer.FEED.replace("/5626/", "/5628/"));
        server.pages.put("/5629/feed.xml", PodcastServer.FEED.replace("/5626/", "/5629/"));
    }

    @After
    public void tearDown() {
        // The screens' receivers stay in the LocalBroadcastManager, which outlives a test, until
        // the screens stop.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        System.clearProperty("robolectric.bindRealServices");
        server.stop();
    }

    /** The launcher's intent for the section's row, with the extras a test adds. */
    Intent launch(Class<?> section) {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView sections = (ListView) launcher.findViewById(R.id.list);
        int row = java.util.Arrays.asList(launcher.getParentClassNamesArray()).indexOf(section.getName());
        sections.performItemClick(null, row, row);
        return shadowOf(launcher).getNextStartedActivity();
    }

    <T extends Activity> T open(Class<T> section, Intent intent) {
        ActivityController<T> list = Robolectric.buildActivity(section, intent).setup();
        screens.add(0, list);
        runServices();
        return list.get();
    }

    /** Gives each started service its intent: the player its actions, a playlist manager its work. */
    void runServices() {
        player();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            String type = intent.getComponent().getClassName();
            if (type.equals(AudioService.class.getName())) {
                player().onStartCommand(intent, 0, 1);
            } else if (type.endsWith("_PlaylistManager")) {
                try {
                    Class<? extends android.app.Service> manager = Class.forName(type).asSubclass(android.app.Service.class);
                    Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(Robolectric.buildService(manager, intent).create().get(), intent);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
            ShadowLooper.idleMainLooper();
        }
    }

    AudioService player() {
        if (player != null) {
            return player;
        }
        final AudioService[] bound = new AudioService[1];
        app.bindService(new Intent(app, AudioService.class), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = (AudioService) ((ServiceBinder<?>) binder).serviceRef.get();
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        ShadowLooper.idleMainLooper();
        return player = bound[0];
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theListLoadsThroughItsManagerRefreshesAndItsRowsAndButtonsPlay() {
        Podcast5628 list = open(Podcast5628.class, launch(Podcast5628.class));
        assertEquals(4, Podcast5626Test.rows(list));
        assertEquals("Second steps", Podcast5626Test.row(list, 2));
        list = open(Podcast5628.class, launch(Podcast5628.class));
        assertEquals(PlaylistStatus.SAVED, Podcast5628_PlaylistManager.readStatus(list));
        server.pages.put("/5628/feed.xml", server.pages.get("/5628/feed.xml").replace("<item><title>First steps", "<item><title>Third steps"
            + "</title><enclosure url=\"http://podcast.example.com/5628/ep3.mp3\"/></item><item><title>First steps"));
        assertTrue(shadowOf(list).clickMenuItem(R.id.refresh));
        runServices();
        assertEquals(5, Podcast5626Test.rows(list));

        list.onContextItemSelected(Podcast5626Test.contextItem(14, 2));
        runServices();
        AudioService player = player();
        assertTrue(player.isPlaying() && player.isStreaming());
        assertEquals(EP2, player.getCurrentItem().uri);
        assertEquals("Second steps / Playing", Podcast5626Test.row(list, 2));
        player.seekTo(30000);
        ShadowLooper.idleMainLooper();
        assertEquals(30000, ((SeekBar) list.findViewById(R.id.seekbar)).getProgress());
        list.onContextItemSelected(Podcast5626Test.contextItem(16, 2));
        runServices();
        assertEquals("Second steps / Paused", Podcast5626Test.row(list, 2));
        list.onContextItemSelected(Podcast5626Test.contextItem(18, 2));
        ShadowLooper.idleMainLooper();
        assertEquals(0, player.getPosition());
        list.onContextItemSelected(Podcast5626Test.contextItem(4, 2));
        assertEquals("Listening to Second steps (Ann, Mivorio Podcast, Jan 2, 2024) " + EP2,
            shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        list.findViewById(R.id.next).performClick();
        runServices();
        assertEquals(3, player.currentIndex);
        list.findViewById(R.id.stop).performClick();
        runServices();
        assertTrue(player.isStopped());
        View repeat = list.findViewById(R.id.indicator_repeat);
        repeat.performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
        repeat.performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
        repeat.performClick();
        assertEquals(Playlist.RepeatMode.OFF, player.getPlaylist().repeatMode);
    }

    Podcast5628_Episode openEpisode(Podcast5628 list, int position) {
        Podcast5626Test.row(list, position);
        ((RecyclerView) list.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView.performClick();
        ActivityController<Podcast5628_Episode> episode = Robolectric.buildActivity(Podcast5628_Episode.class, shadowOf(list).getNextStartedActivity()).setup();
        screens.add(0, episode);
        ShadowLooper.idleMainLooper();
        return episode.get();
    }

    @Test
    public void theEpisodeScreenShowsPlaysPausesSeeksAndOffersItsMenu() {
        Podcast5628 list = open(Podcast5628.class, launch(Podcast5628.class));
        list.onContextItemSelected(Podcast5626Test.contextItem(14, 2));
        runServices();
        AudioService player = player();

        Podcast5628_Episode episode = openEpisode(list, 1);
        assertEquals("Introduction", text(episode, R.id.title_text));
        assertEquals("2 of 4", text(episode, R.id.track_text));
        assertTrue(shadowOf(episode).clickMenuItem(R.id.goto_current_track));
        assertEquals("Second steps", text(episode, R.id.title_text));
        assertEquals("1:30", text(episode, R.id.time_total));

        episode.findViewById(R.id.pause).performClick();
        runServices();
        assertTrue(player.isPaused());
        episode.findViewById(R.id.play).performClick();
        runServices();
        assertTrue(player.isPlaying());
        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 45000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(45000, player.getPosition());
        assertEquals("0:45", text(episode, R.id.time_current));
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
    public void anEpisodeInTheAssetsPlaysBeforeTheCacheServiceIsBound() {
        Podcast5628 list = open(Podcast5628.class, launch(Podcast5628.class));
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        Podcast5628_Episode episode = openEpisode(list, 0);
        episode.findViewById(R.id.play).performClick();
        runServices();
        assertTrue(player().isPlaying());
        assertEquals("welcome.wav", player().getCurrentItem().uri);
    }

    @Test
    public void podcast5629PlaysTheTrackItIsOpenedWithWhileThePlayerIsStoppedAndCyclesRepeat() {
        Intent intent = launch(Podcast5629.class);
        intent.putExtra("AutoPlayTrack", 2);
        Podcast5629 list = open(Podcast5629.class, intent);
        assertTrue(player().isPlaying());
        assertEquals("http://podcast.example.com/5629/ep2.mp3", player().getCurrentItem().uri);

        View repeat = list.findViewById(R.id.indicator_repeat);
        repeat.performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getPlaylist().repeatMode);
        repeat.performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getPlaylist().repeatMode);
        repeat.performClick();
        assertEquals(Playlist.RepeatMode.OFF, player().getPlaylist().repeatMode);
    }
}
