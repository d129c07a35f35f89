/*
 * Drives each screen through Host with real AudioService and AudioCacheService instances and the
 * shadow MediaPlayer. run advances only looper time, so positions, progress and blinking follow
 * simulated milliseconds. Most tests loop over SCREENS, opening fresh services per pass and ending
 * with close, which stops playback so the next pass starts quiet. Helpers find rows through the
 * RecyclerView's view holders, click views, read texts and dispatch touch events. setUp maps
 * bundled assets to offset-keyed sources so that one asset can be made to fail.
 */
package com.lorlevel.nbagain.kompakdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays each screen's list through AudioService and the platform MediaPlayer (the host's decoder
 * knows every bundled track as 20 s long), driving the screens as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The reported duration of every source in ms. 20000 is shown as "0:20".
     */
    private static final int LENGTH = 20_000;
    /** Each screen with its list's asset folder. */
    private static final Object[][] SCREENS = {
            {Audio476442.class, "Audio476442/playlist_906817_653135_476442"},
            {Audio476459.class, "Audio476459/playlist_906817_653135_476459"}};

    @Before
    public void setUp() {
        // A bundled track reaches the player as (fd, offset, length): name it by its offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Every source is 20 s long and takes 200 ms to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(LENGTH, 200));
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollowIt() {
        for (Object[] screen : SCREENS) {
            ActivityController<? extends AppCompatActivity> controller = open(screen);
            AppCompatActivity activity = controller.get();
            tapRow(activity, 1);
            // 1200 ms of looper time covers the 200 ms preparation plus a second of playback.
            run(1200);
            assertPlaying(activity, rowTitle(activity, 1));
            assertEquals("0:20", text(activity, R.id.time_total));
            SeekBar seekBar = activity.findViewById(R.id.seekbar);
            int early = seekBar.getProgress();
            run(2000);
            // Two seconds of looper time must move the bar by at least 1500, which shows that
            // progress is counted in ms.
            assertTrue(seekBar.getProgress() >= early + 1500);
            // About 3.0 s have played after 1200 + 2000 ms minus the 200 ms preparation.
            assertEquals("0:03", text(activity, R.id.time_current));

            // Pause: the play button returns, the position holds and the time blinks.
            click(activity, R.id.pause);
            run(100);
            AudioService service = Host.service(AudioService.class);
            int paused = service.getPosition();
            assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
            View time = activity.findViewById(R.id.time_current);
            // The time blinks in 500 ms steps: hidden after the first half second and shown again
            // after the next.
            run(500);
            assertEquals(View.INVISIBLE, time.getVisibility());
            run(500);
            assertEquals(View.VISIBLE, time.getVisibility());
            // While paused, neither the service position nor the bar may move.
            assertEquals(paused, service.getPosition());
            assertEquals(paused, seekBar.getProgress());

            // Play resumes where it paused; next and prev move through the list.
            click(activity, R.id.play);
            run(1000);
            assertPlaying(activity, rowTitle(activity, 1));
            assertEquals(View.VISIBLE, time.getVisibility());
            // Progress after play must be at least 500 past the paused position, proving that play
            // resumed rather than restarting.
            assertTrue(seekBar.getProgress() >= paused + 500);
            click(activity, R.id.next);
            run(1000);
            assertPlaying(activity, rowTitle(activity, 2));
            // The highlight must follow next onto row 2.
            assertEquals(2, activatedRow(activity));
            click(activity, R.id.prev);
            run(1000);
            assertPlaying(activity, rowTitle(activity, 1));

            // Dragging the seek bar to its middle seeks there.
            drag(seekBar, 0.5f);
            run(100);
            // The midpoint is 10000 ms. The 400 ms tolerance allows for the pixel-to-progress
            // mapping and the 100 ms run.
            assertEquals(LENGTH / 2, service.getPosition(), 400);

            // Share sends what plays.
            shadowOf(activity).clickMenuItem(R.id.share);
            Intent sent = shadowOf(activity).getNextStartedActivity();
            // The send intent may arrive wrapped in a chooser, so it is unwrapped first.
            if (Intent.ACTION_CHOOSER.equals(sent.getAction())) {
                sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals("Listening to " + rowTitle(activity, 1), sent.getStringExtra(Intent.EXTRA_TEXT));
            close(controller);
        }
    }

    @Test
    public void repeatModesDecideWhatFollowsATracksEnd() {
        for (Object[] screen : SCREENS) {
            ActivityController<? extends AppCompatActivity> controller = open(screen);
            AppCompatActivity activity = controller.get();
            // Repeat one (menu) plays the track again; the repeat button steps on to repeat all.
            shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
            tapRow(activity, 1);
            // LENGTH + 1500 lets the track end and the following one prepare and start.
            run(LENGTH + 1500);
            assertPlaying(activity, rowTitle(activity, 1));
            assertEquals(1, activatedRow(activity));
            click(activity, R.id.indicator_repeat);
            assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
            tapRow(activity, 2);
            run(LENGTH + 1500);
            // Under repeat all, the end of row 2, the last of the three rows, wraps around to row
            // 0.
            assertPlaying(activity, rowTitle(activity, 0));
            assertEquals(0, activatedRow(activity));

            // The repeat button steps from ALL to OFF: the last track's end then stops.
            click(activity, R.id.indicator_repeat);
            assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
            tapRow(activity, 2);
            run(LENGTH + 1500);
            AudioService service = Host.service(AudioService.class);
            // With repeat off, the end of the last row must stop the service and reset the time to
            // "0:00".
            assertTrue(service.isStopped());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
            assertEquals("0:00", text(activity, R.id.time_current));
            close(controller);
        }
    }

    @Test
    public void withTheServiceOnAnotherListNextOnlyMovesTheHighlightedRow() {
        // i picks the screen under test and 1 - i picks the other, so each screen is checked
        // against the other's list.
        for (int i = 0; i < SCREENS.length; i++) {
            Host.bindServices();
            ActivityController<? extends AppCompatActivity> other = launch(SCREENS[1 - i]);
            tapRow(other.get(), 0);
            run(1200);
            String playing = rowTitle(other.get(), 0);
            // The other screen is left stopped but alive, and the service keeps playing its list.
            other.pause().stop();

            ActivityController<? extends AppCompatActivity> controller = launch(SCREENS[i]);
            AppCompatActivity activity = controller.get();
            int before = activatedRow(activity);
            click(activity, R.id.next);
            run(500);
            // next only moves the highlight, wrapping after 3 rows. The service keeps the other
            // list's track, and this screen shows no track with play visible.
            assertEquals((before + 1) % 3, activatedRow(activity));
            AudioService service = Host.service(AudioService.class);
            assertTrue(service.isPlaying());
            assertEquals(playing, service.getCurrentItem().title);
            assertEquals(activity.getString(R.string.no_track), text(activity, R.id.track_title));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

            // Back on the first screen, it shows its track still playing.
            controller.pause().stop();
            // Bringing the first screen back must show its own track as playing without a restart.
            other.restart().start().resume();
            run(300);
            assertPlaying(other.get(), playing);
            close(other);
            controller.destroy();
        }
    }

    @Test
    public void aTrackThatFailsShowsTheErrorThenTheNextPlaysUntilAllHaveFailed() throws Exception {
        for (Object[] screen : SCREENS) {
            ActivityController<? extends AppCompatActivity> controller = open(screen);
            AppCompatActivity activity = controller.get();
            // Row 1's asset source throws when opened, so its playback fails with an error title.
            ShadowMediaPlayer.addException(assetSource(activity, (String) screen[1], 1),
                    new IOException("unreadable data"));
            tapRow(activity, 1);
            run(500);
            String title = text(activity, R.id.track_title);
            assertTrue(title, title.startsWith("Unable to play") && title.contains(rowTitle(activity, 1)));
            // Once the error is shown, playback must have moved on to row 2 within 2.5 s.
            run(2500);
            assertPlaying(activity, rowTitle(activity, 2));

            // With every source failing each track is tried once, then the service stops.
            ShadowMediaPlayer.setMediaInfoProvider(source -> null);
            AtomicInteger players = new AtomicInteger();
            ShadowMediaPlayer.setCreateListener((player, shadow) -> players.incrementAndGet());
            tapRow(activity, 0);
            run(15_000);
            assertEquals(3, players.get());
            assertTrue(Host.service(AudioService.class).isStopped());
            assertTrue(text(activity, R.id.track_title).startsWith("Unable to play"));
            // Restores the listener and the provider so the next screen's pass starts with working
            // sources.
            ShadowMediaPlayer.setCreateListener(null);
            ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(LENGTH, 200));
            close(controller);
        }
    }

    @Test
    @Config(qualifiers = "h320dp")
    public void recreationKeepsTheListPositionTheTrackAndItsTitle() {
        for (Object[] screen : SCREENS) {
            ActivityController<? extends AppCompatActivity> controller = open(screen);
            tapRow(controller.get(), 1);
            run(1200);
            LinearLayoutManager layout = (LinearLayoutManager)
                    ((RecyclerView) controller.get().findViewById(R.id.recycler)).getLayoutManager();
            // The short screen shows under two rows: the list is scrolled to its end.
            recycler(controller.get()).scrollToPosition(2);
            run(100);
            // The first fully visible row is captured here so it can be compared after recreation.
            int position = layout.findFirstCompletelyVisibleItemPosition();
            assertEquals(2, position);
            String title = rowTitle(controller.get(), 1);

            // recreate destroys and rebuilds the activity. The scroll position, the highlight and
            // the playing title must all come back as they were.
            controller.recreate();
            Host.settle(1500);
            AppCompatActivity activity = controller.get();
            layout = (LinearLayoutManager) ((RecyclerView) activity.findViewById(R.id.recycler)).getLayoutManager();
            assertEquals(position, layout.findFirstCompletelyVisibleItemPosition());
            assertEquals(1, activatedRow(activity));
            assertPlaying(activity, title);

            // Paused, it comes back paused: play shown, the same title, the time blinking.
            click(activity, R.id.pause);
            run(300);
            controller.recreate();
            Host.settle(1500);
            activity = controller.get();
            assertEquals(title, text(activity, R.id.track_title));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
            View time = activity.findViewById(R.id.time_current);
            int visible = time.getVisibility();
            run(500);
            // The visibility differing 500 ms later shows that the blink resumed after recreation.
            assertTrue(visible != time.getVisibility());
            close(controller);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aScreenStartedOnATrackDoesNotPlayItAgainWhenRecreated() {
        for (Object[] screen : SCREENS) {
            Host.bindServices();
            Class<? extends AppCompatActivity> type = (Class<? extends AppCompatActivity>) screen[0];
            // The AutoPlayTrack extra starts row 1 when the screen opens. After stop and recreate,
            // the same intent must not start it again.
            Intent intent = new Intent(Intent.ACTION_MAIN).setClassName(Host.PKG, type.getName())
                    .putExtra("AutoPlayTrack", 1);
            ActivityController<? extends AppCompatActivity> controller = Robolectric.buildActivity(type, intent).setup();
            Host.settle(1500);
            run(1000);
            assertPlaying(controller.get(), rowTitle(controller.get(), 1));
            shadowOf(controller.get()).clickMenuItem(R.id.stop);
            run(300);

            controller.recreate();
            Host.settle(1500);
            assertTrue(Host.service(AudioService.class).isStopped());
            assertEquals(View.VISIBLE, controller.get().findViewById(R.id.play).getVisibility());
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void shuffleGoToCurrentTrackStopAndPlayAgain() {
        for (Object[] screen : SCREENS) {
            ActivityController<? extends AppCompatActivity> controller = open(screen);
            AppCompatActivity activity = controller.get();
            tapRow(activity, 0);
            run(1200);
            click(activity, R.id.indicator_shuffle);
            assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
            AudioService service = Host.service(AudioService.class);
            // The shuffle button sets SHUFFLE, and the menu's off item sets SEQUENTIAL again.
            assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getShuffleMode());
            shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
            assertEquals(Playlist.PlaylistMode.SEQUENTIAL, service.getShuffleMode());

            shadowOf(activity).clickMenuItem(R.id.goto_current_track);
            // In this state the goto item must answer with the no-current-track toast.
            assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

            shadowOf(activity).clickMenuItem(R.id.stop);
            run(300);
            assertTrue(service.isStopped());
            // Stop drops the track as well as halting it: hasTrack is false and the bar is back at
            // 0.
            assertFalse(service.hasTrack());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
            assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
            // Play after stop starts the list's current track again.
            click(activity, R.id.play);
            run(1000);
            assertPlaying(activity, rowTitle(activity, 0));
            close(controller);
        }
    }

    /**
     * Context item 11 on a remote row of the second screen's saved list, while the service plays the
     * first screen's list: the finished download's PLAY intent has the manager load the saved list,
     * then that track plays from the cache. A remote row tapped plays by streaming; a refresh (the
     * manager's EXPAND) makes the service drop its copy of the list.
     */
    @Test
    public void aFinishedDownloadLoadsItsSavedListIntoTheServiceAndARefreshDropsIt() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        // Every path answers with 4096 zero bytes as audio/mpeg, which is enough for the cache to
        // record a finished download.
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 4096);
            exchange.getResponseBody().write(new byte[4096]);
            // Closing the exchange ends the response. With no executor set, requests run on the
            // server's own thread.
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        String[] urls = {base + "one.mp3", base + "two.mp3"};
        try {
            ActivityController<? extends AppCompatActivity> first = open(SCREENS[0]);
            tapRow(first.get(), 0);
            run(1200);
            first.pause().stop();

            // The second screen's list as found online (two remote tracks) is saved on leaving it.
            ActivityController<? extends AppCompatActivity> second = launch(SCREENS[1]);
            Field field = Audio476459.class.getDeclaredField("playlist");
            field.setAccessible(true);
            Playlist own = (Playlist) field.get(second.get());
            Playlist.PlaylistExpander online = new Playlist.PlaylistExpander(own.id, own.name);
            online.path = own.folder;
            // The empty array gives the two remote tracks null subtitles.
            field.set(second.get(), online.setTracks(urls, new String[] {"Remote one", "Remote two"},
                    new String[2], new String[] {"audio", "audio"}).build());
            second.pause().stop();
            Host.settle(500);
            // Stopping saves the replaced list, and restarting reconnects the screen. The service
            // must still hold the first screen's list afterwards.
            second.restart().start().resume();
            Host.settle(1000);
            AudioService service = Host.service(AudioService.class);
            assertEquals(Audio476442.class.getName(), service.getPlaylist().id);

            RoboMenuItem item = new RoboMenuItem(0);
            // Group id 11 is the download-and-play action, applied from the second screen.
            item.setGroupId(11);
            assertTrue(second.get().onContextItemSelected(item));
            // Polls up to 15 s until the service plays the first URL. settle's real sleeps give
            // the download thread time to run.
            for (long end = System.currentTimeMillis() + 15000; !(service.isPlaying()
                    && urls[0].equals(service.getCurrentItem().uri)); ) {
                assertTrue("the downloaded track plays", System.currentTimeMillis() < end);
                Host.settle(100);
            }
            // The service now holds the second screen's list by id and plays from the cache, not a
            // stream.
            assertEquals(own.id, service.getPlaylist().id);
            assertFalse(service.isStreaming());
            assertTrue(Host.service(AudioCacheService.class).isCached(urls[0]));

            tapRow(second.get(), 1);
            run(1200);
            // Row 1 was never downloaded, so it must play by streaming.
            assertPlaying(second.get(), "Remote two");
            assertTrue(service.isStreaming());

            // Refresh, then leave before the expanded list comes back: the service holds none of it.
            shadowOf(second.get()).clickMenuItem(R.id.refresh);
            second.pause().stop();
            Host.settle(1500);
            assertNull(service.getPlaylist());
            // close needs a resumed screen to click stop on, so the screen is brought back first.
            // The first screen, only stopped so far, is destroyed after it.
            close(second.restart().start().resume());
            first.destroy();
        } finally {
            // Stopping the server in finally keeps its thread from outliving a failed assertion.
            server.stop(0);
        }
    }

    private static ActivityController<? extends AppCompatActivity> open(Object[] screen) {
        Host.bindServices();
        return launch(screen);
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<? extends AppCompatActivity> launch(Object[] screen) {
        ActivityController<? extends AppCompatActivity> controller =
                Host.launch((Class<? extends AppCompatActivity>) screen[0]);
        // 1500 ms of settle lets the service bind and the list load before rows are tapped.
        Host.settle(1500);
        return controller;
    }

    /** Stops playback and closes the screen, so the next screen starts from a quiet service. */
    private static void close(ActivityController<? extends AppCompatActivity> controller) {
        shadowOf(controller.get()).clickMenuItem(R.id.stop);
        run(100);
        controller.pause().stop().destroy();
    }

    /** Lets the app run for millis of its own time: started services, the players, the screens. */
    private static void run(long millis) {
        // Unlike Host.settle, this steps only looper time, 100 ms per round with no real sleep, so
        // playback follows the simulated clock exactly. A call runs ceil(millis / 100) rounds, so
        // 1200 gives 12, followed by a final delivery and idle.
        for (long t = 0; t < millis; t += 100) {
            Host.deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        Host.deliverStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void drag(SeekBar seekBar, float fraction) {
        // x sits at the fraction of the track inside the padding. For example, 0.5 on a 200-wide
        // bar with 10 padding on each side gives 10 + 0.5 × 180 = 100.
        float x = seekBar.getPaddingLeft()
                + fraction * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight());
        float y = seekBar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // Down, move and up are sent at one point with the same timestamps, and each event is
            // recycled after dispatch.
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            seekBar.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    private static DataSource assetSource(AppCompatActivity activity, String folder, int row) throws IOException {
        // Builds the same "asset@offset" string that setUp's transform produces, so addException
        // matches exactly the source the player will open for this row.
        AudioItem item = ((PlaylistAdapter) recycler(activity).getAdapter()).getItem(row);
        try (AssetFileDescriptor afd = activity.getAssets().openFd(folder + "/" + item.uri)) {
            return DataSource.toDataSource("asset@" + afd.getStartOffset());
        }
    }

    private static void assertPlaying(AppCompatActivity activity, String title) {
        assertEquals(title, text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }

    private static RecyclerView recycler(AppCompatActivity activity) {
        return activity.findViewById(R.id.recycler);
    }

    private static View row(AppCompatActivity activity, int position) {
        // Only rows that are laid out have a holder, so a row off screen fails the assertion.
        RecyclerView.ViewHolder holder = recycler(activity).findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    private static void tapRow(AppCompatActivity activity, int position) {
        assertTrue(row(activity, position).performClick());
    }

    private static String rowTitle(AppCompatActivity activity, int position) {
        return String.valueOf(((TextView) row(activity, position).findViewById(R.id.row_title)).getText());
    }

    /** The highlighted row among those laid out, -1 for none. */
    private static int activatedRow(AppCompatActivity activity) {
        RecyclerView recycler = recycler(activity);
        // Only laid-out children are checked, so a highlighted row scrolled out of view gives -1.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            if (recycler.getChildAt(i).isActivated()) {
                return recycler.getChildAdapterPosition(recycler.getChildAt(i));
            }
        }
        return -1;
    }

    private static void click(AppCompatActivity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
    }

    private static String text(AppCompatActivity activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }
}
