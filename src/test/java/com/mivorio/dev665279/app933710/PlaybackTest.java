/*
 * Robolectric tests of the audio services. AudioService, SoundboardService and the playlist
 * manager are driven through start intents, and ShadowMediaPlayer stands in for real media with
 * fixed durations. Each service is bound to get its instance directly, given a Playlist, and sent
 * actions by send, which idles the main looper after each one. The tests observe results in three
 * ways: through the service's state methods, the media player, and a list of broadcasts written as
 * "ACTION extra". Simulated time on the main looper moves positions forward and ends tracks, so
 * the assertions depend on the 5000 ms duration set up for every URL.
 */
package com.mivorio.dev665279.app933710;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final String PKG = "com.mivorio.dev665279.app933710.";
    private static final String A = "http://127.0.0.1/a.mp3";
    private static final String B = "http://127.0.0.1/b.mp3";
    /**
     * Fully qualified name of the radio screen class; it serves as the playlist id and as the
     * expected target of the notification.
     */
    private static final String RADIO = PKG + "Radio254555";

    private final Application app = RuntimeEnvironment.getApplication();
    /** The broadcasts as "ACTION extra". */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        // A fresh LocalBroadcastManager, so receivers left by earlier test classes see nothing here.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        for (String url : new String[]{A, B, "http://127.0.0.1/url.mp3"})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // The radios' filter.
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
            filter.addAction(PKG + "broadcast." + b);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The prefix is cut off, leaving for example "STATE_CHANGED".
                String action = intent.getAction().substring((PKG + "broadcast.").length());
                String extra = intent.getStringExtra(PKG + "extra.STATE");
                if (extra == null) extra = intent.getStringExtra(PKG + "extra.NOW_PLAYING_TEXT");
                if (extra == null) extra = intent.getStringExtra(PKG + "extra.ERROR_MESSAGE");
                if (extra == null && intent.hasExtra(PKG + "extra.SEEK_POSITION"))
                    extra = String.valueOf(intent.getIntExtra(PKG + "extra.SEEK_POSITION", -2));
                events.add(extra == null ? action : action + " " + extra);
            }
        }, filter);
    }

    private static <T extends AudioService> T bind(ServiceController<T> controller) {
        Intent start = new Intent(PKG + "audio.action.START").putExtra(PKG + "extra.PLAYER_TYPE", 3);
        @SuppressWarnings("unchecked")
        T service = ((ServiceBinder<T>) controller.create().get().onBind(start)).serviceRef.get();
        return service;
    }

    private static Playlist radioPlaylist() {
        // Playlist with id RADIO and tracks A then B; the first track is titled "First".
        Playlist playlist = PlaylistTest.playlist(RADIO, A, B);
        playlist.getItem(0).title = "First";
        return playlist;
    }

    private static void send(Service service, String action, Intent extras) {
        Intent intent = new Intent(action, null, service, service.getClass());
        // Extras are copied onto an explicit intent for the service's own class; every call reuses
        // start id 1.
        if (extras != null) intent.putExtras(extras);
        service.onStartCommand(intent, 0, 1);
        shadowOf(getMainLooper()).idle();
    }

    private static Intent track(int index) {
        return new Intent().putExtra(PKG + "extra.TRACK_INDEX", index).putExtra(PKG + "extra.PLAYER_TYPE", 3);
    }

    @Test
    public void radioPlaysPausesMovesOnAndStops() {
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class);
        AudioService service = bind(controller);
        Playlist playlist = radioPlaylist();
        service.setPlaylist(playlist);

        send(service, service.getActionPlay(), track(0));
        // Starting playback announces the track, its text and the preparing state, then the
        // playing state and position 0, in that order.
        assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED First", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing", "POSITION_CHANGED 0"), events);
        assertTrue(service.isPlaying());
        assertTrue(service.player.mediaPlayer.isPlaying());
        assertEquals("First", service.getNowPlayingText());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Tapping the notification opens the radio screen, flagged as coming from the
        // notification.
        Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(RADIO, screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));

        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("POSITION_CHANGED 1000", events.get(events.size() - 1));
        // 60999 ms formats as "1:00", so leftover milliseconds are dropped rather than rounded up.
        assertEquals("1:00", TimeFormatter.format(60999));

        send(service, service.getActionPause(), null);
        assertTrue(service.isPaused());
        assertTrue(shadowOf(service).isForegroundStopped());
        MediaPlayer player = service.player.mediaPlayer;
        send(service, service.getActionPlay(), track(0));
        assertTrue(service.isPlaying());
        // Resuming after a pause reuses the same MediaPlayer and keeps the 1000 ms position.
        assertSame(player, service.player.mediaPlayer);
        assertEquals(1000, service.getPosition());

        send(service, service.getActionNext(), null);
        assertEquals(B, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        send(service, service.getActionPrevious(), null);
        assertEquals(0, playlist.getCurrentIndex());

        // At the end of a track the next one plays; repeat OFF stops after the last.
        events.clear();
        // After 5000 ms track A has ended and B, at index 1, plays.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        // B is the last track, so with repeat OFF its end stops the service.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertTrue(service.isStopped());
        assertEquals("STATE_CHANGED Stopped", events.get(events.size() - 1));

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service, service.getActionPlay(), track(1));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(5000));
        // With ONE_TRACK the ended track starts again, so the index stays at 1.
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        send(service, service.getActionStop(), null);
        assertTrue(service.isStopped());
        // Stopping releases the player and stops the service itself.
        assertNull(service.player);
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
    }

    @Test
    public void mediaErrorStopsThenIsReported() {
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class);
        AudioService service = bind(controller);
        service.setPlaylist(radioPlaylist());
        send(service, service.getActionPlay(), track(1));
        events.clear();

        shadowOf(service.player.mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        shadowOf(getMainLooper()).idle();
        // A media error reports the Stopped state before the error naming the failed URI.
        assertEquals(List.of("STATE_CHANGED Stopped", "ERROR Unable to play " + B), events);
        assertTrue(service.isStopped());
        // The audio focus is given up as part of the stop.
        assertEquals(AudioService.AudioFocus.NO_FOCUS, service.focusState);
        controller.destroy();
    }

    @Test
    public void playWaitsForItsPlaylistFromTheManager() throws Exception {
        Playlist saved = radioPlaylist();
        // The playlist is written to the file the manager will load.
        new Playlist.PlaylistLoader(saved).save(app, "Radio254555_playlist.json");
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class);
        AudioService service = bind(controller);

        // What AudioCacheService fires after a download.
        Intent load = Radio254555_PlaylistManager.createLoadIntent(app, "Radio254555_playlist.json");
        // The play request names its playlist and carries a PendingIntent that loads it, as
        // AudioCacheService sends after a download.
        Intent play = track(1).putExtra(PKG + "extra.PLAYLIST_ID", RADIO).putExtra(PKG + "extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        send(service, service.getActionPlay(), play);
        // The service stays stopped until the playlist arrives.
        assertTrue(service.isStopped());
        // Another player created meanwhile must not take the playlist meant for this one.
        ServiceController<SoundboardService> other = Robolectric.buildService(SoundboardService.class).create();
        Intent started = shadowOf(app).getNextStartedService();
        // The recorded start is the manager's load intent fired from the PendingIntent.
        assertEquals(load.getAction(), started.getAction());

        // Running the manager loads the file and hands the playlist to the waiting service, which
        // then plays index 1, track B.
        Robolectric.buildIntentService(Radio254555_PlaylistManager.class, started).create().handleIntent().destroy();
        shadowOf(getMainLooper()).idle();
        assertTrue(saved.contentEquals(service.getPlaylist()));
        assertEquals(B, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        other.destroy();
        controller.destroy();
    }

    @Test
    public void soundboardHandlesItsActions() {
        ServiceController<SoundboardService> controller = Robolectric.buildService(SoundboardService.class);
        SoundboardService service = bind(controller);
        service.setPlaylist(radioPlaylist());
        String sb = PKG + "soundboard.action.";

        send(service, sb + "PLAY", track(0));
        assertTrue(service.player.mediaPlayer.isPlaying());
        // The notification text is the track title followed by "(playing)".
        assertEquals("First (playing)",
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText().toString());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
        MediaPlayer player = service.player.mediaPlayer;
        send(service, sb + "PLAY", track(0));
        assertSame(player, service.player.mediaPlayer);
        // PLAY for the track already playing restarts it from 0 with the same MediaPlayer.
        assertEquals(0, service.getPosition());
        assertTrue(service.isPlaying());

        // The system's becoming-noisy broadcast pauses playback.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(getMainLooper()).idle();
        assertTrue(service.isPaused());
        send(service, sb + "PLAY_IF_PAUSED", null);
        assertTrue(service.isPlaying());
        send(service, sb + "PAUSE_IF_PLAYING", null);
        assertTrue(service.isPaused());
        // A second PAUSE_IF_PLAYING on a paused player changes nothing.
        send(service, sb + "PAUSE_IF_PLAYING", null);
        assertTrue(service.isPaused());
        // PLAY without a track index resumes the current track.
        send(service, sb + "PLAY", null);
        assertTrue(service.isPlaying());

        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        // REWIND goes back to 0 from the 1500 ms reached.
        send(service, sb + "REWIND", null);
        assertEquals(0, service.getPosition());
        send(service, sb + "SKIP", null);
        assertEquals(B, service.getCurrentItem().uri);
        send(service, sb + "PAUSE", null);
        assertTrue(service.isPaused());
        // URL plays the given address in place of a playlist track.
        send(service, sb + "URL", new Intent().putExtra(PKG + "extra.URL", "http://127.0.0.1/url.mp3"));
        assertEquals("http://127.0.0.1/url.mp3", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        send(service, sb + "STOP", null);
        assertTrue(service.isStopped());
        assertNull(service.player);
        controller.destroy();
    }
}
