/*
 * Shared setup for podcast section tests. setUp turns on real bound services, gives every media
 * source a 90-second duration and runs async lookups inline. It also starts a fresh PodcastServer
 * whose feed paths carry the subclass's section number. openList goes through the launcher the way
 * a user would and then drains the started services. runServices sends AudioService intents to the
 * single player bound by player(), and runs IntentService intents in fresh instances. tearDown
 * needs every screen to have been opened through open so it can close them, and it stops the
 * server so its proxy settings do not outlive the test.
 */
package com.mivorio.dev22397.app273762;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * A podcast section opened from the launcher, as on a device: bound services are
 * the real ones, the player and the playlist manager get the intents they were started with, and
 * the section's feed comes from this machine's server.
 */
abstract class PodcastSections {

    /**
     * The one Robolectric application. Its queue of started services is what runServices drains.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by open, in opening order, and walked by tearDown.
     */
    final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
    PodcastServer server;
    /**
     * Null until player() binds. It is set only by playerConnection.
     */
    AudioService player;

    /** The section's number: its feed is served at /<number>/feed.xml. */
    abstract String section();

    @Before
    public void setUp() throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        // A fixed 90000 ms duration with no preparation delay for every data source, so tests can
        // seek anywhere below 90000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        // Track-info lookups run as soon as they are started; their answers come on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = new PodcastServer();
        AudioCacheService.registerCache(Podcast5626.AUDIO_CACHE_INDEX_FILENAME, null); // an earlier test's index and marks go
        // For section "5632" the feed is stored at /5632/feed.xml, and its two enclosure paths
        // become /5632/ep1.mp3 and /5632/ep2.mp3.
        server.pages.put("/" + section() + "/feed.xml", PodcastServer.FEED.replace("/5626/", "/" + section() + "/"));
    }

    /**
     * The screens are closed, so that their receivers leave the app-wide LocalBroadcastManager
     * before the next test.
     */
    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            // setup leaves each screen resumed, so pause, stop and destroy follow the normal
            // teardown order.
            screen.pause().stop().destroy();
        }
        // Cleared so that later test classes in the same JVM bind services the default way.
        System.clearProperty("robolectric.bindRealServices");
        // Also clears the http proxy properties that the server set.
        server.stop();
    }

    /** Opens the screen the intent names, as the system would. */
    <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup takes the screen through create, start and resume, so it is visible and its views
        // can be clicked.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /** Opens the section from the launcher's row, and lets it load its playlist. */
    <T extends Activity> T openList(Class<T> type) {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView sections = (ListView) launcher.findViewById(R.id.list);
        // The launcher row is the class's position in its class-name array, and it is passed as
        // both position and id.
        int row = java.util.Arrays.asList(launcher.getParentClassNamesArray()).indexOf(type.getName());
        sections.performItemClick(null, row, row);
        // Robolectric only records the launcher's startActivity, so the recorded intent is used to
        // build the section screen here.
        T list = open(type, shadowOf(launcher).getNextStartedActivity());
        // Runs the work the list started, such as loading its playlist, so its rows exist when the
        // list is returned.
        runServices();
        return list;
    }

    /** Gives each started service its intent: the player its actions, the playlist manager and the cache's workers their work. */
    void runServices() {
        // Binding first ensures AudioService intents reach the same instance the test asserts on,
        // rather than a separately created one.
        player();
        // Each handled intent can start further services. These join the same queue and are taken
        // in turn until it is empty.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            String type = intent.getComponent().getClassName();
            if (type.equals(AudioService.class.getName())) {
                // Start flags 0 and start id 1 are passed on every call.
                player().onStartCommand(intent, 0, 1);
            } else {
                try {
                    Class<?> service = Class.forName(type);
                    // Services that are not IntentService subclasses are taken off the queue and
                    // never run.
                    if (android.app.IntentService.class.isAssignableFrom(service)) {
                        Method handle = service.getDeclaredMethod("onHandleIntent", Intent.class);
                        handle.setAccessible(true);
                        // onHandleIntent is protected, so reflection reaches it. A new instance is
                        // built and created for every intent.
                        handle.invoke(Robolectric.buildService(service.asSubclass(android.app.Service.class), intent).create().get(), intent);
                    }
                } catch (ReflectiveOperationException e) {
                    // Any reflection failure turns into a test failure.
                    throw new AssertionError(e);
                }
            }
            // Idling after each intent lets broadcasts and posted results reach the screens before
            // the next intent is handled.
            ShadowLooper.idleMainLooper();
        }
    }

    /** The player, bound once by the test as well, so that the one instance stays. */
    AudioService player() {
        if (player != null) {
            return player;
        }
        // The connection callback is posted to the main looper, so idling is what fills player
        // before it is returned.
        app.bindService(new Intent(app, AudioService.class), playerConnection, Context.BIND_AUTO_CREATE);
        ShadowLooper.idleMainLooper();
        return player;
    }

    final ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder whose serviceRef leads to the AudioService instance
            // itself.
            player = (AudioService) ((ServiceBinder<?>) binder).serviceRef.get();
        }

        // Disconnection is ignored, so player keeps the last instance it connected to.
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /** Taps the list's row, and returns the intent of the episode screen it starts. */
    static Intent tapRow(Activity list, int position) {
        Podcast5626Test.row(list, position);
        ((RecyclerView) list.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        // A default of -1 makes a missing TRACK_INDEX extra fail the comparison.
        assertEquals(position, intent.getIntExtra("TRACK_INDEX", -1));
        return intent;
    }

    /** The list's repeat indicator takes the player's playlist from off to one track, to all tracks, and back. */
    static void assertRepeatCycles(Activity list, AudioService player) {
        View repeat = list.findViewById(R.id.indicator_repeat);
        // Each click advances the mode one step. Three clicks bring it back to OFF, so a list that
        // starts at OFF also ends there.
        repeat.performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
        repeat.performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
        repeat.performClick();
        assertEquals(Playlist.RepeatMode.OFF, player.getPlaylist().repeatMode);
    }

    /** The title and the description that the track-info dialog (dialog 2) shows. */
    static String trackInfo() {
        // The dialog is built after the lookup's answer is posted, so the looper must idle before
        // the latest dialog is read.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.title_text)).getText() + " / "
            + ((TextView) dialog.findViewById(R.id.description_text)).getText();
    }
}
