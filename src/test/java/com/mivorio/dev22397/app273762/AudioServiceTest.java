/*
 * Drives AudioService directly under Robolectric, with a simulated media player and a three-track
 * playlist of one asset and two remote tracks. Each test builds the service with start, feeds it
 * intents through send, and drains the main looper so queued work and local broadcasts arrive
 * before it asserts. A receiver registered in setUp turns every player broadcast into a short
 * string in heard, so a test can compare the exact order of track, state and error events. start
 * must run before send or source, since both use the service it sets.
 */
package com.mivorio.dev22397.app273762;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player: its state changes and broadcasts, where each kind of track is played from, the
 * end of a track, and a PLAY of a playlist it doesn't hold.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    static final String A = "http://podcast.example.com/a.mp3";
    static final String B = "http://podcast.example.com/b.mp3";

    final Application app = RuntimeEnvironment.getApplication();
    final List<String> heard = new ArrayList<String>();
    AudioService service;
    Playlist playlist;

    @Before
    public void setUp() {
        // Every data source is reported as 60000 ms long with no preparation delay, so a play
        // reaches Playing and a seek to 5000 lands within a single looper idle.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        IntentFilter filter = new IntentFilter();
        // The four player broadcasts are matched by their full action names. The DEFAULT category
        // is added because every category an intent carries must also be in the filter.
        for (String action : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "POSITION_CHANGED", "ERROR"}) {
            filter.addAction("com.mivorio.dev22397.app273762.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast becomes one entry: its state if it has one, else "ERROR " and the
                // message. Otherwise it is the action's last segment and the track index, or
                // failing that the seek position, or -1; a TRACK_CHANGED for index 1 is heard as
                // "TRACK_CHANGED 1".
                String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                String state = intent.getStringExtra(AudioService.EXTRA_STATE);
                String error = intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
                heard.add(state != null ? state : error != null ? "ERROR " + error
                    : action + " " + intent.getIntExtra(AudioService.EXTRA_TRACK_INDEX, intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1)));
            }
        }, filter);
        // The id differs from the one built in aPlayOfAnotherPlaylistLoadsItFirst, so a PLAY
        // naming that other id is not for the playlist the service holds.
        playlist = tracks("Podcast5626/test");
    }

    @After
    public void tearDown() {
        // Removes the map that eachTrackPlaysFromItsSource registers under this name, so a cached
        // track does not carry over into the next test.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /**
     * Indices 0 to 2: the asset file, then A and B as remote tracks, all with empty descriptions.
     */
    static Playlist tracks(String id) {
        return new Playlist.PlaylistBuilder(id, "Test").addTracks(new String[] {"welcome.wav", A, B},
            new String[] {"Welcome", "A", "B"}, new String[] {"", "", ""}, new String[] {"asset", "remote", "remote"}).build();
    }

    void start() {
        // The looper is drained after create, so anything the service posts while starting has run
        // before the playlist is handed over.
        service = Robolectric.buildService(AudioService.class).create().get();
        ShadowLooper.idleMainLooper();
        service.setPlaylist(playlist);
    }

    void send(String action, int index) {
        // The intent names AudioService explicitly. An index below zero leaves the track index
        // out, as for PAUSE, STOP and NEXT, and every call passes start id 1.
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (index >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        }
        service.onStartCommand(intent, 0, 1);
        ShadowLooper.idleMainLooper();
    }

    DataSource source() {
        // Whatever the simulated player was last given as its data source; this is how the tests
        // tell a stream from a cached file.
        return shadowOf(service.player).getDataSource();
    }

    @Test
    public void playPauseResumeSeekAndStop() {
        start();
        send(service.getPlayAction(), 1);
        // A PLAY first announces the track, then the Preparing and Playing states, in that order.
        assertEquals("[TRACK_CHANGED 1, Preparing, Playing]", heard.toString());
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(AudioService.PlaybackState.Playing, playlist.state);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("A", service.getNowPlayingText());
        // Playing puts the service in the foreground with a notification, and the stop at the end
        // takes it out again.
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        // The looper is idled so anything the seek posts has run before the position is read.
        service.seekTo(5000);
        ShadowLooper.idleMainLooper();
        assertEquals(5000, service.getPosition());
        // Earlier broadcasts are cleared so the stop is checked on its own, and a stopped player
        // reports position -1.
        heard.clear();
        send(service.getStopAction(), -1);
        assertEquals("[Stopped]", heard.toString());
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void eachTrackPlaysFromItsSource() throws IOException {
        // Track B is recorded as downloaded to a temp file in a map registered under the cache
        // name. The cache service's binder is given to Robolectric so that a bind to
        // AudioCacheService reaches this instance, and all of this happens before start builds the
        // player.
        File cached = File.createTempFile("episode", ".mp3");
        AudioCacheMap map = new AudioCacheMap();
        map.setPath(B, cached.getPath());
        map.setDownloaded(B, true);
        AudioCacheService.registerCache("audio_cache.dat", map);
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.selectCache("audio_cache.dat");
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        start();

        // Index 0 is the asset, neither streamed nor cached, and index 1 has no cached copy, so A
        // is streamed by its URL. NEXT moves to index 2, whose downloaded file is played instead
        // of its URL.
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming() || service.isPlayingFromCache());
        send(service.getPlayAction(), 1);
        assertEquals(DataSource.toDataSource(A), source());
        assertTrue(service.isStreaming());
        send(service.getNextAction(), -1);
        assertEquals(2, service.currentIndex);
        assertEquals(DataSource.toDataSource(cached.getPath()), source());
        assertTrue(service.isPlayingFromCache() && service.isPlaying());
    }

    @Test
    public void endOfTrackGoesOnAsTheRepeatModeSays() {
        start();
        // With the default repeat mode, the end of the last track stops playback. ALL_TRACKS wraps
        // from index 2 back to 0, and ONE_TRACK keeps replaying index 0.
        send(service.getPlayAction(), 2);
        shadowOf(service.player).invokeCompletionListener();
        assertTrue(service.isStopped());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send(service.getPlayAction(), 2);
        heard.clear();
        shadowOf(service.player).invokeCompletionListener();
        ShadowLooper.idleMainLooper();
        assertEquals("[TRACK_CHANGED 0, Preparing, Playing]", heard.toString());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        shadowOf(service.player).invokeCompletionListener();
        ShadowLooper.idleMainLooper();
        assertEquals(0, service.currentIndex);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aSourceThatFailsToOpenStopsWithAnError() {
        // Opening B throws, so the service announces track 2, stops, and sends an error that joins
        // the track's title with the exception's message.
        ShadowMediaPlayer.addException(DataSource.toDataSource(B), new IOException("unreachable"));
        start();
        send(service.getPlayAction(), 2);
        assertEquals("[TRACK_CHANGED 2, Stopped, ERROR Unable to play B: unreachable]", heard.toString());
        assertTrue(service.isStopped());
    }

    @Test
    public void aPlayOfAnotherPlaylistLoadsItFirst() {
        start();
        // The PLAY names a playlist id the service does not hold and carries a PendingIntent that
        // loads it. The service starts that load and stays stopped, and once onPlaylistLoaded
        // delivers the playlist, the held request runs: the new playlist is taken and track 1
        // plays.
        Intent load = Podcast5626_PlaylistManager.createLoadIntent(app, "Podcast5626_playlist.json");
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
            .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
            .putExtra(AudioService.EXTRA_PLAYLIST_ID, "Podcast5626/other")
            .putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Podcast5626_PlaylistManager.getPrefix())
            .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 7, load, 0));
        service.onStartCommand(play, 0, 1);
        ShadowLooper.idleMainLooper();
        // filterEquals ignores extras, so the started load is found by its action, component and
        // other intent fields.
        assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(load::filterEquals));
        assertTrue(service.isStopped());

        Playlist other = tracks("Podcast5626/other");
        AudioService.onPlaylistLoaded(other);
        ShadowLooper.idleMainLooper();
        assertSame(other, service.getPlaylist());
        assertEquals(1, service.currentIndex);
        assertTrue(service.isPlaying());
    }
}
