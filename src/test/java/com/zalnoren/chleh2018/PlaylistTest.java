/*
 * Tests Audio494269_PlaylistManager, the Playlist model, and how the screen uses them. The
 * receiver in setUp records each manager broadcast by its name after "broadcast.", adding
 * ":STATUS" when a status extra is present. start and send clear events first, so each list covers
 * a single step. Manager intents are delivered through Host.run. The resource arrays expand to
 * four tracks, the last a stream on the local radio that Host.radio starts. The cursor tests call
 * Playlist.next and previous directly.
 */
package com.zalnoren.chleh2018;

import static com.zalnoren.chleh2018.Playlist.ChangeReason.MANUAL;
import static com.zalnoren.chleh2018.Playlist.ChangeReason.TRACK_COMPLETED;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Name of the file the screen saves its playlist to; the first test checks that it exists
     * after the first start.
     */
    static final String FILE = "Audio494269_playlist.json";
    private static final String PREFIX = "com.zalnoren.chleh2018.Audio494269.PlaylistManager.";
    private static final String EXTRA = "com.zalnoren.chleh2018.PlaylistManager.extra.";
    private final List<String> events = new ArrayList<>();
    private Host host;
    private ActivityController<Audio494269> screen;

    @Before
    public void setUp() {
        // Starts the local radio once for the whole run, so expanding the stream track has
        // something to fetch.
        Host.radio();
        host = new Host();
        // The manager's current playlist is static, so it is cleared here to keep an earlier
        // test's playlist out of view.
        Audio494269_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(PREFIX + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Adding 10 skips "broadcast.". For example, the ERROR action with status
                // ERROR_LOADING is recorded as "ERROR:ERROR_LOADING".
                events.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception {
        // The screen is destroyed and its work finished before the next test builds a new Host.
        stop();
    }

    private Playlist start() throws Exception {
        events.clear();
        // setup runs create, start and resume; host.run then delivers the manager intents the
        // screen started.
        screen = Robolectric.buildActivity(Audio494269.class).setup();
        host.run();
        return shown();
    }

    private void stop() throws Exception {
        if (screen != null)
            screen.pause().stop().destroy();
        screen = null;
        host.run();
    }

    private Playlist shown() {
        return ((PlaylistAdapter) ((RecyclerView) screen.get().findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    /**
     * Each uri also serves as its title and description, every track is of type asset, and the
     * playlist's id is "list".
     */
    static Playlist model(String... uris) {
        String[] types = new String[uris.length];
        Arrays.fill(types, "asset");
        return new Playlist.PlaylistExpander("list", "List").setTracks(uris, uris, uris, types).build();
    }

    /**
     * Writes through PlaylistFileLoader into the app's private files, so load intents can read the
     * file by name.
     */
    static void write(Playlist playlist, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(RuntimeEnvironment.getApplication().openFileOutput(filename, 0))) {
            new Playlist.PlaylistFileLoader(playlist).write(out);
        }
    }

    private void send(Intent... intents) throws Exception {
        events.clear();
        for (Intent intent : intents)
            host.app.startService(intent);
        host.run();
    }

    private Intent intent(String action, String filename) {
        return new Intent(PREFIX + "action." + action, null, host.app, Audio494269_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent load(String filename, long maxAge) {
        return intent("LOAD", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * Names the four track resource arrays and asks for a save afterwards, so one EXPAND yields
     * EXPANDED followed by SAVED.
     */
    private Intent expand(String filename) {
        return intent("EXPAND", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio494269_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio494269_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio494269_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio494269_track_types);
    }

    /**
     * Index 3 must have resolved to the radio's stream URL, with type STREAM and the title "Local
     * Radio".
     */
    private static void assertExpanded(Playlist playlist) {
        assertEquals(4, playlist.size());
        assertEquals("track1.wav", playlist.getItemUri(0));
        AudioItem radio = playlist.getItem(3);
        assertEquals("http://127.0.0.1:8765/stream", radio.uri);
        assertEquals(AudioItem.Type.STREAM, radio.type);
        assertEquals("Local Radio", radio.title);
    }

    @Test
    public void firstStartExpandsAndSavesLaterStartsLoadTheFile() throws Exception {
        Playlist first = start();
        // With no file on the first start, the load reports NOT_FOUND, and the screen expands the
        // resources and saves them.
        assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertExpanded(first);
        assertEquals(4, ((RecyclerView) screen.get().findViewById(R.id.recycler)).getChildCount());
        File file = host.app.getFileStreamPath(FILE);
        assertTrue(file.exists());

        stop();
        Playlist second = start();
        // The second start loads the file and saves again, keeping the items and the timestamp of
        // the first list.
        assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), events);
        assertEquals(PlaylistStatus.SAVED, Audio494269_PlaylistManager.readStatus(host.app));
        assertNotSame(first, second);
        assertEquals(first.items, second.items);
        assertEquals(first.timestamp, second.timestamp);

        stop();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // The timestamp is a field of the saved JSON. Moving it two days back exceeds the age the
        // screen accepts, as the STALE status below shows.
        json.put("timestamp", System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS);
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
        assertExpanded(start());
        assertEquals(asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
    }

    @Test
    public void refreshShowsTheSpinnerAndExpandsAgain() throws Exception {
        Playlist before = start();
        Menu menu = ((Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        // The spinner action view appears at once when refresh is chosen and is removed only after
        // the expansion finishes. That is why it is checked both before and after host.run.
        assertNull(refresh.getActionView());
        events.clear();
        menu.performIdentifierAction(R.id.refresh, 0);
        assertNotNull(refresh.getActionView());
        host.run();
        assertNull(refresh.getActionView());
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertNotSame(before, shown());
        assertExpanded(shown());
    }

    @Test
    public void managerSavesLoadsAndExpands() throws Exception {
        Playlist saved = model("a.wav", "b.wav");
        Audio494269_PlaylistManager.setCurrentPlaylist(saved);
        // Intents queued before one run are handled in order: save, load, then a load of a missing
        // file.
        send(intent("SAVE", "list.json"), load("list.json", 0), load("none.json", 0));
        assertEquals(asList("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED:NOT_FOUND"), events);
        Playlist loaded = Audio494269_PlaylistManager.getCurrentPlaylist();
        assertNotSame(saved, loaded);
        assertEquals(saved.items, loaded.items);
        assertEquals("list", loaded.id);

        // The load with a one-day limit reads the file the expand has just saved, and the stored
        // status becomes FRESH.
        send(expand("expanded.json"), load("expanded.json", DateUtils.DAY_IN_MILLIS));
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), events);
        assertEquals(PlaylistStatus.FRESH, Audio494269_PlaylistManager.readStatus(host.app));
        assertEquals("list", Audio494269_PlaylistManager.getCurrentPlaylist().id);
        assertExpanded(Audio494269_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void managerErrorAndCancelPaths() throws Exception {
        Files.write(host.app.getFileStreamPath("bad.json").toPath(), "not json".getBytes("UTF-8"));
        // Each intent yields one event in order. The empty name gives ERROR, the file that is not
        // JSON gives NOT_LOADED, and saving while the current playlist is still the null from
        // setUp gives ERROR_SAVING. The expand gives ERROR_EXPANDING.
        send(intent("LOAD", ""), load("bad.json", 0), intent("SAVE", "x.json"), expand("x.json"));
        assertEquals(asList("ERROR:ERROR_LOADING", "PLAYLIST_NOT_LOADED:ERROR_LOADING", "ERROR:ERROR_SAVING",
                "ERROR:ERROR_EXPANDING"), events);

        Playlist current = model("a.wav");
        Audio494269_PlaylistManager.setCurrentPlaylist(current);
        // CANCEL is queued first, so the load and expand after it report cancelled. The status
        // persists as CANCELLED_EXPANDING, the current playlist is left alone, and x.json is never
        // written.
        send(intent("CANCEL", null), load("bad.json", 0), expand("x.json"));
        assertEquals(asList("ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING"), events);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio494269_PlaylistManager.readStatus(host.app));
        assertSame(current, Audio494269_PlaylistManager.getCurrentPlaylist());
        assertFalse(host.app.getFileStreamPath("x.json").exists());
    }

    @Test
    public void loadChecksTheAge() throws Exception {
        Playlist playlist = model("a.wav");
        playlist.timestamp = System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS;
        write(playlist, "old.json");
        playlist.timestamp = System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS;
        write(playlist, "future.json");
        // Without MAX_AGE the two-day-old file counts as stale. A timestamp an hour ahead is also
        // stale under a one-day limit. A three-day limit accepts old.json, and a limit of 0
        // accepts any timestamp.
        send(intent("LOAD", "old.json"), load("future.json", DateUtils.DAY_IN_MILLIS),
                load("old.json", 3 * DateUtils.DAY_IN_MILLIS), load("future.json", 0));
        assertEquals(asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_LOADED", "PLAYLIST_LOADED"), events);
    }

    @Test
    public void cursorFollowsShuffleAndRepeat() {
        Playlist p = model("a", "b", "c");
        assertEquals(0, p.getCurrentIndex());
        // With the default repeat mode the cursor moves 0 to 1 to 2. At the end, next returns
        // false and stays on 2 for both reasons.
        moved(p.next(MANUAL), true, p, 1);
        moved(p.next(TRACK_COMPLETED), true, p, 2);
        moved(p.next(MANUAL), false, p, 2);
        moved(p.next(TRACK_COMPLETED), false, p, 2);
        // ONE_TRACK replays index 2 on completion but still refuses a manual next at the end.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        moved(p.next(TRACK_COMPLETED), true, p, 2);
        moved(p.next(MANUAL), false, p, 2);
        moved(p.previous(), true, p, 1);
        // With ALL_TRACKS, previous wraps from 0 to 2, and completion wraps from 2 to 0.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        moved(p.previous(), true, p, 0);
        moved(p.previous(), true, p, 2);
        moved(p.next(TRACK_COMPLETED), true, p, 0);

        p.mode = Playlist.Mode.SHUFFLE;
        // The order is 2, 0, 1. From index 0, at position 1, next goes to 1 and completion wraps
        // to 2. With repeat off, next from 1, the last position, fails. Previous then goes 1 to 0
        // to 2 and stops there.
        p.shuffleOrder = asList(2, 0, 1);
        moved(p.next(MANUAL), true, p, 1);
        moved(p.next(TRACK_COMPLETED), true, p, 2);
        moved(p.previous(), true, p, 1);
        p.repeatMode = Playlist.RepeatMode.OFF;
        moved(p.next(MANUAL), false, p, 1);
        moved(p.previous(), true, p, 0);
        moved(p.previous(), true, p, 2);
        moved(p.previous(), false, p, 2);

        // Whatever order shuffle picks, it must be a permutation of 0, 1 and 2.
        p.shuffle();
        List<Integer> order = new ArrayList<>(p.shuffleOrder);
        Collections.sort(order);
        assertEquals(asList(0, 1, 2), order);
    }

    private static void moved(boolean moved, boolean expected, Playlist p, int index) {
        assertEquals(expected, moved);
        assertEquals(index, p.getCurrentIndex());
    }

    @Test
    public void expansionKeepsALinkThatCannotBeFetched() throws Exception {
        int closedPort;
        // Closing the socket leaves a port that nothing listens on, so fetching the first link
        // fails. The expander still keeps all three original URIs.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String[] files = {"http://127.0.0.1:" + closedPort + "/radio.pls", "http://127.0.0.1:8765/missing.m3u", "a.wav"};
        String[] texts = {"Gone", "Missing", "A"};
        Playlist playlist = new Playlist.PlaylistExpander("list", "List")
                .addTracks(files, texts, texts, new String[] {"stream", "stream", "asset"}).build();
        assertEquals(3, playlist.size());
        for (int i = 0; i < 3; i++)
            assertEquals(files[i], playlist.getItemUri(i));
    }
}
