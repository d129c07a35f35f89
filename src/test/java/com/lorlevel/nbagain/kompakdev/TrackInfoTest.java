/*
 * Tests the Track info context item on both screens against a local HttpServer that serves song
 * bytes and a status page at /7.html. use swaps a one-track playlist into the screen and its
 * adapter. trackInfo long-presses a row, clicks Track info in the context menu dialog, and polls
 * until the support-library AlertDialog is showing. text reads that dialog's fields, returning
 * null for hidden ones. The server is created in setUp and stopped in tearDown; each test adds its
 * own handlers. Some tests read screen fields directly: trackInfoTask or pendingTask, and
 * lastBadStatusUri.
 */
package com.lorlevel.nbagain.kompakdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The context menu's Track info on both screens: the progress dialog (id 3), the lookup, and the
 * info dialog (id 2) it opens, for bundled, remote and live tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final List<Class<? extends AppCompatActivity>> SCREENS =
            Arrays.asList(Audio476442.class, Audio476459.class);
    /**
     * The info dialog's multi-line texts are expected to use the platform line separator.
     */
    private static final String NL = System.getProperty("line.separator");

    private HttpServer server;
    private String base;
    /**
     * Counts requests to the status page; it is reset for each screen in the bad-status test.
     */
    private final AtomicInteger statusHits = new AtomicInteger();

    @Before
    public void setUp() throws IOException {
        Host.bindServices();
        // Port 0 binds to any free port, and backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        // The port is read after binding, because only then is it known.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // stop(0) closes at once without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void bundledTrackShowsItsTags() {
        for (Class<? extends AppCompatActivity> screen : SCREENS) {
            AppCompatActivity activity = open(screen);
            Dialog info = trackInfo(activity, 0);
            // Row 0 holds different bundled tracks on the two screens, so the expected tags are
            // chosen by screen.
            boolean tones = screen == Audio476442.class;
            assertEquals(screen.getSimpleName(), tones ? "A440 Tone" : "Welcome", text(info, R.id.title_text));
            assertEquals(tones ? "Tone Generator" : "Speech Synthesizer", text(info, R.id.artist_text));
            assertEquals(tones ? "Test Tones" : "Spoken Samples", text(info, R.id.album_text));
            assertEquals("2024", text(info, R.id.year_text));
            assertEquals(tones ? "One second of a 440 Hz sine wave" : "A spoken welcome",
                    text(info, R.id.description_text));
            assertNull(text(info, R.id.shoutcast_text));
        }
    }

    @Test
    public void remoteTrackShowsTheTagsTheServerSends() throws IOException {
        // The other screen's bundled file, so the tags can only come from the server
        byte[] song = asset("Audio476459/playlist_906817_653135_476459/counting.mp3");
        server.createContext("/song.mp3", exchange -> send(exchange, 200, song));
        for (Class<? extends AppCompatActivity> screen : SCREENS) {
            AppCompatActivity activity = open(screen);
            use(activity, base + "/song.mp3", "audio");
            Dialog info = trackInfo(activity, 0);
            assertEquals("Test track", text(info, R.id.title_text));
            assertEquals("Speech Synthesizer", text(info, R.id.artist_text));
            assertEquals("Spoken Samples", text(info, R.id.album_text));
            assertEquals("2024", text(info, R.id.year_text));
            assertEquals("Served by the test", text(info, R.id.description_text));
        }
    }

    @Test
    public void liveStreamShowsTheServerStatusAndSong() {
        // The status line's values 12, 30, 100, 25 and 128 reappear below as current, peak, max
        // and unique listeners and bitrate. The song text keeps its own comma.
        server.createContext("/7.html", exchange -> send(exchange, 200,
                "<html><body>12,1,30,100,25,128,Band - Song, Live</body></html>".getBytes(StandardCharsets.UTF_8)));
        for (Class<? extends AppCompatActivity> screen : SCREENS) {
            AppCompatActivity activity = open(screen);
            use(activity, base + "/stream", "live");
            Dialog info = trackInfo(activity, 0);
            // The title shows the playlist title, a blank line, then the current song.
            assertEquals("Test track" + NL + NL + "Band - Song, Live", text(info, R.id.title_text));
            assertEquals("Stream is online" + NL + "Listeners: 12 (25 unique)" + NL + "Peak listeners: 30" + NL
                    + "Max listeners: 100" + NL + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
            assertNull(text(info, R.id.artist_text));
        }
    }

    @Test
    public void bundledFileThatCannotBeOpenedShowsTheTitleOnly() {
        for (Class<? extends AppCompatActivity> screen : SCREENS) {
            AppCompatActivity activity = open(screen);
            // A relative uri that names no bundled file: the lookup fails, so only the playlist
            // title is shown and every tag field stays hidden.
            use(activity, "missing.mp3", "audio");
            Dialog info = trackInfo(activity, 0);
            assertEquals("Test track", text(info, R.id.title_text));
            assertNull(text(info, R.id.artist_text));
            assertNull(text(info, R.id.album_text));
            assertNull(text(info, R.id.year_text));
            assertNull(text(info, R.id.shoutcast_text));
        }
    }

    /** A page that is not the status line (-3) and no page at all (-1) both keep the stream from being asked again. */
    @Test
    public void badStatusPageIsNotAskedForAgain() throws IOException {
        server.createContext("/7.html", exchange -> {
            statusHits.incrementAndGet();
            send(exchange, 200, "<html><body>Not a status line</body></html>".getBytes(StandardCharsets.UTF_8));
        });
        // A second server that answers every path with 404 and no body.
        HttpServer missing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger missingHits = new AtomicInteger();
        missing.createContext("/", exchange -> {
            missingHits.incrementAndGet();
            send(exchange, 404, new byte[0]);
        });
        missing.start();
        try {
            for (Class<? extends AppCompatActivity> screen : SCREENS) {
                // Both screens share the counters within this one test.
                statusHits.set(0);
                missingHits.set(0);
                AppCompatActivity activity = open(screen);
                use(activity, base + "/stream", "live");
                // Two lookups of the same stream make only one status request: after the first bad
                // answer, the second lookup skips the request.
                for (int i = 0; i < 2; i++) {
                    Dialog info = trackInfo(activity, 0);
                    assertEquals("Test track", text(info, R.id.title_text));
                    assertNull(text(info, R.id.shoutcast_text));
                    // Dismissed so that trackInfo's poll cannot return the dialog left showing
                    // from the previous lookup.
                    info.dismiss();
                }
                assertEquals(screen.getSimpleName(), 1, statusHits.get());
                // The remembered value is the stream's uri, not the status page's.
                assertEquals(base + "/stream", lastBadStatusUri(activity));

                // The same rule holds for a stream whose host has no status page: two lookups, one
                // request.
                use(activity, "http://127.0.0.1:" + missing.getAddress().getPort() + "/stream", "live");
                trackInfo(activity, 0).dismiss();
                trackInfo(activity, 0).dismiss();
                assertEquals(1, missingHits.get());
            }
        } finally {
            missing.stop(0);
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        byte[] song = asset("Audio476442/playlist_906817_653135_476442/chord_c.mp3");
        // Each screen gets a fresh latch. The handler holds the response until the latch is
        // released or 10 seconds pass, which keeps the lookup running while the progress dialog
        // shows.
        AtomicReference<CountDownLatch> release = new AtomicReference<>();
        server.createContext("/song.mp3", exchange -> {
            try {
                release.get().await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag, then answers anyway.
                Thread.currentThread().interrupt();
            }
            send(exchange, 200, song);
        });
        for (Class<? extends AppCompatActivity> screen : SCREENS) {
            release.set(new CountDownLatch(1));
            AppCompatActivity activity = open(screen);
            use(activity, base + "/song.mp3", "audio");
            selectTrackInfo(activity, 0);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog);
            assertTrue(progress.isShowing());
            // The two screens keep the running lookup in differently named fields.
            ItemTask task = (activity instanceof Audio476442) ? ((Audio476442) activity).trackInfoTask
                    : ((Audio476459) activity).pendingTask;
            assertNotNull(task);

            // cancel(), not dismiss(), is used, so the dialog's cancel handling runs and is
            // expected to cancel the task.
            progress.cancel();
            Host.settle(200);
            assertFalse(progress.isShowing());
            assertTrue(task.isCancelled());
            // The server answers only after the task was cancelled. The latest dialog must still
            // be the hidden progress dialog, meaning no info dialog opened from the late answer.
            release.get().countDown();
            Host.settle(1000);
            assertFalse(screen.getSimpleName(), ShadowDialog.getLatestDialog().isShowing());
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        }
    }

    /** Launches the screen and waits for its own playlist to show. */
    private static AppCompatActivity open(Class<? extends AppCompatActivity> screen) {
        AppCompatActivity activity = Host.launch(screen).get();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Polls at most 100 times with settle(100) each.
        for (int i = 0; i < 100 && recycler.getChildCount() == 0; i++) {
            Host.settle(100);
        }
        assertTrue(screen.getSimpleName(), recycler.getChildCount() > 0);
        return activity;
    }

    /**
     * The playlist is put into the screen by reflection and into the adapter, so the row and the
     * lookup both see the one test track. Its type is "audio" or "live".
     */
    private void use(AppCompatActivity activity, String uri, String type) {
        Playlist playlist = new Playlist.PlaylistExpander("test", "Test").setTracks(new String[] {uri},
                new String[] {"Test track"}, new String[] {"Served by the test"}, new String[] {type}).build();
        try {
            // getDeclaredField looks only at the screen's own class, so the field must be declared
            // there, not inherited.
            Field field = activity.getClass().getDeclaredField("playlist");
            field.setAccessible(true);
            field.set(activity, playlist);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        ((PlaylistAdapter) recycler.getAdapter()).setPlaylist(playlist);
        Host.settle(300);
    }

    /** Long-presses the row and picks Track info from the context menu that opens. */
    private static void selectTrackInfo(AppCompatActivity activity, int row) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Here the context menu opens as an AlertDialog list. The item is found by comparing each
        // entry's text with the Track info string.
        assertTrue(recycler.getChildAt(row).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (activity.getString(R.string.audio_context_menu_track_info).equals(String.valueOf(items.getItem(i)))) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no Track info in the context menu");
    }

    /** Track info on the row, then waits for the info dialog. */
    private static Dialog trackInfo(AppCompatActivity activity, int row) {
        selectTrackInfo(activity, row);
        // Only a showing support-library AlertDialog counts. The progress dialog and the context
        // menu are framework dialogs, so neither ends the wait early. The wait is at most 50 ×
        // 100.
        for (int i = 0; i < 50; i++) {
            Host.settle(100);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing()) {
                return dialog;
            }
        }
        throw new AssertionError("no track info dialog");
    }

    /** The text of a view in the dialog, or null when it is hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // The id must exist in the dialog layout; otherwise this throws.
        return (view.getVisibility() == View.VISIBLE) ? String.valueOf(view.getText()) : null;
    }

    private static String lastBadStatusUri(AppCompatActivity activity) {
        return (activity instanceof Audio476442) ? ((Audio476442) activity).lastBadStatusUri
                : ((Audio476459) activity).lastBadStatusUri;
    }

    private static byte[] asset(String path) throws IOException {
        try (InputStream in = Host.app().getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Stops at -1; 0 also stops the loop, but read returns 0 only for a zero-length
            // buffer.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        // -1 sends no body; a length of 0 would mean chunked, of any length.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // Closing the response stream ends the exchange.
            out.write(body);
        }
    }
}
