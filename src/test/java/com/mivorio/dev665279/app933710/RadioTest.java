/*
 * Drives the two radio screens end to end under Robolectric against one real AudioService, which
 * is reached both by binding and by started intents that the tests deliver by hand. start and
 * deliverStartedServices launch a screen and then route every started intent to the matching
 * playlist manager or to the shared service, idling the main looper so that broadcasts and posted
 * work run between steps. list lays out the RecyclerView so its rows exist, and click, option and
 * contextMenu simulate input. Track-info tests poll for a dialog filled by a background look-up
 * against a local HttpServer. The last test downloads a ringtone from that server.
 */
package com.mivorio.dev665279.app933710;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RadioTest {
    /**
     * Supplies the resources, the shadow for started services and binding, and the content
     * resolver.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The one instance that both bindService and deliverStartedServices reach, so playback state
     * carries across every step of a test.
     */
    private AudioService service;
    /**
     * Set only by the tests that need HTTP; stopServer shuts it down after each test.
     */
    private HttpServer server;

    @Before
    public void bindableService() {
        // Created once per test, so each test starts with a fresh, stopped service.
        service = Robolectric.buildService(AudioService.class).create().get();
        // Any bind to AudioService is answered with a binder that wraps this same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), new ServiceBinder<>(service));
        // Registers the four station URLs with an hour-long duration and a 10 ms preparation
        // delay, so a click prepares and starts playback after a short idle.
        for (String url : new String[]{"http://localhost:8000/stream", "http://localhost:8010/stream",
                "http://localhost:8020/stream", "http://localhost:8030/stream"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3_600_000, 10));
        }
    }

    @After
    public void stopServer() {
        // stop(0) closes the server without waiting for open exchanges.
        if (server != null) server.stop(0);
    }

    /** Starts a screen as the dashboard does and lets the playlist manager answer it. */
    private <T extends Activity> T start(Class<T> screen) {
        // setup runs the activity through create, start and resume, which starts the playlist
        // manager's intents.
        T activity = Robolectric.buildActivity(screen, new Intent(app, screen)).setup().get();
        deliverStartedServices();
        return activity;
    }

    /** Hands the started intents to the playlist managers and to the audio service. */
    private void deliverStartedServices() {
        // Idles first, so work posted during setup or a click can start its services before the
        // queue is drained.
        shadowOf(getMainLooper()).idle();
        Intent intent;
        // Handling one intent may start another, so the loop runs until the queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(Radio254555_PlaylistManager.class.getName())) {
                // onHandleIntent is called directly, so the manager runs on the test thread
                // instead of an IntentService worker thread.
                Robolectric.buildService(Radio254555_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(Radio254559_PlaylistManager.class.getName())) {
                Robolectric.buildService(Radio254559_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioService.class.getName())) {
                // Sends the command to the shared service rather than a new one, so its playlist
                // and player stay in place.
                service.onStartCommand(intent, 0, 1);
            }
            // Delivers the broadcasts and posted work from this intent before the next one is
            // handled.
            shadowOf(getMainLooper()).idle();
        }
    }

    private static RecyclerView list(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Without a measure and layout pass the RecyclerView creates no child views, and
        // getChildAt would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        deliverStartedServices();
    }

    /** Long-presses a row and picks the context-menu entry with that title. */
    private void contextMenu(Activity activity, int row, String entry) {
        // The context menu opens as a framework AlertDialog whose list holds the entry titles.
        assertTrue(list(activity).getChildAt(row).performLongClick());
        shadowOf(getMainLooper()).idle();
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (entry.equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no context-menu entry " + entry);
    }

    private static boolean option(Activity activity, int id) {
        // Clicks the item through the activity's options menu and reports whether it was handled.
        Menu menu = shadowOf(activity).getOptionsMenu();
        return menu.performIdentifierAction(id, 0);
    }

    /** Waits for the background look-up, then returns the track-info dialog's view. */
    private static View trackInfoDialog() throws InterruptedException {
        // Polls for up to 250 × 20 ms = 5 s. The look-up runs on another thread, so real sleeps
        // are needed, and each idle runs the result it posts to the main looper. The
        // support-library type tells the info dialog apart from the framework context-menu dialog.
        for (int i = 0; i < 250 && !(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof android.support.v7.app.AlertDialog);
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.scrollview);
    }

    /** Serves a Shoutcast status page on 127.0.0.1 and returns the stream URL beside it. */
    private String serveStatusPage(final String body) throws Exception {
        // Port 0 lets the system choose a free port, which is read back for the returned URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The response length is given up front, so the body is sent with a fixed length.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @Test
    public void bothScreensListTheirStationsAndAClickPlaysIt() {
        // Both screens must list their stations from their own string arrays and play the clicked
        // row.
        for (Class<? extends Activity> screen : new Class[]{Radio254555.class, Radio254559.class}) {
            Activity radio = start(screen);
            String prefix = screen.getSimpleName();
            String[] titles = app.getResources().getStringArray(app.getResources().getIdentifier(prefix + "_track_titles", "array", app.getPackageName()));
            String[] descriptions = app.getResources().getStringArray(app.getResources().getIdentifier(prefix + "_track_descriptions", "array", app.getPackageName()));
            RecyclerView list = list(radio);
            assertEquals(titles.length, list.getAdapter().getItemCount());
            assertTrue(titles.length >= 2);
            // Row 1 is used rather than row 0, so the index check shows that the clicked position
            // reaches the playlist.
            View row = list.getChildAt(1);
            assertEquals(titles[1], text(row, R.id.title));
            assertEquals(descriptions[1], text(row, R.id.description));

            row.performClick();
            deliverStartedServices();
            // The service's playlist id is the screen's class name.
            assertEquals(screen.getName(), service.getPlaylist().id);
            assertEquals(1, service.getPlaylist().getCurrentIndex());
            assertTrue(service.getCurrentItem().type.isLiveStream());
            assertEquals(titles[1], service.getCurrentItem().title);
            // Stopping playback lets the next screen start from a stopped service.
            service.stopPlayback();
        }
    }

    @Test
    public void aStationThatFailsKeepsItsErrorAndTheOtherScreenOffersPlay() {
        Activity radio = start(Radio254555.class);
        Activity other = start(Radio254559.class);
        // Starting the second screen does not replace the first screen's playlist in the service,
        // yet that screen still shows play and hides pause.
        assertEquals(Radio254555.class.getName(), service.getPlaylist().id);
        assertEquals(View.VISIBLE, other.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, other.findViewById(R.id.pause).getVisibility());

        // Station Two's server never answers: its player stays preparing until it reports the error.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8010/stream"), new ShadowMediaPlayer.MediaInfo(0, -1));
        list(radio).getChildAt(1).performClick();
        deliverStartedServices();
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());
        // The error is raised on the shadow of the service's own MediaPlayer and reaches the
        // screen through work on the main looper.
        shadowOf(service.player.mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        shadowOf(getMainLooper()).idle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // After the failure the screen keeps the error text under the station name and offers play
        // again.
        assertEquals("Unable to play Station Two", text(radio, R.id.track_title));
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void controlsDriveTheServiceAndFollowItsBroadcasts() {
        Radio254559 radio = start(Radio254559.class);
        list(radio).getChildAt(0).performClick();
        deliverStartedServices();
        // Advancing 3100 ms lets the 10 ms preparation finish and the position reach three
        // seconds, shown as 0:03.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Station Three", text(radio, R.id.track_title));
        assertEquals("0:03", text(radio, R.id.time_current));
        assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, radio.findViewById(R.id.play).getVisibility());

        click(radio, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
        View time = radio.findViewById(R.id.time_current);
        int before = time.getVisibility();
        // While paused, the time view's visibility flips within half a second.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue("the time blinks while paused", before != time.getVisibility());

        click(radio, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(View.VISIBLE, time.getVisibility());

        click(radio, R.id.next);
        // The next station needs time to prepare before its title shows.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Station Four", text(radio, R.id.track_title));
        click(radio, R.id.prev);
        assertEquals("Station Three", service.getCurrentItem().title);

        click(radio, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // Stopping resets the shown time to 0:00.
        assertEquals("0:00", text(radio, R.id.time_current));
    }

    @Test
    public void aTrackAskedForAtLaunchPlaysOnceAndNotAgainAfterRotation() {
        for (Class<? extends Activity> screen : new Class[]{Radio254555.class, Radio254559.class}) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen,
                    new Intent(app, screen).putExtra("AutoPlayTrack", 1)).setup();
            deliverStartedServices();
            assertEquals(1, service.getPlaylist().getCurrentIndex());
            assertEquals(AudioService.PlaybackState.Playing, service.getState());
            click(controller.get(), R.id.stop);
            // recreate builds the screen again from the same intent. The service staying stopped
            // shows the launch request is not acted on a second time.
            controller.recreate();
            deliverStartedServices();
            assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        }
    }

    @Test
    public void shareTellsWhatIsPlaying() {
        Radio254555 radio = start(Radio254555.class);
        list(radio).getChildAt(0).performClick();
        deliverStartedServices();

        assertTrue(option(radio, R.id.share));
        Intent share = shadowOf(radio).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("I'm listening to Station One http://localhost:8000/stream", share.getStringExtra(Intent.EXTRA_TEXT));

        // The row's context-menu Share shares that row, even though row 0 is the one playing.
        contextMenu(radio, 1, "Share");
        share = shadowOf(radio).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("I'm listening to Station Two"));
    }

    @Test
    public void repeatAndShuffleModesReachThePlaylist() {
        for (Class<? extends Activity> screen : new Class[]{Radio254559.class, Radio254555.class}) {
            Activity radio = start(screen);
            list(radio).getChildAt(0).performClick();
            deliverStartedServices();
            Playlist playlist = service.getPlaylist();

            // Repeat changes appear on the playlist object, while the shuffle state is read back
            // through the service.
            option(radio, R.id.repeat_mode_all);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
            option(radio, R.id.shuffle_mode_on);
            assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaybackOrder());
            option(radio, R.id.shuffle_mode_off);
            assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, service.getPlaybackOrder());

            // The indicators move on from the mode in force.
            click(radio, R.id.indicator_repeat);
            assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
            click(radio, R.id.indicator_repeat);
            assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
            assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
            click(radio, R.id.indicator_repeat);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
            click(radio, R.id.indicator_shuffle);
            assertEquals(Playlist.PlaybackOrder.SHUFFLE, playlist.playbackOrder);
            click(radio, R.id.indicator_shuffle);
            assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, playlist.playbackOrder);
            click(radio, R.id.indicator_shuffle);

            assertTrue(option(radio, R.id.stop));
            deliverStartedServices();
            assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        }
        // A playlist loaded afterwards keeps the chosen order.
        start(Radio254559.class);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, Radio254559_PlaylistManager.getCurrentPlaylist().playbackOrder);
    }

    @Test
    public void refreshExpandsThePlaylistAgainWhileASpinnerTurns() {
        Radio254555 radio = start(Radio254555.class);
        android.view.MenuItem refresh = shadowOf(radio).getOptionsMenu().findItem(R.id.refresh);
        // Refresh swaps the menu item's action view for a ProgressBar until the EXPAND answer
        // arrives.
        assertTrue(option(radio, R.id.refresh));
        assertTrue(refresh.getActionView() instanceof android.widget.ProgressBar);
        // peek leaves the intent queued, so deliverStartedServices still hands it to the manager.
        Intent expand = shadowOf(app).peekNextStartedService();
        assertEquals("com.mivorio.dev665279.app933710.Radio254555.PlaylistManager.action.EXPAND", expand.getAction());
        deliverStartedServices();
        // The spinner is cleared once the expanded playlist comes back, and the list then holds
        // two stations.
        assertEquals(null, refresh.getActionView());
        assertEquals(2, list(radio).getAdapter().getItemCount());

        option(radio, R.id.goto_current_track);
        // With nothing playing, going to the current track only shows this toast.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoReadsTheStationStatusPage() throws Exception {
        Radio254555 radio = start(Radio254555.class);
        // Points the station at the local server, so the look-up fetches /7.html from the same
        // host and port.
        Radio254555_PlaylistManager.getPlaylist().getItem(0).uri =
                serveStatusPage("<html><body>3,1,9,100,2,128,Blue Song, Live</body></html>");

        contextMenu(radio, 0, "Track info");
        View info = trackInfoDialog();
        // Per these checks, the fields map as follows: 3 listeners, 1 means online, 9 peak, 100
        // max, 2 unique, 128 kbps. Everything after the sixth comma is the song title, commas
        // included, and it is shown under the station name after a blank line.
        assertEquals("Station One\n\nBlue Song, Live", text(info, R.id.title_text));
        String status = text(info, R.id.shoutcast_text);
        assertTrue(status, status.contains("The station is online"));
        assertTrue(status, status.contains("Listeners: 3 (2 unique)"));
        assertTrue(status, status.contains("Peak listeners: 9"));
        assertTrue(status, status.contains("Max listeners: 100"));
        assertTrue(status, status.contains("Bitrate: 128 kbps"));
        assertEquals("Music around the clock", text(info, R.id.description_text));
    }

    @Test
    public void aBadStatusPageIsRememberedAndOnlyTheStationIsShown() throws Exception {
        Radio254559 radio = start(Radio254559.class);
        String url = serveStatusPage("<html><body>Not a status page</body></html>");
        Radio254559_PlaylistManager.getCurrentPlaylist().getItem(1).uri = url;

        contextMenu(radio, 1, "Track info");
        View info = trackInfoDialog();
        // A page that cannot be read as a status page is remembered by its URL in lastBadHtml, and
        // only the station's own details are shown.
        assertEquals(url, radio.lastBadHtml);
        assertEquals("Station Four", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("Classical music", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        Radio254559 radio = start(Radio254559.class);
        AudioItem item = Radio254559_PlaylistManager.getCurrentPlaylist().getItem(0);
        // Marking the item REMOTE with a file URL makes the dialog read tags instead of a status
        // page. The shadow retriever answers from metadata registered under a data source with an
        // empty header map.
        item.type = AudioItem.Type.REMOTE;
        item.uri = "http://127.0.0.1:1/song.mp3";
        DataSource file = DataSource.toDataSource(item.uri, new java.util.HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        contextMenu(radio, 0, "Track info");
        View info = trackInfoDialog();
        assertEquals("Station Three", text(info, R.id.title_text));
        assertEquals("The Band", text(info, R.id.artist_text));
        assertEquals("1999", text(info, R.id.year_text));
        // Tags with no value, like the album here, are hidden rather than shown empty.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void setRingtoneServiceMakesTheTrackTheChosenSoundOrReportsAnError() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves a four-byte body, which later becomes the alarm sound.
        server.createContext("/bell.mp3", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("RING".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        final java.util.List<String> results = new java.util.ArrayList<>();
        // Collects the success and error broadcasts in arrival order.
        android.content.IntentFilter filter = new android.content.IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        android.support.v4.content.LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);

        // /missing.mp3 has no handler, so the server answers it with 404, and that request must
        // end in ERROR after the first one ends in RINGTONE_SET.
        for (String file : new String[]{"/bell.mp3", "/missing.mp3"}) {
            Intent intent = new Intent(app, SetRingtoneService.class)
                    .putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem(base + file, "Bell", null, AudioItem.Type.REMOTE))
                    .putExtra(SetRingtoneService.RINGTONE_TYPE, android.media.RingtoneManager.TYPE_ALARM);
            // Called directly, so each download finishes on the test thread before the next one
            // starts.
            Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        }
        // Local broadcasts are delivered through the main looper, so results stays empty until it
        // is idled.
        shadowOf(getMainLooper()).idle();

        assertEquals(java.util.Arrays.asList(SetRingtoneService.RINGTONE_SET, SetRingtoneService.ERROR), results);
        // Reading the default alarm sound back gives the downloaded bytes, so the stored sound is
        // the served file itself.
        android.net.Uri alarm = android.media.RingtoneManager.getActualDefaultRingtoneUri(app, android.media.RingtoneManager.TYPE_ALARM);
        try (java.io.InputStream sound = app.getContentResolver().openInputStream(alarm)) {
            assertEquals("RING", new String(sound.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
