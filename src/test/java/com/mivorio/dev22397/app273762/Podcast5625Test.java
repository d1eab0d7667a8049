package com.mivorio.dev22397.app273762;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

/**
 * Podcast5625, one of the sections whose list screen was missing, opened from the launcher as
 * Podcast5626Test opens its section: its list shows its episodes, and a tapped one opens its
 * episode screen on that track, which plays, pauses, seeks, downloads and deletes.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast5625Test {

    static final String EPISODE = "http://podcast.example.com/5625/introduction.mp3";

    final Application app = RuntimeEnvironment.getApplication();
    PodcastServer server;
    AudioService player;

    @Before
    public void setUp() throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new PodcastServer();
        server.pages.put("/5625/feed.xml", PodcastServer.FEED);
        server.pages.put("/5625/introduction.mp3", "an episode");
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.bindRealServices");
        server.stop();
    }

    /** Gives each started service its intent: the player its actions, an IntentService its work. */
    void runServices() {
        player();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            try {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                if (type == AudioService.class) {
                    player.onStartCommand(intent, 0, 1);
                } else if (IntentService.class.isAssignableFrom(type)) {
                    Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get(), intent);
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** The player, bound once by the test as well, so that the one instance stays. */
    AudioService player() {
        if (player == null) {
            app.bindService(new Intent(app, AudioService.class), new ServiceConnection() {
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    player = (AudioService) ((ServiceBinder<?>) binder).serviceRef.get();
                }

                public void onServiceDisconnected(ComponentName name) {
                }
            }, Context.BIND_AUTO_CREATE);
            ShadowLooper.idleMainLooper();
        }
        return player;
    }

    static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theListShowsItsEpisodesAndATappedOnePlaysPausesSeeksDownloadsAndDeletes() throws InterruptedException {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        int row = java.util.Arrays.asList(launcher.getParentClassNamesArray()).indexOf(Podcast5625.class.getName());
        ((ListView) launcher.findViewById(R.id.list)).performItemClick(null, row, row);
        Podcast5625 list = Robolectric.buildActivity(Podcast5625.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        runServices();
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 4000);
        assertEquals(4, recycler.getAdapter().getItemCount());
        assertEquals("Second steps", ((TextView) recycler.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.title_text)).getText());

        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent tapped = shadowOf(list).getNextStartedActivity();
        assertEquals(1, tapped.getIntExtra("TRACK_INDEX", -1));
        Podcast5625_Episode episode = Robolectric.buildActivity(Podcast5625_Episode.class, tapped).setup().get();
        runServices();
        assertEquals("Introduction", text(episode, R.id.title_text));
        assertEquals("2 of 4", text(episode, R.id.track_text));

        episode.findViewById(R.id.play).performClick();
        runServices();
        assertTrue(player.isPlaying() && player.isStreaming());
        assertEquals(EPISODE, player.getCurrentItem().uri);
        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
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
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(10); // the file is deleted off the main thread
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Deleted", text(episode, R.id.status_text));
        assertEquals("The downloaded episode was deleted", ShadowToast.getTextOfLatestToast());
    }
}
