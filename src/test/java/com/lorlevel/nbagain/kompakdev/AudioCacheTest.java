/*
 * Each test resets the process-wide cache-map registry and serves bytes from a loopback HttpServer
 * whose answer depends on the path's ending. The shadow MediaPlayer records every source opened.
 * open stops the previous screen and services, launches a screen through Host and puts a one-track
 * remote list into both the screen's private field and AudioService. After that, a test selects
 * context items by number and polls the cache's status with await until the expected state
 * appears. The latch, the server and the opened list are per test, while SCREENS and TRACK are
 * shared and never modified.
 */
package com.lorlevel.nbagain.kompakdev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The audio cache, driven through the screens' context items 11-19 against a local HTTP server:
 * downloads into the cache, playing from it, cancelling, resetting, deleting, saving and loading
 * the cache map, and the sync task that runs when the cache service connects.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The screen classes that the per-screen tests loop over, one pass each.
     */
    private static final List<Class<? extends AppCompatActivity>> SCREENS =
            List.of(Audio476442.class, Audio476459.class);
    private static final byte[] TRACK = new byte[48 * 1024];

    static {
        // 48 KiB from a fixed seed, so every run serves the same bytes and a cached file can be
        // compared byte for byte.
        new Random(7).nextBytes(TRACK);
    }

    private HttpServer server;
    private ExecutorService executor;
    /**
     * Root URL with the chosen port and a trailing slash. A file name is appended to it.
     */
    private String base;
    /**
     * Set by open and cleared by close, so at most one screen is alive at a time.
     */
    private ActivityController<? extends AppCompatActivity> screen;
    /** What the host's decoder was asked to open, in order. */
    private final List<DataSource> opened = new ArrayList<>();
    /** Holds the second half of "held.mp3" until the test counts it down. */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws IOException {
        // The registry of cache maps is per process; each test starts a new one.
        AudioCacheService.registerMap("audio_cache.dat", null);
        // Port 0 lets the system choose a free port, and a backlog of 0 asks for the system
        // default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::serve);
        // A cached pool gives each request its own thread, so a slow or held response does not
        // block the others.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Every source the player opens is recorded in order and reported as 60 s long with no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            opened.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
    }

    @After
    public void tearDown() {
        // close runs first so the screen and services are gone before the server stops.
        close();
        server.stop(0);
        // shutdownNow interrupts handler threads that are still sleeping in slow.mp3 or waiting on
        // the latch, and serve swallows that interruption.
        executor.shutdownNow();
    }

    private void serve(HttpExchange exchange) throws IOException {
        // page.mp3 returns an HTML page with status 200. slow.mp3 sends 256 bytes every 30 ms with
        // no declared length. held.mp3 sends half of TRACK and waits for release before the rest.
        // Any other path receives all of TRACK at once.
        String path = exchange.getRequestURI().getPath();
        try (OutputStream out = exchange.getResponseBody()) {
            if (path.endsWith("page.mp3")) {
                byte[] html = "<html><body>Sign in first</body></html>".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, html.length);
                out.write(html);
            } else if (path.endsWith("slow.mp3")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // A length of 0 means a chunked response with no Content-Length. The 600 chunks
                // take about 18 s, far longer than any test waits before cancelling.
                exchange.sendResponseHeaders(200, 0);
                for (int i = 0; i < 600; i++) {
                    out.write(TRACK, 0, 256);
                    out.flush();
                    Thread.sleep(30);
                }
            } else if (path.endsWith("held.mp3")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, TRACK.length);
                out.write(TRACK, 0, TRACK.length / 2);
                out.flush();
                // Waiting at most 20 s lets the exchange finish even if a test never counts the
                // latch down.
                release.await(20, TimeUnit.SECONDS);
                out.write(TRACK, TRACK.length / 2, TRACK.length - TRACK.length / 2);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, TRACK.length);
                out.write(TRACK);
            }
        } catch (InterruptedException | IOException e) {
            // the client went away or the test ended
        }
    }

    /** Opens the screen and gives it and the player service a list of one remote track. */
    private AudioCacheService open(Class<? extends AppCompatActivity> type, String url) throws Exception {
        // Earlier screens and services are torn down first, so each open works with fresh service
        // instances.
        close();
        Host.bindServices();
        screen = Host.launch(type);
        AudioService audio = Host.service(AudioService.class);
        // The screen has handed its own list to the service once this returns. The remote list
        // reuses that list's id and name.
        await("the screen's playlist", () -> audio.getPlaylist() != null);
        Playlist own = audio.getPlaylist();
        Playlist remote = new Playlist.PlaylistExpander(own.id, own.name).setTracks(new String[]{url},
                new String[]{"Remote"}, new String[]{"From the web"}, new String[]{"audio"}).build();
        Field field = type.getDeclaredField("playlist");
        field.setAccessible(true);
        // The screen's private field is overwritten as well, so the screen and the service hold
        // the same one-track list.
        field.set(screen.get(), remote);
        audio.setPlaylist(remote);
        return Host.service(AudioCacheService.class);
    }

    private void close() {
        if (screen != null) {
            // With no screen open, only the services are stopped. The closing settle lets destroy
            // work finish.
            screen.pause().stop().destroy();
            screen = null;
        }
        Host.stopServices();
        Host.settle(100);
    }

    private void select(int action) {
        RoboMenuItem item = new RoboMenuItem(0);
        // The action number goes in the group id and the item id stays 0. The assertion requires
        // the screen to report the item as handled.
        item.setGroupId(action);
        assertTrue(screen.get().onContextItemSelected(item));
    }

    private static void await(String what, BooleanSupplier condition) {
        // Polls roughly every 100 ms of settle for up to 15 s and fails with the description on
        // timeout. After success it settles 200 ms more so that work posted by the change also
        // runs.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Host.settle(100);
        }
        Host.settle(200);
    }

    private static boolean downloadNotificationShown(AudioCacheService cache) {
        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns true while the cache service is still in the foreground or the download
        // notification is still posted. Returning false means both are gone.
        return !shadowOf(cache).isForegroundStopped()
                || shadowOf(manager).getNotification(R.id.audio_download_notification) != null;
    }

    private static CacheItem.CacheStatus status(AudioCacheService cache, String url) {
        return cache.getItem(url).status;
    }

    private File download(AudioCacheService cache, String url) {
        // Item 12 starts a download, and the cache path is read only once the status reaches
        // DOWNLOADED.
        select(12);
        await("the download", () -> status(cache, url) == CacheItem.CacheStatus.DOWNLOADED);
        return new File(cache.getPath(url));
    }

    @Test
    public void downloadPutsTheServedBytesInTheCacheOnEachScreen() throws Exception {
        for (Class<? extends AppCompatActivity> type : SCREENS) {
            // Each screen gets a URL of its own, so the second pass cannot find an entry left by
            // the first.
            String url = base + type.getSimpleName() + ".mp3";
            AudioCacheService cache = open(type, url);
            File file = download(cache, url);

            assertTrue(type.getSimpleName(), cache.isCached(url));
            assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
            assertFalse(downloadNotificationShown(cache));
        }
    }

    @Test
    public void downloadingACachedTrackAgainKeepsItsFileAndLeavesNoNotification() throws Exception {
        String url = base + "again.mp3";
        AudioCacheService cache = open(Audio476442.class, url);
        File file = download(cache, url);

        // Selecting the download again on a cached track must leave the status READY with the same
        // path and file, and must post no notification.
        select(12);
        Host.settle(500);
        assertEquals(CacheItem.CacheStatus.READY, status(cache, url));
        assertEquals(file.getPath(), cache.getPath(url));
        assertTrue(file.exists());
        assertFalse(downloadNotificationShown(cache));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFileOnEachScreen() throws Exception {
        for (Class<? extends AppCompatActivity> type : SCREENS) {
            String url = base + "play-" + type.getSimpleName() + ".mp3";
            AudioCacheService cache = open(type, url);
            AudioService audio = Host.service(AudioService.class);

            // Item 11 downloads and then plays. The last source opened must be the cache file
            // rather than the URL, and the service must not report streaming.
            select(11);
            await("playback", audio::isPlaying);

            assertTrue(type.getSimpleName(), cache.isCached(url));
            assertEquals(DataSource.toDataSource(cache.getPath(url)), opened.get(opened.size() - 1));
            assertFalse(audio.isStreaming());
        }
    }

    @Test
    public void cancelStopsASlowDownloadOnEachScreen() throws Exception {
        for (Class<? extends AppCompatActivity> type : SCREENS) {
            // The query string keeps URLs apart per screen while the path still ends in slow.mp3.
            String url = base + "slow.mp3?" + type.getSimpleName();
            AudioCacheService cache = open(type, url);
            select(12);
            await("the download to start", () -> status(cache, url) == CacheItem.CacheStatus.DOWNLOADING);
            // Some chunks arrive before the cancel, so the cancel meets a download that is already
            // in progress.
            Host.settle(300);

            select(13);
            await("the cancel", () -> status(cache, url) == CacheItem.CacheStatus.CANCELLED);
            assertFalse(type.getSimpleName(), cache.isCached(url));
            // A cancelled download must leave no partial file at its cache path.
            assertFalse(new File(cache.getPath(url)).exists());
            assertFalse(downloadNotificationShown(cache));
        }
    }

    @Test
    public void backToStartSetsThePlayingTrackToZeroOnEachScreen() throws Exception {
        for (Class<? extends AppCompatActivity> type : SCREENS) {
            open(type, base + "seek.mp3");
            AudioService audio = Host.service(AudioService.class);
            select(14);
            await("playback", audio::isPlaying);
            // idleFor advances the main looper's clock by 3 s, so the position reaches at least
            // 3000 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertTrue(type.getSimpleName(), audio.getPosition() >= 3000);

            // Item 18 must bring the playing track back to exactly 0.
            select(18);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, audio.getPosition());
        }
    }

    @Test
    public void deleteRemovesTheCachedFileOnEachScreen() throws Exception {
        for (Class<? extends AppCompatActivity> type : SCREENS) {
            String url = base + "delete-" + type.getSimpleName() + ".mp3";
            AudioCacheService cache = open(type, url);
            File file = download(cache, url);

            select(19);
            await("the delete", () -> !file.exists());
            assertFalse(type.getSimpleName(), cache.isCached(url));
        }
    }

    @Test
    public void theCacheMapOutlivesARestartOfTheService() throws Exception {
        String url = base + "kept.mp3";
        AudioCacheService cache = open(Audio476442.class, url);
        File file = download(cache, url);
        // The file in the app's private files directory where the map is expected to be saved.
        File saved = Host.app().getFileStreamPath("audio_cache.dat");
        await("the saved cache map", saved::exists);

        // The app's process ends and a new one starts the service again.
        close();
        // Resetting the registry again imitates a new process, so the restarted service has to
        // rebuild its map from the saved file.
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService restarted = open(Audio476442.class, url);

        assertNotSame(cache, restarted);
        await("the loaded cache map", () -> restarted.isCached(url));
        assertEquals(file.getPath(), restarted.getPath(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, status(restarted, url));
    }

    @Test
    public void anHtmlAnswerIsAnErrorAndNotCached() throws Exception {
        String url = base + "page.mp3";
        AudioCacheService cache = open(Audio476442.class, url);
        select(12);
        // The server answers 200 but with text/html, and that alone must end the download in ERROR
        // with no file kept.
        await("the error", () -> status(cache, url) == CacheItem.CacheStatus.ERROR);

        assertFalse(cache.isCached(url));
        assertFalse(new File(cache.getPath(url)).exists());
        assertFalse(downloadNotificationShown(cache));
    }

    @Test
    public void theSyncTaskUncachesAnEntryWhoseFileIsGoneOnEachScreen() throws Exception {
        for (Class<? extends AppCompatActivity> type : SCREENS) {
            String url = base + "gone-" + type.getSimpleName() + ".mp3";
            AudioCacheService cache = open(type, url);
            // The file is deleted outside the cache, so its map still reports the entry as cached
            // until the sync task checks.
            assertTrue(download(cache, url).delete());
            assertTrue(cache.isCached(url));

            // Back to the screen: the cache service connects and the sync task runs.
            screen.pause().stop().restart().resume();
            await("the sync task", () -> !cache.isCached(url));
        }
    }

    @Test
    public void aDownloadEndingAfterTheCacheFileSwitchedIsRecordedInItsOwnFile() throws Exception {
        String url = base + "held.mp3";
        AudioCacheService cache = open(Audio476442.class, url);
        select(12);
        // held.mp3 stays DOWNLOADING, with half of its bytes sent, until release is counted down.
        await("the download to start", () -> status(cache, url) == CacheItem.CacheStatus.DOWNLOADING);

        // A second download, queued behind it, fails after the switch.
        String page = base + "page.mp3";
        // download returning true means the HTML request was queued behind held.mp3.
        assertTrue(cache.download(page));
        // Another session switches the cache file before the download ends.
        cache.setCurrentFile("other_cache.dat");
        Host.settle(300);
        // Opening the latch only after the switch has settled makes the download end after the map
        // file changed.
        release.countDown();

        File saved = Host.app().getFileStreamPath("audio_cache.dat");
        AudioCacheMap[] map = new AudioCacheMap[1];
        // Polls the old file audio_cache.dat until it lists the URL as cached. An IOException,
        // such as a read during a write, counts as not yet.
        await("the updater", () -> {
            try {
                map[0] = AudioCacheMap.readFrom(saved);
                return map[0].isCached(url);
            } catch (IOException e) {
                return false;
            }
        });
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, map[0].getStatus(url));
        assertArrayEquals(TRACK, Files.readAllBytes(new File(map[0].getPath(url)).toPath()));
        // The map that is now current must not gain the entry that belongs to the old file.
        assertFalse(cache.isCached(url));
        // isPending turning false shows that the queued HTML download was processed after the
        // switch.
        await("the failed download", () -> !cache.isPending(page));
        assertFalse(downloadNotificationShown(cache));
    }

    @Test
    public void aDeleteEndingAfterTheServiceIsDestroyedStillRemovesTheFile() throws Exception {
        String url = base + "late-delete.mp3";
        AudioCacheService cache = open(Audio476442.class, url);
        File file = download(cache, url);

        // The service is destroyed before the delete runs.
        List<Runnable> deleting = new ArrayList<>();
        // Capturing the AsyncTask's runnable instead of running it lets the test destroy the
        // services before the delete actually runs.
        ShadowPausedAsyncTask.overrideExecutor(deleting::add);
        select(19);
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Exactly one task, the delete, must have been submitted.
        assertEquals(1, deleting.size());
        Host.stopServices();
        deleting.get(0).run();
        Host.settle(300);
        assertFalse(file.exists());
    }

    @Test
    public void aChangeMadeWhileTheMapIsBeingSavedIsSavedToo() throws Exception {
        String url = base + "changed.mp3";
        AudioCacheService cache = open(Audio476442.class, url);
        File saved = Host.app().getFileStreamPath("audio_cache.dat");
        // Nothing has been saved yet, so a file appearing below can only come from this SAVE_CACHE
        // request.
        assertFalse(saved.exists());
        Host.app().startService(new Intent(Host.PKG + ".AudioCache.action.SAVE_CACHE", null, Host.app(),
                AudioCacheService.class));
        Host.deliverStartedServices();
        // The saver has written the map; its SAVED report waits for the main thread.
        for (long end = System.currentTimeMillis() + 5000; !saved.exists(); ) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        Thread.sleep(300);
        // This change lands after the map was written but before the saver's report is handled.
        cache.setStatus(url, CacheItem.CacheStatus.ERROR);
        Host.settle(300);

        // Leaving saves what changed since the last save.
        close();
        await("the change saved", () -> {
            try {
                return AudioCacheMap.readFrom(saved).getStatus(url) == CacheItem.CacheStatus.ERROR;
            } catch (IOException e) {
                return false;
            }
        });
    }
}
