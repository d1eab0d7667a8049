/*
 * Each test exercises the real cache services synchronously. setUp starts a local HTTP server for
 * every episode request, records the cache's local broadcasts and leaves a started, bound
 * AudioCacheService with its index loaded. Robolectric only records the services the cache service
 * starts, so run takes the next one of a class, calls its onHandleIntent on the test thread and
 * idles the main looper. Assertions then read the latest broadcast of an action through last and
 * query the service.
 */
package com.mivorio.dev22397.app273762;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev22397.app273762.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache jobs, driven as the podcast screens drive them: AudioCacheService started with
 * its actions and called once bound; each service it starts gets the intent it was started with.
 * The episodes' http URLs reach a local server through the http proxy properties.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of the broadcast actions that the receiver registers and last looks up.
     */
    private static final String P = "com.mivorio.dev22397.app273762.";
    private static final String EP1 = "http://podcast.example.com/ep1.mp3";
    private static final String EP2 = "http://podcast.example.com/ep2.mp3";
    /**
     * Bytes in every audio answer, sent in two halves of 10000 so that the slow episode can stall
     * in between.
     */
    private static final int SIZE = 20000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every local broadcast that matched, in order of delivery.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Counted down once a first half has been flushed, which tells cancelStopsADownload that the
     * download is under way.
     */
    private final CountDownLatch firstPartSent = new CountDownLatch(1);
    /**
     * Holds the slow answer between its halves until the test, or tearDown, releases it.
     */
    private final CountDownLatch sendTheRest = new CountDownLatch(1);
    /**
     * Written on a server thread and read on the test thread, hence volatile.
     */
    private volatile String acceptHeader;
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Port 0 lets the system pick a free port, which is read back below for the proxy setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool answers other requests while a slow answer waits.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::answer);
        server.start();
        // With these proxy properties an http request to any host goes to the local server, which
        // still sees /ep1.mp3 and the like as the path.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED",
                "CANCELLED", "ERROR", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        // With CATEGORY_DEFAULT listed, broadcasts that carry that category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        service = startCacheService();
        // Running the loader started while the service was set up gives each test a loaded index.
        run(AudioCacheLoader.class);
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // Releases a slow answer still waiting, so that stopping the server doesn't leave a
        // handler blocked for up to 10 s.
        sendTheRest.countDown();
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
        // error.mp3 answers 500 with no body, page.mp3 answers an HTML page with status 200, and
        // every other path answers SIZE bytes of audio/mpeg.
        if (path.equals("/error.mp3")) {
            exchange.sendResponseHeaders(500, -1);
        } else if (path.equals("/page.mp3")) {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            byte[] page = "<html>Sign in</html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SIZE);
            OutputStream body = exchange.getResponseBody();
            // The first half is flushed before the latch is counted down, so the client has bytes
            // to read when the test goes on.
            body.write(new byte[SIZE / 2]);
            body.flush();
            firstPartSent.countDown();
            if (path.equals("/slow.mp3")) {
                try {
                    // Only slow.mp3 waits, at most 10 s, before the second half.
                    sendTheRest.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            body.write(new byte[SIZE - SIZE / 2]);
        }
        exchange.close();
    }

    /** Started and bound as the screens do in onStart; selectCache is what they call on connect. */
    private AudioCacheService startCacheService() {
        Intent start = new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class);
        // ACTION_START with start id 1 mirrors the screens' start before they bind.
        ServiceController<AudioCacheService> controller =
                Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, 1);
        @SuppressWarnings("unchecked")
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) controller.get().onBind(start)).serviceRef.get();
        bound.selectCache("audio_cache.dat");
        return bound;
    }

    /** Runs the next service of the class given that was started, on its intent. */
    private void run(Class<? extends IntentService> type) {
        Intent intent = shadowOf(app).getNextStartedService();
        // Started services of other classes are taken off the list and dropped; when none of the
        // class is left, getNextStartedService returns null and the loop fails with a
        // NullPointerException.
        while (!intent.getComponent().getClassName().equals(type.getName())) {
            intent = shadowOf(app).getNextStartedService();
        }
        try {
            // Reflection calls onHandleIntent on a service known only by its class;
            // getDeclaredMethod finds it only when that class declares the method itself.
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(Robolectric.buildService(type, intent).create().get(), intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Local broadcasts are delivered through the main looper, so they arrive only once it
        // idles.
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches from the end, so the latest broadcast of the action wins; returns null when there
     * was none.
     */
    private Intent last(String action) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).getAction().equals(P + action)) {
                return received.get(i);
            }
        }
        return null;
    }

    private Intent download(String uri) {
        return new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
    }

    private File downloaded(String uri) {
        service.onStartCommand(download(uri), 0, 2);
        run(FileDownloader.class);
        // The path the service reports for the episode, whether or not a file is there.
        return new File(service.getFilePath(uri));
    }

    @Test
    public void downloadFetchesTheEpisodeIntoTheCache() {
        File file = downloaded(EP1);

        assertEquals("audio/*", acceptHeader);
        Intent progress = last("FileDownloader.broadcast.PROGRESS");
        // The last progress broadcast reports all 20000 bytes as both done and total, and it comes
        // before DOWNLOADED.
        assertEquals(SIZE, progress.getLongExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(SIZE, progress.getLongExtra(AudioCacheService.EXTRA_TOTAL_BYTES, 0));
        Intent done = last("AudioCache.broadcast.DOWNLOADED");
        assertTrue(received.indexOf(progress) < received.indexOf(done));
        assertEquals(EP1, done.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(SIZE, file.length());
        assertTrue(service.hasCache(EP1));
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(EP1));

        // Asked again, it is already there, and the download notification doesn't stay up.
        service.onStartCommand(download(EP1), 0, 3);
        idle();
        assertEquals(EP1, last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertFalse(shadowOf(service).isLastForegroundNotificationAttached());
    }

    @Test
    public void downloadAndPlaySendsTheAutoplayIntentWhenDone() {
        Intent play = new Intent(P + "audio.action.PLAY");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 7, play, PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(download(EP1).putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay), 0, 2);
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        run(FileDownloader.class);

        // Robolectric records the send of the autoplay PendingIntent as a broadcast intent, so its
        // PLAY action shows up here.
        assertEquals(P + "audio.action.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void cancelStopsADownload() throws Exception {
        String slow = "http://podcast.example.com/slow.mp3";
        service.onStartCommand(download(slow), 0, 2);
        Intent request = shadowOf(app).getNextStartedService();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request).create();
        // The downloader runs on its own thread, so the test can cancel while the slow answer is
        // stalled halfway.
        Thread worker = new Thread(() -> downloader.get().onHandleIntent(request));
        worker.start();
        // Waits until the first 10000 bytes are out, so that the cancel lands mid-download.
        assertTrue(firstPartSent.await(10, TimeUnit.SECONDS));

        service.cancelDownload(slow);
        // The request that cancelDownload started is handed through startCommand to the same
        // downloader instance while its onHandleIntent is still running.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // Releasing the rest only after the cancel means the outcome depends on the cancel, not on
        // a stalled connection.
        sendTheRest.countDown();
        worker.join(10000);
        idle();

        assertEquals(slow, last("AudioCache.broadcast.CANCELLED").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertNull(last("AudioCache.broadcast.DOWNLOADED"));
        assertEquals(CacheStatus.CANCELLED, service.getStatus(slow));
        assertFalse(new File(service.getFilePath(slow)).exists());
        // Neither the finished file nor a .part file of it remains.
        assertFalse(new File(service.getFilePath(slow) + ".part").exists());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        File file = downloaded(EP1);
        assertTrue(file.exists());

        service.onStartCommand(new Intent(AudioCacheService.ACTION_DELETE, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, EP1), 0, 3);
        // Deletion completes asynchronously, so this waits up to about 5 s (500 rounds of 10 ms),
        // idling the main looper each round so the DELETED broadcast can be delivered.
        for (int i = 0; i < 500 && last("AudioCache.broadcast.DELETED") == null; i++) {
            Thread.sleep(10);
            idle();
        }

        assertEquals(EP1, last("AudioCache.broadcast.DELETED").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertFalse(file.exists());
        assertFalse(service.hasCache(EP1));
    }

    @Test
    public void playedPositionIsKeptPerEpisode() {
        service.setProgress(EP1, 1000);
        service.setProgress(EP2, 2000);

        // A second instance, started and bound the same way, sees both positions; an episode never
        // set reports -1.
        AudioCacheService next = startCacheService();
        assertEquals(1000, next.getProgress(EP1));
        assertEquals(2000, next.getProgress(EP2));
        assertEquals(-1, next.getProgress("http://podcast.example.com/other.mp3"));
    }

    @Test
    public void marksSetBeforeTheFirstCacheIsSelectedAreKept() {
        // Registered again and started without selectCache, so the marks below are set before any
        // cache is chosen.
        AudioCacheService.registerCache("audio_cache.dat", null);
        Intent start = new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class);
        AudioCacheService next = Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, 1).get();
        next.setProgressAndStatus(EP1, 1000, CacheStatus.PAUSED);

        // Selecting afterwards loads the index, and the checks below show the earlier marks
        // survive that load.
        next.selectCache("audio_cache.dat");
        run(AudioCacheLoader.class);
        assertEquals(CacheStatus.PAUSED, next.getStatus(EP1));
        assertEquals(1000, next.getProgress(EP1));
    }

    @Test
    public void cacheIndexIsSavedAndLoadedByANewServiceInstance() {
        downloaded(EP1);
        service.setProgressAndStatus(EP2, 4321, CacheStatus.PAUSED);
        // requestCacheSave starts an AudioCacheSaver, which writes the index and announces SAVED
        // with the file name.
        AudioCacheService.requestCacheSave(app, service);
        run(AudioCacheSaver.class);
        assertEquals("audio_cache.dat", last("AudioCache.broadcast.SAVED").getStringExtra(AudioCacheService.EXTRA_FILENAME));

        // A new process: nothing registered, the index comes from its file.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService next = startCacheService();
        run(AudioCacheLoader.class);

        assertEquals("audio_cache.dat", last("AudioCache.broadcast.LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(next.hasCache(EP1));
        assertEquals(service.getFilePath(EP1), next.getFilePath(EP1));
        assertEquals(CacheStatus.PAUSED, next.getStatus(EP2));
        assertEquals(4321, next.getProgress(EP2));
    }

    @Test
    public void downloadForAnotherCacheFileIsWrittenIntoItsIndexByTheUpdater() throws IOException {
        // The download is requested while audio_cache.dat is selected, and its intent is taken
        // before the switch.
        service.onStartCommand(download(EP1), 0, 2);
        Intent request = shadowOf(app).getNextStartedService();
        // Switching caches starts a saver and then a loader, which are run in that order.
        service.selectCache("other_cache.dat");
        run(AudioCacheSaver.class);
        run(AudioCacheLoader.class);

        // The downloader runs only after the switch, so its result belongs to a cache that is no
        // longer selected, and an AudioCacheUpdater is started for it.
        Robolectric.buildService(FileDownloader.class, request).create().get().onHandleIntent(request);
        idle();
        run(AudioCacheUpdater.class);

        assertEquals(EP1, last("AudioCache.broadcast.DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // A fresh map read from audio_cache.dat shows that the updater wrote the download into
        // that file.
        AudioCacheMap index = new AudioCacheMap();
        index.loadFromFile(app, "audio_cache.dat", null);
        assertTrue(index.isCached(EP1));
        assertEquals(CacheStatus.DOWNLOADED, index.getStatus(EP1));
        assertTrue(new File(index.getPath(EP1)).exists());
    }

    @Test
    public void failedDownloadsBroadcastTheirError() {
        // Each case pairs a failing episode with text its error message must contain: the HTTP
        // status, or the content type of the page served instead of audio.
        String[][] cases = {{"http://podcast.example.com/error.mp3", "500"},
                {"http://podcast.example.com/page.mp3", "text/html"}};
        for (String[] failing : cases) {
            File file = downloaded(failing[0]);

            Intent error = last("AudioCache.broadcast.ERROR");
            assertEquals(failing[0], error.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
            assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains(failing[1]));
            assertEquals(CacheStatus.ERROR, service.getStatus(failing[0]));
            assertFalse(file.exists());
        }
        assertFalse(shadowOf(service).isLastForegroundNotificationAttached());
    }
}
