/*
 * Exercises Playlist saving and reloading through its JSON loader, its next and previous stepping
 * rules, and the two per-screen playlist managers. The managers are IntentServices that answer
 * LOAD and EXPAND intents with local broadcasts and a LoadStatus. The tests build playlists with
 * the playlist helper, run a manager once per intent through run, and collect every broadcast in a
 * receiver registered on a LocalBroadcastManager that setUp resets before each test. checkManager
 * is shared by both manager tests, and its steps must stay in order: each one depends on the file
 * and the in-memory playlist that the step before it left behind.
 */
package com.mivorio.dev665279.app933710;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Prefix shared by every manager extra. Actions and broadcasts instead use a prefix that names
     * the radio, built in checkManager.
     */
    private static final String EXTRA = "com.mivorio.dev665279.app933710.PlaylistManager.extra.";
    /**
     * One day in milliseconds, sent as the LOAD max age. The stale case later ages the file by
     * twice this, so it falls outside the limit.
     */
    private static final long DAY = 86400000L;

    /**
     * Application context whose files directory holds every saved playlist, and on which the
     * broadcast receivers are registered.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // A fresh LocalBroadcastManager, so receivers left by earlier test classes see nothing here.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * Passes the URIs as both the files and the titles, with an empty description array and the
     * "remote" type for every track. The reload test shows that the empty description array leaves
     * each description null.
     */
    static Playlist playlist(String id, String... uris) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "Title");
        String[] types = new String[uris.length];
        java.util.Arrays.fill(types, "remote");
        return builder.addTracks(uris, uris, new String[0], types).build();
    }

    @Test
    public void savedPlaylistLoadsBackWithItsFileTime() throws Exception {
        // Sets a folder, an artist on the second item and shuffle order, so that the reload shows
        // these non-default fields survive the JSON round trip.
        Playlist saved = playlist("screen.A", "http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3");
        saved.folder = "music";
        saved.getItem(1).artist = "Artist";
        saved.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        new Playlist.PlaylistLoader(saved).save(app, "p.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "p.json");
        assertFalse(loader.hasError());
        // lastModified is taken from the saved file itself, not from the clock at load time.
        assertEquals(new File(app.getFilesDir(), "p.json").lastModified(), loader.lastModified);
        Playlist read = loader.read(app);
        // contentEquals checks the tracks; the asserts after it check the other fields one by one.
        assertTrue(read.contentEquals(saved));
        assertEquals("music", read.folder);
        assertEquals("Artist", read.getItem(1).artist);
        assertNull(read.getItem(0).description);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, read.playbackOrder);
        // A track saved with the "remote" type still reports itself as downloadable after the
        // reload.
        assertTrue(read.getItem(0).isDownloadable());

        // A file that does not exist surfaces as a FileNotFoundException thrown from load, not as
        // a loader with hasError set.
        try {
            new Playlist.PlaylistLoader().load(app, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void nextAndPreviousFollowRepeatModeAndOrder() {
        // Traced with three tracks: an automatic step from a fresh playlist lands on 0. At index 2
        // with repeat off, an automatic step returns false and stays put, while a manual step
        // wraps to 0. previous from 0 wraps to 2. ONE_TRACK keeps an automatic step on 2, and
        // ALL_TRACKS wraps it from 2 to 0.
        Playlist p = playlist("screen.A", "a", "b", "c");
        assertTrue(p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        assertFalse(p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());

        // Three manual steps in shuffle order must visit three distinct indices, so a shuffled
        // pass never repeats a track before all three have played.
        p.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            p.next(Playlist.AdvanceMode.MANUAL);
            seen.add(p.getCurrentIndex());
        }
        assertEquals(3, seen.size());
    }

    @Test
    public void radio254555ManagerLoadsFreshAndRejectsStaleOrMissing() throws Exception {
        // The two managers name their accessors differently, so each test hands its own method
        // references to the shared check.
        checkManager(Radio254555_PlaylistManager.class, "Radio254555", Radio254555_PlaylistManager::getPlaylist,
                Radio254555_PlaylistManager::setPlaylist, Radio254555_PlaylistManager::getStatus,
                R.array.Radio254555_track_files, R.array.Radio254555_track_titles,
                R.array.Radio254555_track_descriptions, R.array.Radio254555_track_types);
    }

    @Test
    public void radio254559ManagerLoadsFreshAndRejectsStaleOrMissing() throws Exception {
        checkManager(Radio254559_PlaylistManager.class, "Radio254559", Radio254559_PlaylistManager::getCurrentPlaylist,
                Radio254559_PlaylistManager::setCurrentPlaylist, Radio254559_PlaylistManager::readStatus,
                R.array.Radio254559_track_files, R.array.Radio254559_track_titles,
                R.array.Radio254559_track_descriptions, R.array.Radio254559_track_types);
    }

    /**
     * get, set and status reach the manager's static playlist and its stored LoadStatus. files,
     * titles, descriptions and types are string-array resource ids sent with EXPAND.
     */
    private <T extends IntentService> void checkManager(Class<T> manager, String radio, Supplier<Playlist> get,
            Consumer<Playlist> set, Function<Application, LoadStatus> status, int files, int titles,
            int descriptions, int types) throws Exception {
        // Actions and broadcasts carry the radio name, while extras use the common EXTRA prefix.
        String prefix = "com.mivorio.dev665279.app933710." + radio + ".PlaylistManager.";
        String file = radio + "_playlist.json";
        List<Intent> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix + "broadcast." + b);
        // An IntentFilter rejects an intent that carries a category the filter lacks. Adding the
        // default category lets broadcasts sent with it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        // This intent is reused by every later load. The putExtra further down changes it in
        // place, so the loads after that carry a max age of 0.
        Intent load = new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY);
        run(manager, load);
        // No file has been saved yet, so the first load must report NOT_FOUND and send
        // PLAYLIST_NOT_LOADED with the status as an extra.
        assertEquals(LoadStatus.NOT_FOUND, status.apply(app));
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", last(broadcasts).getAction());
        assertEquals("NOT_FOUND", last(broadcasts).getStringExtra(EXTRA + "STATUS"));

        // An empty template with the screen's id gives EXPAND a playlist to fill, and gives the
        // waiting player an id to match.
        Playlist template = new Playlist.PlaylistBuilder("screen." + radio, "Radio").build();
        set.accept(template);
        // A PLAY that waits for this playlist is handed the expanded one.
        for (String url : app.getResources().getStringArray(files))
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        player.get().restart(new Intent().putExtra("com.mivorio.dev665279.app933710.extra.PLAYLIST_ID", "screen." + radio));
        // EXPAND fills the template from the resource arrays and, because of SAVE_AFTER_EXPANDING,
        // writes the JSON file that the later loads read.
        run(manager, new Intent(prefix + "action.EXPAND").putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", files).putExtra(EXTRA + "TITLES_RES_ID", titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", types));
        Playlist expanded = get.get();
        assertEquals(app.getResources().getStringArray(files).length, expanded.size());
        // The expanded playlist reaches the player through work posted to the main looper, so it
        // must be idled before the check.
        shadowOf(getMainLooper()).idle();
        assertSame(expanded, player.get().getPlaylist());
        player.destroy();
        assertEquals("screen." + radio, expanded.id);
        // EXPANDED must come just before SAVED, and the save leaves the status at SAVED.
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(broadcasts.size() - 2).getAction());
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", last(broadcasts).getAction());
        assertEquals(LoadStatus.SAVED, status.apply(app));

        // Clearing the in-memory playlist forces the load to read the file written by EXPAND.
        set.accept(null);
        run(manager, load);
        assertEquals(LoadStatus.FRESH, status.apply(app));
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", last(broadcasts).getAction());
        assertTrue(get.get().contentEquals(expanded));

        // Ages the file to two days, past the one-day max age, so the next load reports STALE and
        // leaves the playlist null.
        assertTrue(new File(app.getFilesDir(), file).setLastModified(System.currentTimeMillis() - 2 * DAY));
        set.accept(null);
        run(manager, load);
        assertEquals(LoadStatus.STALE, status.apply(app));
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", last(broadcasts).getAction());
        assertNull(get.get());
        // A max age of 0, as createLoadIntent sends, takes any saved file.
        run(manager, load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertEquals(LoadStatus.FRESH, status.apply(app));
        // A file that is not a playlist ends the load with an error, not a status stuck at LOADING.
        java.nio.file.Files.write(new File(app.getFilesDir(), file).toPath(), "not json".getBytes());
        run(manager, load);
        assertEquals(LoadStatus.ERROR_LOADING, status.apply(app));
    }

    /**
     * Runs one full create, handle and destroy cycle on the test thread, so the manager's result
     * and broadcasts exist as soon as this returns.
     */
    private static <T extends IntentService> void run(Class<T> manager, Intent intent) {
        Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
    }

    private static Intent last(List<Intent> list) {
        return list.get(list.size() - 1);
    }
}
