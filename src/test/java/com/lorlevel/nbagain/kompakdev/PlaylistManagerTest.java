/*
 * Drives the playlist screens under Robolectric and checks what the playlist manager broadcasts,
 * shows and saves. A receiver registered in setUp records each manager broadcast as "ACTION
 * STATUS". Each test starts a screen through start(), which keeps the controller for tearDown and
 * sets the screen field that rows(), refreshItem() and the status queries read. waitFor() then
 * lets the app run until a named event has been recorded. Tests may also edit the manager's
 * preferences or its saved JSON between runs. The last two tests call the expander and loader
 * directly, using a local HTTP server for the remote lists.
 */
package com.lorlevel.nbagain.kompakdev;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The expandable screen (Audio476459, whose arrays hold the bundled more_voices.m3u) goes
 * through its playlist manager: LOAD, EXPAND and SAVE, the status kept in the manager's preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Ends in a dot: broadcast actions are PREFIX + "broadcast." + name, and the preferences name
     * is PREFIX without that dot.
     */
    private static final String PREFIX = Host.PKG + ".Audio476459.PlaylistManager.";
    /**
     * Name of the saved playlist in the app's files directory, which savedFile() checks.
     */
    private static final String FILE = "Audio476459_playlist.json";
    /**
     * Titles expected after any expansion or load: welcome.mp3 followed by the two tracks of
     * more_voices.m3u.
     */
    private static final List<String> EXPANDED_ROWS = asList("Welcome", "Counting", "Goodbye");

    /** The manager's broadcasts in order, "ACTION STATUS"; a receiver registered before the screen's. */
    private final List<String> events = new ArrayList<>();
    /** Whether the spinner was running when each PLAYLIST_EXPANDED arrived. */
    private final List<Boolean> spinnerAtExpanded = new ArrayList<>();
    /**
     * Every controller built by start(), so tearDown can destroy the screens a test left alive.
     */
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    /**
     * The most recently started activity; the helpers read views and status from it.
     */
    private Activity screen;
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Removes the shared prefix, so a broadcast ending in ".broadcast.PLAYLIST_SAVED" is
            // recorded as "PLAYLIST_SAVED"; the filter admits only prefixed actions.
            String action = intent.getAction().substring((PREFIX + "broadcast.").length());
            // The status extra uses a key without the screen's name in it.
            String status = intent.getStringExtra(Host.PKG + ".PlaylistManager.extra.STATUS");
            events.add(status == null ? action : action + " " + status);
            // The refresh item has an action view only while the spinner runs; this receiver runs
            // before the screen's own, so it sees the state before the screen reacts.
            if (action.equals("PLAYLIST_EXPANDED")) spinnerAtExpanded.add(refreshItem().getActionView() != null);
        }
    };

    @Before
    public void setUp() {
        Host.bindServices();
        IntentFilter filter = new IntentFilter();
        for (String b : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR")) {
            filter.addAction(PREFIX + "broadcast." + b);
        }
        // IntentFilter matching ignores this for intents that carry no category, and it lets
        // intents carrying CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before any screen exists, so it comes ahead of the screen's own receiver for
        // the same broadcast.
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Unregistered so the next test's recorder is the only one collecting.
        LocalBroadcastManager.getInstance(Host.app()).unregisterReceiver(recorder);
        for (ActivityController<? extends Activity> c : started) {
            // Skips controllers that a test already destroyed.
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
    }

    @Test
    public void firstStartExpandsTheBundledM3uAndSavesIt() throws Exception {
        start(Audio476459.class);
        waitFor("PLAYLIST_SAVED");
        // With no saved file the load reports NOT_FOUND, and the manager then expands and saves.
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals(EXPANDED_ROWS, rows());
        assertEquals(asList(true), spinnerAtExpanded);
        // Saving stops the spinner that was running at PLAYLIST_EXPANDED.
        assertNull(refreshItem().getActionView());
        assertEquals(PlaylistStatus.SAVED, Audio476459_PlaylistManager.getStatus(screen));
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(savedFile().toPath()), StandardCharsets.UTF_8));
        assertEquals(3, saved.getJSONArray("items").length());
        // Items are saved in row order, so index 1 is the second row, Counting.
        assertEquals("counting.mp3", saved.getJSONArray("items").getJSONObject(1).getString("uri"));
    }

    @Test
    public void fixedScreenHasNoRefreshAndNeverReachesTheManager() {
        start(Audio476442.class);
        Host.settle(500);
        assertNull(refreshItem());
        assertTrue(events.isEmpty());
        // The fixed screen never writes a playlist file of its own.
        assertFalse(new File(Host.app().getFilesDir(), "Audio476442_playlist.json").exists());
    }

    @Test
    public void startWithinADayLoadsTheSavedFileWithTheStoredModes() {
        ActivityController<? extends Activity> first = start(Audio476459.class);
        waitFor("PLAYLIST_SAVED");
        // Changes the modes through the menu so that the save on destroy stores them.
        toolbarMenuAction(R.id.shuffle_mode_on);
        toolbarMenuAction(R.id.repeat_mode_all);
        events.clear();
        first.pause().stop().destroy();
        // Destroying the screen saves once more; events were cleared so this wait matches only
        // that save.
        waitFor("PLAYLIST_SAVED");

        Host.bindServices();
        events.clear();
        start(Audio476459.class);
        waitFor("PLAYLIST_SAVED");
        // The file is under a day old, so it is loaded instead of expanded (the stale test uses 25
        // hours).
        assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), events);
        assertEquals(EXPANDED_ROWS, rows());
        Playlist played = Host.service(AudioService.class).getPlaylist();
        assertNotNull(played);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, played.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, played.repeatMode);
        // The service plays the list whose id is the screen's class name.
        assertEquals(Audio476459.class.getName(), played.id);
    }

    @Test
    public void refreshExpandsAnew() {
        start(Audio476459.class);
        waitFor("PLAYLIST_SAVED");
        Playlist before = Audio476459_PlaylistManager.getCurrentPlaylist();
        events.clear();
        toolbarMenuAction(R.id.refresh);
        // The spinner starts at once when refresh is picked, before the manager reports anything.
        assertNotNull(refreshItem().getActionView());
        waitFor("PLAYLIST_SAVED");
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertNull(refreshItem().getActionView());
        // A refresh builds a new Playlist object even though the titles come out the same.
        assertNotSame(before, Audio476459_PlaylistManager.getCurrentPlaylist());
        assertEquals(EXPANDED_ROWS, rows());
    }

    @Test
    public void theServiceKeepsTheExpandedPlaylistWhenAPlayerBroadcastIsStillQueued() throws Exception {
        start(Audio476459.class);
        waitFor("PLAYLIST_SAVED");
        toolbarMenuAction(R.id.refresh);
        // The playlist set by the refresh, kept to tell when the manual run below has replaced it.
        Playlist handed = Audio476459_PlaylistManager.getCurrentPlaylist();
        // Robolectric records the service start from the refresh without running it, so the test
        // replays that intent itself.
        Intent expand = shadowOf(Host.app()).getNextStartedService();
        ServiceController<Audio476459_PlaylistManager> manager = Robolectric.buildService(Audio476459_PlaylistManager.class).create();
        // The player's broadcast waits on the main thread, so PLAYLIST_EXPANDED joins it and is
        // delivered ahead of what the manager posts to the main thread before broadcasting.
        LocalBroadcastManager.getInstance(Host.app()).sendBroadcast(new Intent(Host.PKG + ".broadcast.STATE_CHANGED")
                .putExtra(Host.PKG + ".extra.STATE", AudioService.State.Stopped.name()));
        // Runs the expansion; the loop then waits up to 100 × 100 ms = 10 s for a new list and a
        // SAVED status.
        manager.get().onStartCommand(expand, 0, 1);
        // The status was SAVED before too; the manager's new list shows that this expansion ran.
        for (int i = 0; i < 100 && (Audio476459_PlaylistManager.getCurrentPlaylist() == handed
                || Audio476459_PlaylistManager.getStatus(screen) != PlaylistStatus.SAVED); i++) {
            Thread.sleep(100);
        }
        // Clears the record before letting the main thread run, so the broadcasts it then delivers
        // are the ones this run queued.
        events.clear();
        Host.settle(300);
        manager.destroy();
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        // The queued Stopped state did not leave the service with an older playlist.
        assertSame(Audio476459_PlaylistManager.getCurrentPlaylist(), Host.service(AudioService.class).getPlaylist());
    }

    @Test
    public void comingBackReloadsAfterSavedAndExpandsAfterExpanded() {
        ActivityController<? extends Activity> c = start(Audio476459.class);
        waitFor("PLAYLIST_SAVED");
        for (PlaylistStatus left : asList(PlaylistStatus.SAVED, PlaylistStatus.EXPANDED)) {
            events.clear();
            // Stopping the screen makes the manager save.
            c.pause().stop();
            waitFor("PLAYLIST_SAVED");
            assertEquals(PlaylistStatus.SAVED, Audio476459_PlaylistManager.getStatus(screen));
            // The manager was stopped between expanding and saving.
            Host.app().getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE)
                    .edit().putString("STATUS", left.name()).commit();
            events.clear();
            c.restart().resume();
            waitFor("PLAYLIST_SAVED");
            // A SAVED status leads to a reload; an EXPANDED one means the result was never saved,
            // so it expands again.
            String expected = left == PlaylistStatus.SAVED ? "PLAYLIST_LOADED" : "PLAYLIST_EXPANDED";
            assertEquals(left.name(), asList(expected, "PLAYLIST_SAVED"), events);
            assertEquals(EXPANDED_ROWS, rows());
            assertSame(Audio476459_PlaylistManager.getCurrentPlaylist(), Host.service(AudioService.class).getPlaylist());
            assertNull(refreshItem().getActionView());
        }
    }

    @Test
    public void unreadablePlaylistFileEndsInErrorExpandingAndStopsTheSpinner() {
        start(Audio476459.class);
        waitFor("PLAYLIST_SAVED");
        events.clear();
        toolbarMenuAction(R.id.refresh);
        assertNotNull(refreshItem().getActionView());
        // The playlist handed to the manager names a folder that holds no more_voices.m3u.
        Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander(screen);
        missing.path = "Audio476459/missing";
        missing.playlistId = Audio476459.class.getName();
        Audio476459_PlaylistManager.setCurrentPlaylist(missing.build());
        waitFor("ERROR ERROR_EXPANDING");
        assertEquals(asList("ERROR ERROR_EXPANDING"), events);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio476459_PlaylistManager.getStatus(screen));
        assertNull(refreshItem().getActionView());
        // The failed expansion leaves the rows shown before it.
        assertEquals(EXPANDED_ROWS, rows());
    }

    @Test
    public void staleOrUnreadableSavedFileLeadsToAnExpansion() throws Exception {
        ActivityController<? extends Activity> c = start(Audio476459.class);
        waitFor("PLAYLIST_SAVED");
        for (String status : asList("STALE", "ERROR_LOADING")) {
            events.clear();
            // Destroying the screen writes a fresh file that the test then spoils.
            c.pause().stop().destroy();
            waitFor("PLAYLIST_SAVED");
            File file = savedFile();
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            if (status.equals("STALE")) {
                JSONObject json = new JSONObject(text);
                // 25 × 60 × 60 × 1000 = 90,000,000 ms, more than a day old, so the load reports
                // STALE.
                json.put("savedTime", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
                text = json.toString();
            } else {
                // Half the JSON no longer parses, so the load reports ERROR_LOADING.
                text = text.substring(0, text.length() / 2);
            }
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
            events.clear();
            spinnerAtExpanded.clear();
            c = start(Audio476459.class);
            waitFor("PLAYLIST_SAVED");
            assertEquals(asList("PLAYLIST_NOT_LOADED " + status, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
            assertEquals(asList(true), spinnerAtExpanded);
            assertEquals(EXPANDED_ROWS, rows());
            long savedTime = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getLong("savedTime");
            // The file was saved again within the last minute instead of being kept.
            assertTrue(System.currentTimeMillis() - savedTime < 60000);
        }
    }

    @Test
    public void expanderReplacesM3uAndPlsEntriesByTheirTracksInOrder() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The second entry's duration of -1 should make it LIVE, and the relative one.mp3 should
        // resolve against the list's URL.
        serve(server, "/list.m3u", "#EXTM3U\n#EXTINF:120,Song One\none.mp3\n\n#EXTINF:-1,Live Radio\n" + base + "live\n");
        // Entries are out of order and entry 3 has no title, so the expected rows are sorted by
        // number and title it "radio" from its URL.
        serve(server, "/list.pls", "[playlist]\nNumberOfEntries=3\nFile2=b.mp3\nTitle2=Bee\nFile1=" + base
                + "a.mp3\nTitle1=Ay\nLength1=30\nFile3=" + base + "radio\nLength3=-1\n");
        server.start();
        try {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Host.app());
            // Folder holding welcome.mp3 and the bundled more_voices.m3u.
            expander.path = "Audio476459/playlist_906817_653135_476459";
            // Parallel arrays of URIs, titles, descriptions and kinds; each playlist entry's
            // description is passed on to every track it expands to.
            Playlist p = expander.setTracks(
                    new String[]{"welcome.mp3", base + "list.m3u", "more_voices.m3u", base + "list.pls"},
                    new String[]{"Welcome", "Remote M3U", "More", "Remote PLS"},
                    new String[]{"w", "m3u", "more", "pls"},
                    new String[]{"audio", "playlist", "playlist", "playlist"}).build();
            List<String> got = new ArrayList<>();
            for (int i = 0; i < p.size(); i++) {
                AudioItem item = p.getItem(i);
                got.add(item.title + "|" + item.uri + "|" + item.kind + "|" + item.description);
            }
            assertEquals(asList("Welcome|welcome.mp3|AUDIO|w",
                    "Song One|" + base + "one.mp3|AUDIO|m3u",
                    "Live Radio|" + base + "live|LIVE|m3u",
                    "Counting|counting.mp3|AUDIO|more",
                    "Goodbye|goodbye.mp3|AUDIO|more",
                    "Ay|" + base + "a.mp3|AUDIO|pls",
                    "Bee|" + base + "b.mp3|AUDIO|pls",
                    "radio|" + base + "radio|LIVE|pls"), got);

            // A remote list that can't be had fails the whole expansion.
            Playlist.PlaylistExpander failing = new Playlist.PlaylistExpander(Host.app());
            // Null title and description arrays are accepted; gone.m3u has no context on the
            // server, so build() returns null.
            assertNull(failing.setTracks(new String[]{"welcome.mp3", base + "gone.m3u"}, null, null,
                    new String[]{"audio", "playlist"}).build());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void loaderKeepsEverythingItSaves() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Host.app());
        expander.path = "Audio476459/playlist_906817_653135_476459";
        expander.playlistId = "id";
        expander.name = "name";
        expander.shuffleMode = Playlist.PlaylistMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        expander.currentIndex = 1;
        expander.currentPosition = 1500;
        Playlist p = expander.setTracks(new String[]{"welcome.mp3", "http://127.0.0.1/live"}, new String[]{"W", "L"},
                new String[]{"w", "l"}, new String[]{"audio", "live"}).build();
        // Set after build(), so the artist can only come back through save and load.
        p.getItem(0).artist = "artist";
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(p);
        saver.save(Host.app(), "round.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(Host.app(), "round.json");
        Playlist q = loader.toPlaylist(Host.app());
        // save() sets savedTime and load() restores the same value.
        assertEquals(saver.savedTime, loader.savedTime);
        assertTrue(q.isSameTracks(p));
        assertEquals(asList("id", "name", p.folder, "SHUFFLE", "ONE_TRACK", "1", "1500", "artist", "L", "l", "LIVE"),
                asList(q.id, q.name, q.folder, q.shuffleMode.name(), q.repeatMode.name(), "" + q.currentIndex,
                        "" + q.currentPosition, q.getItem(0).artist, q.getItem(1).title, q.getItem(1).description,
                        q.getItem(1).kind.name()));
    }

    /**
     * Every request to the path gets status 200 and the fixed body, with its exact length sent up
     * front.
     */
    private static void serve(HttpServer server, String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    /**
     * setup() runs the activity through to resume, as a launcher start would.
     */
    private <T extends Activity> ActivityController<T> start(Class<T> type) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(Host.PKG, type.getName());
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        screen = c.get();
        return c;
    }

    /** Lets the app run until the manager has sent the given broadcast. */
    private void waitFor(String event) {
        // Up to 100 rounds of 100 ms, about 10 s; the extra round afterwards lets the screen's
        // later receivers handle the same broadcast.
        for (int i = 0; i < 100 && !events.contains(event); i++) Host.settle(100);
        assertTrue(event + " not in " + events, events.contains(event));
        Host.settle(100);
    }

    private File savedFile() {
        File file = new File(Host.app().getFilesDir(), FILE);
        // Fails the test at once when the manager has written no file.
        assertTrue(file.exists());
        return file;
    }

    private List<String> rows() {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        List<String> titles = new ArrayList<>();
        // With no adapter yet, the list comes back empty instead of failing.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) titles.add(adapter.getItem(i).title);
        return titles;
    }

    private Toolbar toolbar() {
        // The screen's toolbar is the view with appcompat's action_bar id.
        return screen.findViewById(android.support.v7.appcompat.R.id.action_bar);
    }

    private MenuItem refreshItem() {
        return toolbar().getMenu().findItem(R.id.refresh);
    }

    /** Picks a menu item as the user does. */
    private void toolbarMenuAction(int id) {
        // Flags 0 run the item's normal selection handling, as a tap would.
        toolbar().getMenu().performIdentifierAction(id, 0);
    }
}
